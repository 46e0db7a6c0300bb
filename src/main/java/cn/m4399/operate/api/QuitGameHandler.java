package cn.m4399.operate.api;

import android.app.Activity;

/**
 * Callback contract: shouldQuitGame receives the activity and reports the decision through
 * QuitGameCallback.onQuitGame.
 */
public interface QuitGameHandler {

    void shouldQuitGame(Activity activity, QuitGameCallback callback);

    interface QuitGameCallback {
        void onQuitGame(boolean quitGame);
    }
}
