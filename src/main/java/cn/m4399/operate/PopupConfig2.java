/*
 * Parses the game protocol popup answer through the ResponseParser contract. isSuccess decides
 * whether the answer is used, and then parse copies version, texts and buttons from the result
 * object. Buttons are nested objects whose name is read, and a missing button becomes an empty
 * string.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/**
 * The game protocol popup (gameProtocol-index): its version, texts and buttons, and the texts of
 * the dialog shown when the player rejects it.
 */
public class PopupConfig2 implements ResponseParser {
    String title;
    String content;
    String confirmText;
    String cancelText;
    String rejectContent;
    String rejectConfirmText;
    String rejectCancelText;
    int version;

    @Override
    public boolean isSuccess(int httpCode, JSONObject jsonObject) {
        // Success needs a body code of 200 and a non-empty result; the HTTP status passed in is
        // not looked at.
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(jsonObject);
    }

    @Override
    public void parse(JSONObject result) {
        version = result.optInt("version");
        title = result.optString("title");
        content = result.optString("content");
        confirmText = buttonName(result, "btn_ok");
        cancelText = buttonName(result, "btn_cancel");
        // Without a reject object, the three reject fields keep their previous values, which are
        // null on a fresh instance.
        JSONObject reject = result.optJSONObject("reject");
        if (reject != null) {
            rejectContent = reject.optString("content");
            rejectConfirmText = buttonName(reject, "btn_ok");
            rejectCancelText = buttonName(reject, "btn_cancel");
        }
    }

    /**
     * Returns "" when the button object is absent; org.json's optString also gives "" when the
     * name key is missing.
     */
    private static String buttonName(JSONObject parent, String key) {
        JSONObject button = parent.optJSONObject(key);
        return button == null ? "" : button.optString("name");
    }
}
