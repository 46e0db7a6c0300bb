/*
 * Singleton that opens the game box forums page when the server switch enables it. The holder
 * class creates the instance on the first getInstance call, and class initialization makes that
 * happen once.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;

public class GameBoxManager {
    @NonNull
    public static GameBoxManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void showGameBox(@NonNull Activity activity) {
        // The switch is read on each call; when it is off, nothing is shown.
        if (!isGameBoxEnabled()) return;
        new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_ea")).forums().showPage(activity);
    }

    public boolean isGameBoxEnabled() {
        return SdkProvider.getInstance().getServerInfo().switches.gameBoxEnabled;
    }

    private GameBoxManager() {
    }

    static class InstanceHolder {
        private static final GameBoxManager INSTANCE = new GameBoxManager();
    }
}
