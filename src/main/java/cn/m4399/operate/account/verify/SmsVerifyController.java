/*
 * Network side of SMS verification. sendCaptcha asks the server for a captcha for a number, and
 * verifySmsCode validates a typed code. Each posts form parameters with the phone encoded by
 * SignUtils and reports back through SmsVerifyCallback. The owner decides what to show for each
 * outcome.
 */
package cn.m4399.operate.account.verify;

import cn.m4399.operate.SignUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import org.json.JSONObject;

class SmsVerifyController {

    /**
     * Type value stored in every successful VerifyResult built here.
     */
    private static final String SMS_TYPE = "1";
    private static final String VALIDATE_URL = "https://m.gamesdk.example/openapiv2/oauth-doPhoneValidate.html";
    private final SmsVerifyCallback callback;

    SmsVerifyController(SmsVerifyCallback callback) {
        this.callback = callback;
    }

    void sendCaptcha(String phone, String abId) {
        // The body starts from the persistent values SdkProvider keeps under the abId key, with
        // the encoded phone added.
        JsonMap<String, String> body = SdkProvider.getInstance().getPersistentValue(abId)
                .putItem("phone", SignUtils.buildBase64Param("TiXOU", phone));

        Request.post().setUrl("https://m.gamesdk.example/openapiv2/oauth-captcha.html")
                .addBodyParams(body)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        // Code 200 continues to the SMS step, and a server error shows a
                        // no-connection toast. Any other reply is treated as a popup described by
                        // the response's config object.
                        if (result.getCode() == 200) {
                            callback.onSendCode();
                        } else if (result.isServerError()) {
                            UiHelper.showToastResource(ResUtils.getStringId("m4399_network_error_no_connection"));
                        } else {
                            callback.showPopup(result.getData().getJson().optJSONObject("config"));
                        }
                    }
                });
    }

    void verifySmsCode(final String code, final String phone) {
        // Loading is shown before the request and hidden after either branch of the reply.
        callback.showLoading();
        JsonMap<String, String> body = SdkProvider.getInstance().getDeviceParams()
                .putItem("phone", SignUtils.buildBase64Param("TiXOU", phone))
                .putItem("sms_code", code);

        Request.post()
                .setUrl(VALIDATE_URL)
                .addBodyParams(body)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> result) {
                        if (result.getCode() == 200) {
                            // The success result echoes the submitted phone and code along with
                            // the server message, which the dialog later shows as a toast.
                            callback.onVerifySuccess(new VerifyResult()
                                    .putItem("phone", phone)
                                    .putItem("sms_code", code)
                                    .putItem("type", SMS_TYPE)
                                    .putItem("message", result.getMessage())
                            );
                        } else {
                            callback.showToast(result.getMessage());
                        }
                        callback.hideLoading();
                    }
                });
    }

    /**
     * Implemented by the dialog that owns the controller. Every method is called from a request
     * result except showLoading, which runs before the request.
     */
    public interface SmsVerifyCallback {

        void showPopup(JSONObject config);

        void onVerifySuccess(VerifyResult verifyResult);

        void onSendCode();

        void showLoading();

        void hideLoading();

        void showToast(String message);

    }
}
