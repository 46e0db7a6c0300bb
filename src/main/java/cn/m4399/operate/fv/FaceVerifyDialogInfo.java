/*
 * Parses the server's face-verification dialog payload into a flag, a title, content and up to two
 * buttons, which FaceVerifyNarrativeDialog displays.
 */
package cn.m4399.operate.fv;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaceVerifyDialogInfo {
    public boolean onlyFirst;
    public String title;
    public String content;
    public FaceVerifyButton button = new FaceVerifyButton();
    public FaceVerifyButton secondButton = new FaceVerifyButton();

    public void parse(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }
        // only_first is true only for the value 1; a missing key reads as 0.
        this.onlyFirst = jsonObject.optInt("only_first") == 1;
        this.title = jsonObject.optString("title");
        this.content = jsonObject.optString("content");
        JSONArray buttons = jsonObject.optJSONArray("buttons");
        // Entries beyond the second are ignored. A short array or a non-object entry leaves that
        // button's fields null.
        if (buttons != null) {
            if (buttons.length() > 0) {
                this.button.parse(buttons.optJSONObject(0));
            }
            if (buttons.length() > 1) {
                this.secondButton.parse(buttons.optJSONObject(1));
            }
        }
    }
}
