/*
 * Parses a jigsaw captcha response. A JSON code of 100 counts as success. parse decodes the Base64
 * "img" field into the background bitmap and "img2" into the piece bitmap, and keeps "captchaId"
 * for the later position check.
 */
package cn.m4399.operate.account.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONObject;

/**
 * Captcha data of Jigsaw
 */
class CaptchaData implements ResponseParser {
    String captchaId;
    Bitmap backgroundBitmap;
    Bitmap pieceBitmap;

    /**
     * Only the JSON code field decides success; netCode is not consulted.
     */
    @Override
    public boolean isSuccess(int netCode, JSONObject json) {
        return json.optInt("code") == 100;
    }

    @Override
    public void parse(JSONObject json) {
        String base64 = json.optString("img");
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // keep the whole picture
        backgroundBitmap = bitmap;

        base64 = json.optString("img2");
        bytes = Base64.decode(base64, Base64.DEFAULT);
        pieceBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        captchaId = json.optString("captchaId");
    }

}
