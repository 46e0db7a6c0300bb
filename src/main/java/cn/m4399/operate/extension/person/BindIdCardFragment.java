/*
 * Opens the real-name H5 page full-screen and reports to one pending callback when the page is
 * destroyed. open stores the callback, orientation and full-screen flag in static fields, which
 * the fragment instance created by the launcher later reads. A second open before the page is
 * destroyed replaces the first callback. The page's AppBridge.send sets the instance's submitted
 * flag. onDestroy either refreshes the user's real-name fields with a POST and reports its
 * outcome, or reports failure straight away.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

/**
 * The real-name (ID card) page: the server's H5 form in a full-screen page. The page tells the SDK
 * through its bridges (`AppBridge.send({"name":"sec:realname/updated"})`, `android.finishActivity()`)
 * that the real name was submitted; when the page closes the user's real-name state is refreshed and
 * the callback gets success, the refresh's server error, or a failure when nothing was submitted.
 */
public class BindIdCardFragment extends HtmlFullScreenFragment {
    private static final String OAUTH_URL = "https://m.gameservice.example/openapiv2/oauth.html";
    /**
     * These are static because the launcher, not open, creates the fragment instance, so the
     * values cannot be passed in directly.
     */
    private static ResultCallback<Void> pendingCallback;
    private static int pendingOrientation;
    private static boolean pendingFullscreen;
    /**
     * Set from the bridge thread by send and read in onDestroy.
     */
    private boolean submitted;

    public static void open(Activity activity, boolean fullscreen, int orientation, String title, String url,
                            boolean navigation, ResultCallback<Void> callback) {
        pendingCallback = callback;
        pendingOrientation = orientation;
        pendingFullscreen = fullscreen;
        HtmlFullScreenFragment54.launcher()
                .setFragmentClass(BindIdCardFragment.class)
                .setTitle(title)
                .setNavigation(navigation ? 1 : 0)
                .setUrl(url)
                .startFullscreen(activity, OperateActivity.class);
    }

    @Override
    protected boolean isFullScreen() {
        return pendingFullscreen;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // WebView exposes objects added through addJavascriptInterface only to pages loaded
        // afterwards, so both bridges are registered before super.onViewCreated.
        webView.addJavascriptInterface(new IdCardJsInterface(), "android");
        webView.addJavascriptInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
        // Applied after super.onViewCreated, using the orientation stored by open.
        setOrientation(pendingOrientation);
    }

    @JavascriptInterface
    @Keep
    public void send(String jsonString) {
        try {
            // JavaScript interface methods run on a WebView background thread. Only the realname
            // or guardian updated events set the flag; other names are ignored, and bad JSON is
            // only printed.
            String event = new JSONObject(jsonString).optString("name", "");
            if ("sec:realname/updated".equals(event) || "sec:guardian/updated".equals(event)) {
                submitted = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // The callback is taken and its static slot cleared first, so it is used once and a later
        // destroy without an open reports nothing.
        final ResultCallback<Void> callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            if (submitted) {
                // The current user's real-name fields are refreshed in place: the user stays the
                // same, so the user observers (the authentication dialog among them) are not told.
                Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
                // The request body is the device params plus the current user's state.
                params.put("state", SdkProvider.getInstance().getUser().state);
                Request.post().setUrl(OAUTH_URL).addBodyParams(params).executeTyped(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (result.isSuccess()) {
                            UserModel u = result.getData().user;
                            // Only the four ID-card and validation fields are copied into the
                            // existing user, which keeps its identity.
                            SdkProvider.getInstance().getUser().change(u.idCardState, u.idCheckedReal, u.idCardEditable, u.validateState);
                        }
                        // This runs when the network reply arrives, which can be after the
                        // fragment is gone; a failure carries the server's code and message.
                        callback.onResult(result.isSuccess() ? Result.SUCCESS
                                : new Result<Void>(result.getCode(), false, result.getMessage()));
                    }
                });
            } else {
                // Closing without a submit event reports a plain failure.
                callback.onResult(Result.FAILURE);
            }
        }
        super.onDestroy();
    }

    @Keep
    private class IdCardJsInterface {
        @JavascriptInterface
        public String device() {
            // Gives the page the SDK's device summary string.
            return SdkProvider.getInstance().getDeviceSummary();
        }

        @JavascriptInterface
        public void finishActivity(String jsonString) {
            // The page's close request ends the hosting activity through finishActivity2.
            finishActivity2();
        }
    }
}
