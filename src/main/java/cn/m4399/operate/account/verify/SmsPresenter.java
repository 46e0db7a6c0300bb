/*
 * Performs the two requests of the SMS verification step for an SmsViewCallback. loadCaptcha posts
 * the persisted parameters for token, keeps the returned captcha id and shows the decoded Base64
 * image. sendSms posts the same parameters plus that id, the typed code and the encoded phone
 * number. loadCaptcha treats code 200 as success, so the id sent by sendSms comes from the most
 * recent successful load.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.SignUtils;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import org.json.JSONObject;

/**
 * 发送短信验证码控制器
 */
class SmsPresenter {
    private static final String SEND_SMS_URL = "https://m.sdkapi.example/openapiv2/oauth-smPhoneSms.html";

    private final SmsViewCallback view;
    private String captchaId;

    SmsPresenter(SmsViewCallback view) {
        this.view = view;
    }

    // 获取图片验证码
    void loadCaptcha(String token) {
        // The request body comes from SdkProvider's persistent value for token, the same source
        // that sendSms extends.
        Request.post().setUrl("https://m.sdkapi.example/openapiv2/oauth-captcha.html")
                .addBodyParams(SdkProvider.getInstance().getPersistentValue(token))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> data) {
                        if (data.getCode() == 200) {
                            JSONObject json = data.getData().getJson();
                            captchaId = json.optString("captcha_id");
                            String base64 = json.optString("image");
                            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            view.showCaptcha(bitmap);
                        } else {
                            view.showCaptchaError(data.getMessage());
                        }
                    }
                });
    }

    private static final String sign = "TiXOU";

    // 发送短信验证码
    void sendSms(String captchaCode, String phone, String token) {
        // A null code is sent as an empty string, so the body always carries the captcha_code key.
        if (captchaCode == null || captchaCode.isEmpty()) {
            captchaCode = "";
        }

        // captchaId stays null until a captcha has loaded. The phone is not sent as given; it
        // first passes through SignUtils.buildBase64Param with the constant sign.
        Request.post().setUrl(SEND_SMS_URL)
                .addBodyParams(SdkProvider.getInstance().getPersistentValue(token)
                        .putItem("captcha_id", captchaId)
                        .putItem("captcha_code", captchaCode)
                        .putItem("phone", SignUtils.buildBase64Param(sign, phone)))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> data) {
                        // Code 10211 is answered with the local phone-number error text instead of
                        // the server message and goes to showPhoneError. Any other failure passes
                        // the server message to showSmsError.
                        switch (data.getCode()) {
                            case 200:
                                view.onSmsSuccess();
                                break;
                            case 10211:
                                // The phone number is incorrect
                                view.showPhoneError(ResUtils.getString2(ResUtils.getStringId("m4399_ope_verify_sms_phone_number_err_text")));
                                break;
                            default:
                                view.showSmsError(data.getMessage());
                        }
                    }
                });
    }

    public interface SmsViewCallback {
        void showCaptcha(Bitmap bitmap);

        void showPhoneError(String message);

        void showCaptchaError(String message);

        void showSmsError(String message);

        void onSmsSuccess();
    }
}
