/*
 * Drives the slider jigsaw captcha for a JigsawViewCallback. loadCaptcha fetches and parses a
 * CaptchaData and stores it. checkPosition later encrypts the slider's x offset, sends it with the
 * stored captcha id to the check URL, and reports either a VerifyResult or an error. Because
 * checkPosition reads captcha, a successful loadCaptcha must come first. Each new load replaces
 * the id used by the next check.
 */
package cn.m4399.operate.account.verify;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import org.json.JSONObject;

class JigsawPresenter {
    public static final String TYPE_JIGSAW = "0";

    static final String CHECK_URL = "https://m.sdkapi.example/captcha/jigsaw-check.html";
    static final String VALIDATE_URL = "https://m.sdkapi.example/openapiv2/oauth-validateCaptchaToken.html";

    private final JigsawViewCallback view;
    private CaptchaData captcha;

    JigsawPresenter(JigsawViewCallback view) {
        this.view = view;
    }

    /**
     * Uses AES in CBC mode with PKCS5 padding. The key is the 16-byte MD5 digest of a fixed
     * string, which makes it AES-128, and the IV is a fixed 16-byte string. If any step throws,
     * the stack trace is printed and the plain source bytes are Base64-encoded instead.
     */
    private String encrypt(String source) {
        byte[] result = source.getBytes();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5"); // create key
            md5.update("YOUR_CAPTCHA_AES_KEY".getBytes("utf-8"));
            byte[] secretBytes = md5.digest();
            SecretKeySpec keySpec = new SecretKeySpec(secretBytes, "AES");

            IvParameterSpec iv = new IvParameterSpec("79c83220d9974edf".getBytes()); //偏移量
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");// 创建密码器
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            result = cipher.doFinal(source.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Base64.encodeToString(result, Base64.DEFAULT);
    }

    void checkPosition(int x) {
        String positionJson = String.format(Locale.US, "{\"x\":%d}", x);
        // Base64.DEFAULT ends its output with a newline, which is stripped before the text becomes
        // a query value. For x = 120, the JSON {"x":120} is 9 bytes, padded to one 16-byte block,
        // which gives 24 Base64 characters.
        String params = encrypt(positionJson).replace("\n", "");
        Request.get().setUrl(CHECK_URL).addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captcha.captchaId)
                .addQueryParam("v", params)
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> data) {
                        // Success here means code 100, while loadCaptcha relies on
                        // CaptchaData.isSuccess for its own check.
                        if (data.getCode() == 100) {
                            JSONObject json = data.getData().getJson();
                            view.onVerifySuccess(new VerifyResult()
                                    .putItem("v_token", json.optString("token"))
                                    .putItem("captcha_id", captcha.captchaId)
                                    .putItem("type", TYPE_JIGSAW));
                        } else {
                            view.onSubmitError(data.getMessage());
                        }
                    }
                });
    }

    void loadCaptcha(String token) {
        // The token argument is used directly as the request URL.
        Request.get().setUrl(token).executeTyped(CaptchaData.class, new ResultCallback<CaptchaData>() {
            @Override
            public void onResult(Result<CaptchaData> data) {
                if (data.isSuccess()) {
                    captcha = data.getData();
                    view.onCaptchaLoaded(captcha);
                } else {
                    view.onLoadError(data.getMessage());
                }
            }
        });
    }

    public interface JigsawViewCallback {
        void onVerifySuccess(VerifyResult result);

        void onLoadError(String errorMessage);

        void onSubmitError(String message);

        void onCaptchaLoaded(CaptchaData data);
    }
}
