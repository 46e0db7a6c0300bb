package cn.m4399.operate.extension.fab;

import android.text.TextUtils;

import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * The ball's remembered state: the first-run close hint, the custom tip already shown, the last
 * message seen and whether the ball was clicked since.
 */
public class FloatBallPrefs {
    private static final String KEY_FIRST_CREATE = "key_fab_first_create";
    private static final String KEY_PROMPT_TIME = "key_fab_custom_prompt_time";
    private static final String KEY_NEW_MSG = "key_fab_new_msg_id";
    private static final String KEY_CLICKED = "key_fab_clicked";

    /**
     * True when this message id is the one already saved as seen.
     */
    public boolean isNewMsg(String id) {
        return TextUtils.equals(id, EncryptedPrefs.readString(KEY_NEW_MSG, ""));
    }

    public void saveNewMsg(String id) {
        EncryptedPrefs.writeString(KEY_NEW_MSG, id);
    }

    /**
     * True when the prompt of this time was already shown; otherwise it is recorded as shown.
     */
    public boolean checkAndMarkPrompt(String time) {
        if (TextUtils.equals(time, EncryptedPrefs.readString(KEY_PROMPT_TIME, ""))) {
            return true;
        }
        EncryptedPrefs.writeString(KEY_PROMPT_TIME, time);
        return false;
    }

    /**
     * The red dot stays wanted until the ball is clicked.
     */
    public boolean shouldPrompt() {
        return !EncryptedPrefs.readBoolean(KEY_CLICKED, false);
    }

    public void markClicked() {
        EncryptedPrefs.writeBoolean(KEY_CLICKED, true);
    }

    /**
     * True only the first time it is asked.
     */
    public boolean consumeFirstCreate() {
        if (EncryptedPrefs.readBoolean(KEY_FIRST_CREATE, false)) {
            return false;
        }
        EncryptedPrefs.writeBoolean(KEY_FIRST_CREATE, true);
        return true;
    }
}
