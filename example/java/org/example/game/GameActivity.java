/*
 * Example host activity for the SDK. Every callback object it hands out, whether listener, engine,
 * login, pay, quit or operate, ends in the static hear. hear adds a "callback: " prefix and writes
 * to the replaceable static out. Player swaps out for its own recorder, so whatever the game hears
 * lands in the command transcript. The callback factories take a call label, so two callbacks of
 * one type can be told apart by the command that made them.
 */
package org.example.game;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.UserInfo;

import org.renvora.plugin.Channel;
import org.renvora.sdk.Helper.SdkHelper;
import org.renvora.sdk.XfxCallback;
import org.renvora.sdk.xfxsdk;

/**
 * An example game: the host's part of the SDK. It sets the config and starts the SDK, either
 * straight through OperateCenter or through the aggregator (xfxsdk with the SDK's channel, as a
 * game of that aggregator does), forwards its lifecycle to the aggregator, and writes every
 * callback it receives to {@link #out} (the console by default).
 */
public class GameActivity extends FragmentActivity {
    /**
     * Used as the OperateConfig game key in config(), and Player writes the same value into the
     * app's gameid metadata. The direct path and the aggregator's channel therefore see one key.
     */
    public static final String GAME_KEY = "139";

    /** Where the game writes what it hears, one line each. */
    public static Output out = new Output() {
        @Override
        public void line(String text) {
            // out is static and mutable, so whichever Output was set last receives the lines of
            // every GameActivity.
            System.out.println(text);
        }
    };

    public interface Output {
        void line(String text);
    }

    /**
     * Passed to OperateCenter.init by initOperate. Each of its three methods only logs its
     * arguments, with UserInfo shown through its toString.
     */
    public final OperateCenter.OperateListener operateListener = new OperateCenter.OperateListener() {
        @Override
        public void onInitFinished(boolean userNotNull, UserInfo user) {
            hear("onInitFinished(" + userNotNull + ", " + user + ")");
        }

        @Override
        public void onSwitchUserAccountFinished(boolean userNotNull, UserInfo user) {
            hear("onSwitchUserAccountFinished(" + userNotNull + ", " + user + ")");
        }

        @Override
        public void onUserAccountLogout(boolean successful) {
            hear("onUserAccountLogout(" + successful + ")");
        }
    };

    /**
     * Registered by initAggregator. The logged text names the native entry points
     * (nativeLoginSuccess and so on) rather than these on* methods.
     */
    public final SdkHelper.Engine engine = new SdkHelper.Engine() {
        @Override
        public void onLoginSuccess(String json) {
            hear("engine.nativeLoginSuccess(" + json + ")");
        }

        @Override
        public void onSilenceLoginSuccess(String json) {
            hear("engine.nativeSilenceLoginSuccess(" + json + ")");
        }

        @Override
        public void onSilenceLoginFail() {
            hear("engine.nativeSilenceLoginFail()");
        }
    };

    /**
     * Single funnel for callbacks, also used by GameServiceCalls and Player commands. Tests can
     * look for its prefixed lines with Player.has.
     */
    public static void hear(String text) {
        out.line("callback: " + text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare vertical layout holding one title; the SDK puts its own windows and activities
        // over it.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Example game");
        root.addView(title);
        setContentView(root);
    }

    /** Starts the SDK straight through OperateCenter. */
    public void initOperate() {
        OperateCenter center = OperateCenter.getInstance();
        // The config goes onto the singleton before init is called with operateListener.
        center.setConfig(config());
        center.init(this, operateListener);
    }

    /** Shows the game's protocol first; the SDK calls back once the player has answered. */
    public void startOperate() {
        // Builds a fresh config for this call. The answer arrives on an operateCallback labelled
        // startOperate.
        OperateCenter.getInstance().startOperate(this, config(), operateCallback("startOperate"));
    }

    /**
     * Returns a new config on each call: GAME_KEY, debug off, portrait, first pop-logo style, pop
     * window on the left. Player's pad-init command uses it too.
     */
    public OperateConfig config() {
        return new OperateConfig.Builder(this)
                .setGameKey(GAME_KEY)
                .setDebugEnabled(false)
                .setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .setPopLogoStyle(OperateConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT)
                .build();
    }

    /** Starts the aggregator; with checkAuth it asks the licence service first. */
    public void initAggregator(boolean checkAuth) {
        // The engine is registered before xfxsdk.init runs. false goes in as init's second
        // argument, and checkAuth is passed through as the last one.
        SdkHelper.setEngine(engine);
        xfxsdk.init(this, false, new XfxCallback() {
            @Override
            public void run(String result) {
                hear("xfxsdk.init(\"" + result + "\")");
            }
        }, checkAuth);
    }

    /** Puts the SDK behind the aggregator; the channel sets the config and starts the SDK. */
    public void setChannel() {
        xfxsdk.setChannel(new Channel());
    }

    /**
     * The label prefixes the logged line. For example, loginCallback("quick-login") logs
     * quick-login.onLoginFinished(true, code, user).
     */
    public OperateCenter.LoginCallback loginCallback(final String call) {
        return new OperateCenter.LoginCallback() {
            @Override
            public void onLoginFinished(boolean success, int stateMsg, UserInfo userInfo) {
                hear(call + ".onLoginFinished(" + success + ", " + stateMsg + ", " + userInfo + ")");
            }
        };
    }

    public OperateCenter.QuitListener quitListener() {
        return new OperateCenter.QuitListener() {
            @Override
            public void onQuitGame(boolean quit) {
                hear("onQuitGame(" + quit + ")");
            }
        };
    }

    public OperateCenter.PayCallback payCallback(final String call) {
        return new OperateCenter.PayCallback() {
            @Override
            public void onResult(boolean success, int stateMsg, String payInfo) {
                hear(call + ".onPayResult(" + success + ", " + stateMsg + ", " + payInfo + ")");
            }
        };
    }

    public OperateCallback operateCallback(final String call) {
        return new OperateCallback() {
            @Override
            public void onResult(int code, String message) {
                hear(call + ".onResult(" + code + ", " + message + ")");
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each lifecycle step goes to xfxsdk after the framework's own super call.
        xfxsdk.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        xfxsdk.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        xfxsdk.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        xfxsdk.onDestory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for activities started on the game's behalf are forwarded to xfxsdk. Player's
        // finishFinished delivers them here through receiveResult.
        xfxsdk.onActivityResult(requestCode, resultCode, data);
    }
}
