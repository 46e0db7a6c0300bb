/*
 * Drives the click-point captcha for a ClickViewCallback. loadCaptcha fetches the captcha JSON,
 * decodes its Base64 image, stores its captchaId and builds the tip text from the "text" field.
 * submit then sends the chosen points, together with that stored captchaId, to the check URL. Both
 * requests treat code 100 as success and route any other result to the view's matching error
 * method. For this reason loadCaptcha must succeed before submit can send a real id.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import java.util.List;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import org.json.JSONObject;

class ClickPresenter {
    private static final String CHECK_URL = "https://m.sdkapi.example/captcha/click-check.html";

    private final ClickViewCallback view;
    private String captchaId;

    ClickPresenter(ClickViewCallback view) {
        this.view = view;
    }

    /**
     * Builds the point JSON by hand inside a fixed 544 by 306 frame. For the points (10,20) and
     * (30,40), the loop ends with {"x":30,"y":40}, and removing the trailing comma gives
     * {"w":544,"h":306,"c":[{"x":10,"y":20},{"x":30,"y":40}]}.
     */
    private String buildPayload(List<Pair<Integer, Integer>> points) {
        // Filled with default captcha image size
        StringBuilder jsonBuilder = new StringBuilder();
        jsonBuilder.append("{\"w\":544,\"h\":306,\"c\":[");
        for (Pair<Integer, Integer> point : points) {
            jsonBuilder.append("{\"x\":");
            jsonBuilder.append(point.first);
            jsonBuilder.append(",\"y\":");
            jsonBuilder.append(point.second);
            jsonBuilder.append("},");
        }
        // 删除最后一个','
        int commaIndex = jsonBuilder.lastIndexOf(",");
        // With at least one point, the last comma is the one after the final point, so removing it
        // closes the array cleanly.
        jsonBuilder.replace(commaIndex, commaIndex + 1, "");
        jsonBuilder.append("]}");
        return jsonBuilder.toString();
    }

    /**
     * The argument is used directly as the request URL; the dialog passes its token here.
     */
    void loadCaptcha(String url) {
        Request.get().setUrl(url).executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> data) {
                if (data.getCode() == 100) {
                    JSONObject json = data.getData().getJson();
                    String base64 = json.optString("img");
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                    // Kept for submit, which sends it as the captchaId query parameter and echoes
                    // it into the VerifyResult.
                    captchaId = json.optString("captchaId");
                    String tipText = ResUtils.getStringFormat(
                            ResUtils.getStringId("m4399_ope_verify_click_captcha_text"),
                            json.optString("text"));
                    view.onCaptchaLoaded(bitmap, tipText);
                } else {
                    view.onLoadError(data.getMessage());
                }
            }
        });
    }

    void submit(List<Pair<Integer, Integer>> points) {
        Request.get().setUrl(CHECK_URL)
                .addQueryParam("refer", "sdk")
                .addQueryParam("captchaId", captchaId)
                .addQueryParam("v", buildPayload(points))
                .executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
                    @Override
                    public void onResult(Result<JsonResponse> data) {
                        if (data.getCode() == 100) {
                            JSONObject json = data.getData().getJson();
                            // The result carries the server's token, the stored captcha id and
                            // JigsawPresenter's type value.
                            view.onVerifySuccess(new VerifyResult()
                                    .putItem("v_token", json.optString("token"))
                                    .putItem("captcha_id", captchaId)
                                    .putItem("type", JigsawPresenter.TYPE_JIGSAW));
                        } else {
                            view.onSubmitError(data.getMessage());
                        }
                    }
                });
    }

    public interface ClickViewCallback {

        void onVerifySuccess(VerifyResult result);

        void onLoadError(String errorMessage);

        void onSubmitError(String message);

        void onCaptchaLoaded(Bitmap image, String tipText);
    }
}
