/*
 * A web dialog for submitting a violation report, with a navigation bar that has a
 * customer-service button and a back-to-game button. initBody exposes this object to page scripts
 * under two names along with an ImmExtension, starts an asynchronous customer-service config
 * request, builds the bar and hides the service icon. A successful response with a "customer"
 * object shows the icon and stores the entry URL and config that the icon's click uses. The page
 * reads its parameters through arg() and calls onCommitSuccess after submitting.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.NavigationBar;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class ReportViolationDialog extends GeneralHtmlDialog {

    /**
     * Endpoint that loadCustomerService posts the device parameters to.
     */
    private static final String CONF_URL = "https://api.example/openapiv2/conf.html";

    private final Map<String, String> extraParams;

    private final String title;
    /**
     * Both stay null until the config request succeeds; a click before that passes nulls to
     * openCustomerService.
     */
    private String enterUrl;
    private JSONObject customerConfig;

    public ReportViolationDialog(@NonNull Activity activity, Map<String, String> extraParams, String title, String url) {
        super(activity, false, url, 0);
        this.extraParams = extraParams;
        this.title = title;
    }

    private void loadCustomerService() {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // Adds the request type and the user's state to the device parameter map before posting it
        // as the body.
        params.put("func", "customer");
        params.put("state", SdkProvider.getInstance().getUser().state);
        Request.post().setUrl(CONF_URL).addBodyParams(params).executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                // Both a successful result and code 200 are required; in any other case the icon
                // stays hidden and no error is shown.
                if (result.isSuccess() && result.getCode() == 200) {
                    JSONObject customerJson = result.getData().getJson().optJSONObject("customer");
                    if (customerJson != null) {
                        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_id_iv_service"), true);
                        enterUrl = customerJson.optString("enter_url");
                        customerConfig = customerJson.optJSONObject("config");
                    }
                }
            }
        });
    }

    /**
     * Builds the page's parameters as a JSON object. For example, game key K, state S and
     * extraParams {a=1} give {"game_key":"K","state":"S","a":"1"}. Any JSONException makes the
     * result an empty string.
     */
    @JavascriptInterface
    @Keep
    public String arg() {
        try {
            JSONStringer stringer = new JSONStringer().object();
            stringer.key("game_key").value(OperateCenter.getInstance().getConfig().getGameKey());
            stringer.key("state").value(SdkProvider.getInstance().getUser().state);
            if (extraParams != null) {
                for (String key : extraParams.keySet()) {
                    stringer.key(key).value(extraParams.get(key));
                }
            }
            stringer.endObject();

            return stringer.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        // Uses the same handleBack as the back-to-game button, so a successful submit leaves the
        // page the same way.
        handleBack();
    }

    @Override
    protected void initBody() {
        super.initBody();

        // The same object is registered under two names so the page can use either one. Only its
        // @JavascriptInterface methods, arg and onCommitSuccess, are callable from scripts.
        webView.addJavascriptInterface(this, "reportViolationNatives");
        webView.addJavascriptInterface(this, "CommitComplaintsSuccess");
        webView.addJavascriptInterface(new ImmExtension(getOwnerActivity(), webView), "immExtension");

        // Runs before the bar exists; the icon it may later reveal is hidden at the end of
        // initBody.
        loadCustomerService();

        new NavigationBar(findViewById(ResUtils.getIdId("m4399_ope_id_ll_container")))
                .onReturn(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                }).setTitle(title)
                .addTools(ResUtils.getLayoutId("m4399_ope_extension_nav_tools_iv_text"),
                        new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_iv_service"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Nothing opens unless the server info says customer service is
                                // enabled, even after the config has loaded.
                                if (SdkProvider.getInstance().getServerInfo().customerService.enabled) {
                                    new HtmlFullScreenFragment54().openCustomerService(getOwnerActivity(), enterUrl, customerConfig);
                                }
                            }
                        }),
                        new NavigationBar.NavTool(ResUtils.getIdId("m4399_ope_id_tv_to_game"), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleBack();
                            }
                        }));

        // The icon starts hidden, and only a successful config response makes it visible.
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_id_iv_service"), false);
    }
}
