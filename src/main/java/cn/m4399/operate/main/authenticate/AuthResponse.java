/*
 * Parses the authentication configuration response into display texts, optional buttons and one
 * step value. The step value summarizes where the first button and the other link lead. parse maps
 * the raw server status to 50, 51 or 54, reads the buttons from config, and then picks step by
 * precedence; ComplexButton adds up to two Links taken from a url array. Authenticator reads
 * status and firstButton, and AuthStep turns a Link into a Step.
 */
package cn.m4399.operate.main.authenticate;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthResponse implements ResponseParser {
    /**
     * STEP_UNKNOWN aliases STEP_SKIP, so a response without config ends with the skip step.
     */
    static final int STEP_CLOSE = 1;
    static final int STEP_BUTTON = 2;
    static final int STEP_LINK = 3;
    static final int STEP_SKIP = 4;
    static final int STEP_UNKNOWN = STEP_SKIP;

    /**
     * Holds the mapped code from mapStatus, not the raw server value.
     */
    int status;
    String title;
    String content;
    String tips;
    Button2 skipButton;
    ComplexButton otherLink;
    Button2 closeButton;
    ComplexButton firstButton;
    int step;

    /**
     * Button
     */
    static class Button2 {
        String name;
        String func;
    }


    /**
     * Link
     */
    static class Link {
        /**
         * - phone: bind phone
         * - idcard: bind id card
         */
        String type;
        /**
         * - http: The url
         */
        String value;

        public Link(String type, String value) {
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Button with link.
     */
    static class ComplexButton extends Button2 {
        /**
         * Taken from the first and second entries of the url array; each stays null when the array
         * is shorter or absent.
         */
        Link firstLink;
        Link secondLink;
        String type;

        boolean hasSecondLink() {
            return secondLink != null;
        }

        /**
         * Exact, case-sensitive match against "close".
         */
        boolean isClose() {
            return TextUtils.equals(func, "close");
        }

        @NonNull
        @Override
        public String toString() {
            return "BtnComplex{" +
                    "name='" + name + '\'' +
                    ", func='" + func + '\'' +
                    ", firstLink=" + firstLink +
                    ", secondLink=" + secondLink +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    /**
     * Returns null for a null object; missing name or func keys become empty strings through
     * optString.
     */
    Button2 parseButton(JSONObject json) {
        if (json != null) {
            Button2 button = new Button2();
            button.name = json.optString("name");
            button.func = json.optString("func");

            return button;
        }
        return null;
    }

    boolean hasSkipButton() {
        return skipButton != null;
    }

    /**
     * Returns null for a null object, otherwise a button with name and func and, unless it closes,
     * up to two links.
     */
    ComplexButton parseComplexButton(JSONObject json) {
        if (json == null) {
            return null;
        }

        final ComplexButton button = new ComplexButton();
        button.name = json.optString("name");
        button.func = json.optString("func");

        // A close button never gets links, even when a url array is present; entries beyond the
        // second are ignored.
        if (!"close".equals(button.func)) {
            final JSONArray ja = json.optJSONArray("url");
            if (ja != null) {
                int count = ja.length();

                if (count > 0) {
                    JSONObject jb = ja.optJSONObject(0);
                    button.firstLink = new Link(jb.optString("type"), jb.optString("value"));
                }

                if (count > 1) {
                    JSONObject jb = ja.optJSONObject(1);
                    button.secondLink = new Link(jb.optString("type"), jb.optString("value"));
                }
            }
        }

        return button;
    }

    @Override
    public boolean isSuccess(int code, JSONObject json) {
        // Both the HTTP code and the body's code must be 200, and result must be non-empty.
        return code == 200
                && new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject result) {
        // Mapped first because the step decision below compares status against 54.
        status = mapStatus(result.optInt("status"));
        step = STEP_UNKNOWN;
        final JSONObject config = result.optJSONObject("config");
        if (config != null) {
            title = config.optString("title");
            content = config.optString("content");
            tips = config.optString("tips");
            skipButton = parseButton(config.optJSONObject("btn_skip"));
            otherLink = parseComplexButton(config.optJSONObject("other_link"));
            closeButton = parseButton(config.optJSONObject("btn_x"));
            final JSONArray jsonArray = config.optJSONArray("buttons");
            if (jsonArray != null) {
                // Only the first element of buttons is used; an empty array gives null through
                // optJSONObject.
                firstButton = parseComplexButton(jsonArray.optJSONObject(0));
            }

            // Decide for step.
            step = STEP_BUTTON;
            // Later checks override earlier ones. With config present, status 54 and a close
            // button gives STEP_CLOSE. The same button with two links gives STEP_LINK. Any
            // other_link gives STEP_SKIP.
            if (firstButton != null) {
                if (status == 54) {
                    step = firstButton.isClose() ? STEP_CLOSE : STEP_SKIP;
                }
                if (firstButton.hasSecondLink()) {
                    step = STEP_LINK;
                }
            }

            if (otherLink != null) {
                step = STEP_SKIP;
            }
        }
    }

    /**
     * Raw 1 maps to 50 and raw 2 to 54; any other value, including 0 for a missing key, maps to
     * 51.
     */
    private int mapStatus(int serverStatus) {
        if (serverStatus == 1) {
            return 50;
        } else if (serverStatus == 2) {
            return 54;
        }

        return 51;
    }
}
