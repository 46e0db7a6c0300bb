/*
 * Keeps one helper per query endpoint: the default singleton uses the activity endpoint, and
 * GiftManager builds its own with another URL. checkActivityCode fills the page map from the
 * server's answer, and jumpToActivity later reads that map, so a page can only be shown after a
 * check for the same id returned code 200. The enabled flag and the page map are shared by both
 * paths and are only ever added to in this code.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.Nullable;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 独家活动弹窗：按 key/value 向服务端查询活动，查到的活动页可随后按 id 弹出。
 */
class DujiaActivityHelper {
    private static final DujiaActivityHelper INSTANCE = new DujiaActivityHelper();
    /**
     * Page JSON keyed by the id it was checked with; a later successful check for the same id
     * replaces the entry.
     */
    private final Map<String, JSONObject> pages = new HashMap<>();
    private final String url;
    private boolean enabled;

    DujiaActivityHelper() {
        this("https://m.sdkapi.example/openapiv2/dujia-activity.html");
    }

    DujiaActivityHelper(String url) {
        this.url = url;
    }

    static DujiaActivityHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server whether the page {@code id} exists; the callback gets 0 when it does, else the
     * server's code and message.
     */
    void checkActivityCode(String key, final String id, @Nullable final OperateCallback callback) {
        // Device parameters form the base body; state, key and value are added on top, with the id
        // sent as value.
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", key);
        params.put("value", id);
        Request.post().setUrl(url).addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // The body's code: 200 when the page exists.
                        boolean found = result.isSuccess() && result.getCode() == 200;
                        // Any successful response, found or not, turns the helper on; the OR keeps
                        // it on after a later failure.
                        enabled = enabled || result.isSuccess();
                        if (found) {
                            // Stores the whole response JSON; jumpToActivity reads its url and
                            // title fields from it.
                            pages.put(id, result.getData().getJson());
                        }
                        if (callback != null) {
                            // Found maps to 0; otherwise the result's own code passes through,
                            // e.g. a body code of 403 reaches the game as 403 with the server
                            // message.
                            callback.onResult(found ? 0 : result.getCode(), result.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the page found by checkActivityCode; unknown ids show nothing.
     */
    void jumpToActivity(Activity activity, String id) {
        JSONObject page = pages.get(id);
        if (page != null) {
            // optString turns a missing url or title into an empty string, so a stored page
            // without them still opens a dialog.
            new FullscreenHtmlDialog(activity, page.optString("url"),
                    new BaseDialog.Params().setTitle2(page.optString("title"))).show();
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * True once any check has found a page.
     */
    boolean hasActivities() {
        return !pages.isEmpty();
    }
}
