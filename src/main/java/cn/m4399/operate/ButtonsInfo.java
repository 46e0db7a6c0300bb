package cn.m4399.operate;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The two buttons of a popup config ("buttons": [{name, func, popup_id}, ...]); the first goes on the
 * negative side of a dialog, the second on the positive side.
 */
public class ButtonsInfo {
    private final CloseButton firstButton = new CloseButton();
    private final CloseButton secondButton = new CloseButton();

    void parseButtons(JSONObject option) {
        JSONArray buttons = option.optJSONArray("buttons");
        if (buttons != null) {
            firstButton.load(buttons.optJSONObject(0));
            secondButton.load(buttons.optJSONObject(1));
        }
    }

    public CharSequence getNegativeText() {
        return toText(firstButton.name);
    }

    public CharSequence getPositiveText() {
        return toText(secondButton.name);
    }

    public CloseButton getFirstButton() {
        return firstButton;
    }

    public CloseButton getSecondButton() {
        return secondButton;
    }

    private static CharSequence toText(String name) {
        return name == null ? "" : Html.fromHtml(name);
    }
}
