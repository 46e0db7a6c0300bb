/*
 * Parses the server's rating-prompt response into the limits, timer cycle, message text,
 * close-button flag, buttons and toast texts that CommentDialog and CommentManager read. isSuccess
 * accepts a response only when code is 200 and result is non-empty. parse then reads the auto
 * block, falls back to manual only when auto is missing, and finally reads the comment texts.
 */
package cn.m4399.operate.main.comment;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

class CommentConfig implements ResponseParser, Serializable {
    int experienceTimes;
    int notPromptTimes;
    String content;
    int cycle;
    boolean hasCloseButton;
    String commentSuccessText;
    String notCommentText;
    CommentButton topButton, negativeButton, positiveButton;

    @Override
    public boolean isSuccess(int statusCode, JSONObject json) {
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        if (null == json) {
            return;
        }
        final JSONObject auto = json.optJSONObject("auto");
        final JSONObject manual = json.optJSONObject("manual");
        // If neither block is present, the buttons stay null, which is why CommentDialog checks
        // each one for null.
        if (auto != null) {
            parseConfigBody(auto);
        } else if (manual != null) {
            parseConfigBody(manual);
        }

        final JSONObject comment = json.optJSONObject("comment");
        if (comment != null) {
            notCommentText = comment.optString("not_comment");
            commentSuccessText = comment.optString("comment_success");
        }
    }

    private void parseConfigBody(JSONObject json) {
        experienceTimes = json.optInt("times");
        notPromptTimes = json.optInt("total_times");
        cycle = json.optInt("cycle");
        content = json.optString("content");
        // Only presence as a JSON object matters; a btn_x given as a string or boolean yields
        // false.
        hasCloseButton = json.optJSONObject("btn_x") != null;
        final JSONArray array = json.optJSONArray("buttons");
        // All three buttons are recreated on each call, so they are non-null afterwards, and array
        // positions 0, 1 and 2 map to top, negative and positive. With two entries, positiveButton
        // keeps a null name and the dialog hides it.
        topButton = new CommentButton();
        negativeButton = new CommentButton();
        positiveButton = new CommentButton();
        if (array != null) {
            if (array.length() > 0) {
                topButton.parseButton(array.optJSONObject(0));
            }
            if (array.length() > 1) {
                negativeButton.parseButton(array.optJSONObject(1));
            }
            if (array.length() > 2) {
                positiveButton.parseButton(array.optJSONObject(2));
            }
        }
    }

    static class CommentButton implements Serializable {
        String name, func;

        private void parseButton(JSONObject object) {
            if (object == null) return;
            name = object.optString("name");
            func = object.optString("func");
        }
    }

}
