/*
 * Drives phone binding for the signed-in user over two POST requests, each sending the device
 * parameters plus the user's state string. startBindPhone fetches a page address and opens it full
 * screen. checkBindPhoneState asks whether a phone is bound and maps the answer to an
 * OperateCallback code. Both read the user from SdkProvider, so a user must be present before
 * either is called.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.main.bindphone.BindPhoneFragment;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.Map;

/**
 *  绑定手机
 */
public class BindPhoneHelper {
    private static final String GET_URL = "https://m.4399api.com/openapiv2/oauth-geturl.html";
    private static final String USER_INFO_CHECK_URL = "https://m.4399api.com/openapiv2/oauth-userInfoCheck.html";

    // Bind phone type
    private static final String SAFE_BIND_PHONE_TYPE = "SAFE_BIND_PHONE";

    // Bind phone state: 0 unbound, 2 bound.
    private static final int STATUS_UNBOUND = 0;
    /**
     * On success, checkBindPhoneState reports one of these two codes. Other paths report 2 for an
     * already bound phone (startBindPhone), 6 for server code 606 and 3 for other errors.
     */
    private static final int STATUS_BOUND = 2;


    /**
     * A dead activity makes this return before the dialog or the request, and no callback is made.
     */
    public static void startBindPhone(final Activity activity, final OperateCallback callback) {
        if (!AppChecker.isActivityAlive(activity)) return;

        final ProgressDialog dialog = new ProgressDialog(activity, ResUtils.getStringId("m4399_ope_loading"));
        dialog.show();

        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("type", SAFE_BIND_PHONE_TYPE);

        Request.post().setUrl(GET_URL).addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // The dialog is dismissed before any branch, so it closes on success and
                        // on failure alike.
                        dialog.dismiss();

                        if (result.getCode() == 200) {
                            JSONObject extra = result.getData().getJson();
                            String url = extra.optString("url");

                            // On success the callback is not called here; the opened page carries
                            // the flow on.
                            HtmlFullScreenFragment54.launcher()
                                    .setFragment(BindPhoneFragment.class)
                                    .setUrl(url)
                                    .setNavigation(2)
                                    .startFullscreen(activity, OperateActivity.class);
                        } else if (result.getCode() == 201) {
                            // Server code 201 is reported as code 2 with a localized message, and
                            // no page opens.
                            callback.onResult(2, ResUtils.getString(ResUtils.getStringId("m4399_ope_bind_phone_has_bound")));
                        } else {
                            callback.onResult(3, result.getMessage());
                            // Other failures report code 3 and also hand the server code and
                            // message to the shared login error display.
                            AccountFacade.showLoginError(activity, result.getCode(), result.getMessage());
                        }
                    }
                });
    }

    public static void checkBindPhoneState(final OperateCallback callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);

        Request.post().setUrl(USER_INFO_CHECK_URL).addBodyParams(params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.getCode() == 200) {
                            // Only the exact string "1" in bind_phone counts as bound; a missing
                            // field or any other value maps to unbound.
                            boolean isBind = "1".equals(result.getData().getJson().optString("bind_phone"));
                            callback.onResult(isBind ? STATUS_BOUND : STATUS_UNBOUND, result.getMessage());
                        } else if (result.getCode() == 606) {
                            callback.onResult(6, result.getMessage());
                        } else {
                            callback.onResult(3, result.getMessage());
                        }

                        // This runs after every outcome, success included, and uses the provider's
                        // stored activity because no activity is passed in.
                        AccountFacade.showLoginError(SdkProvider.getInstance().getActivity(),
                                result.getCode(), result.getMessage());
                    }
                });
    }
}
