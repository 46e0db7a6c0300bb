/*
 * Holds the SDK's settings: the nested Builder fills defaults, filters orientation values and is
 * copied once by the constructor into fields that are mostly final. Orientation queries mix the
 * stored values with the activity that SdkProvider reports at call time, so isPortrait and
 * isLandscape can change while the same config is in use. After construction, compatNotch can
 * still be changed through its public setter and supportExcess by code in this package. The layout
 * flags isFullscreen, isImmersive, isLegacyLayout and isSlideAnimation are constants.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;

/**
 * sdk 的配置信息
 */
public class OperateConfig {
    /**
     * Application context taken from the builder, or null when the builder was given a null
     * context.
     */
    private final Context context;
    private final boolean debugEnabled;
    private final int orientation;
    private final String gameKey;
    private final boolean forCloud;
    private final PopLogoStyle popLogoStyle;
    private final PopWinPosition popWinPosition;
    private final boolean smEnable;
    private final boolean checkEnable;
    /**
     * Stays at -1 unless the builder received one of the four accepted orientations;
     * getOrientation treats -1 as "not set".
     */
    private final int loginOrientation;
    // 是否支持过曲面
    boolean supportExcess;
    // 是否兼容刘海屏/齐刘海屏
    private boolean compatNotch;

    /**
     * Copies each builder field by value, so later setter calls on the same builder do not reach
     * this config, and one builder can produce several independent configs.
     */
    public OperateConfig(Builder builder) {
        context = builder.context;
        debugEnabled = builder.debugEnabled;
        orientation = builder.orientation;
        loginOrientation = builder.loginOrientation;
        supportExcess = builder.supportExcess;
        gameKey = builder.gameKey;
        forCloud = builder.forCloud;
        popLogoStyle = builder.popLogoStyle;
        popWinPosition = builder.popWinPosition;
        smEnable = builder.smEnable;
        checkEnable = builder.checkEnable;
        compatNotch = builder.compatNotch;
    }

    public boolean isCompatNotch() {
        return compatNotch;
    }

    public Context getContext() {
        return context;
    }

    public String getGameKey() {
        return gameKey;
    }

    public int getOrientation() {
        // Example: with the default landscape orientation and no login orientation,
        // loginOrientation is -1 and landscape is returned; after
        // setLoginOrientation(SCREEN_ORIENTATION_PORTRAIT) this returns portrait.
        return loginOrientation == -1 ? orientation : loginOrientation;
    }

    public int getLoginOrientation() {
        // Ignores the loginOrientation field. In cloud mode it gives portrait; otherwise it gives
        // the running activity's requested orientation, which may be any value such as
        // unspecified, and falls back to the configured orientation only when there is no
        // activity.
        Activity activity = SdkProvider.getInstance().getActivity();
        if (isForCloud()) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            return activity == null ? this.orientation : activity.getRequestedOrientation();
        }

    }

    public int getPopLogoStyleIndex() {
        // Maps ONE to 0, TWO to 1 and THREE to 2. A null style passed to setPopLogoStyle makes
        // this switch throw NullPointerException.
        switch (popLogoStyle) {
            case POPLOGOSTYLE_TWO:
                return 1;
            case POPLOGOSTYLE_THREE:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The builder sets no default for this, so it is null unless setPopWinPosition was called.
     */
    public PopWinPosition getPopWinPosition() {
        return popWinPosition;
    }

    public boolean isSmEnable() {
        return smEnable;
    }

    public boolean isCheckEnable() {
        return checkEnable;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isForCloud() {
        return forCloud;
    }

    public boolean isLandscape() {
        return !isPortrait();
    }

    /**
     * Orientation (portrait or sensor-portrait) always follows the running activity, see
     * getLoginOrientation.
     */
    public boolean isPortrait() {
        // Only portrait and sensor-portrait count as portrait; every other value, unspecified
        // included, makes isLandscape true.
        final int orientation = getLoginOrientation();
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Same result as isPortrait; isLandscapeAllowed below likewise equals isLandscape.
     */
    public boolean isPortraitLocked() {
        return isPortrait();
    }

    public boolean isLandscapeAllowed() {
        return isLandscape();
    }

    /**
     * Layout options that no builder setting turns on: the SDK's windows keep their default
     * (not fullscreen, not immersive, current layout, no slide animation).
     */
    public boolean isFullscreen() {
        return false;
    }

    public boolean isFullScreen() {
        return isFullscreen();
    }

    public boolean isImmersive() {
        return false;
    }

    public boolean isLegacyLayout() {
        return false;
    }

    public boolean isSlideAnimation() {
        return false;
    }

    public boolean isSupportExcess() {
        return supportExcess;
    }

    public void setCompatNotch(boolean compatNotch) {
        this.compatNotch = compatNotch;
    }

    @Override
    @NonNull
    public String toString() {
        return "OperateConfig{" +
                "mDebugEnabled=" + debugEnabled +
                ", mOrientation=" + orientation +
                ", mGameKey='" + gameKey + '\'' +
                ", mForCloud=" + forCloud +
                ", mPopLogoStyle=" + popLogoStyle +
                ", mPopWinPosition=" + popWinPosition +
                ", mSMEnable=" + smEnable +
                ", mCheckEnable=" + checkEnable +
                ", mLoginOrientation=" + loginOrientation +
                ", mCompatNotch=" + compatNotch +
                ", mSupportExcess=" + supportExcess +
                '}';
    }

    public enum PopLogoStyle {
        POPLOGOSTYLE_ONE,
        POPLOGOSTYLE_TWO,
        POPLOGOSTYLE_THREE
    }

    public enum PopWinPosition {
        POS_LEFT,
        POS_BOTTOM,
        POS_RIGHT,
        POS_TOP
    }

    /**
     * Fields are package-private so the OperateConfig constructor can read them directly.
     */
    public static class Builder {
        Context context;
        boolean debugEnabled;
        int orientation;
        String gameKey;
        // 默认 -1，表示沿用 orientation
        int loginOrientation = -1;
        boolean forCloud;
        boolean smEnable;
        PopLogoStyle popLogoStyle;
        PopWinPosition popWinPosition;
        boolean checkEnable;
        boolean compatNotch; // 是否兼容：刘海 || 齐刘海
        boolean supportExcess; // 是否支持过曲面

        public Builder(Context context) {
            if (context != null) {
                // Keeps the application context rather than the caller's context, so the config
                // does not hold on to an activity.
                this.context = context.getApplicationContext();
            }
            // Leaves gameKey, popWinPosition, forCloud and supportExcess at the Java defaults of
            // null or false, and loginOrientation at -1.
            applyDefaults();
        }

        private void applyDefaults() {
            debugEnabled = false;
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            smEnable = false;
            popLogoStyle = PopLogoStyle.POPLOGOSTYLE_ONE;
            checkEnable = true;
            compatNotch = true;
        }

        public OperateConfig build() {
            return new OperateConfig(this);
        }

        public Builder setSupportExcess(boolean supportExcess) {
            this.supportExcess = supportExcess;
            return this;
        }

        public Builder setCompatNotch(boolean compatNotch) {
            this.compatNotch = compatNotch;
            return this;
        }

        public Builder setDebugEnabled(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
            return this;
        }

        // 云游戏下限制仅竖屏登录
        public Builder setForCloud(boolean forCloud) {
            this.forCloud = forCloud;
            // Enabling cloud mode resets orientation to portrait. A later setOrientation
            // call still overrides this.
            if (forCloud) {
                // Calling setForCloud(false) does not restore the previous orientation.
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            return this;
        }

        public Builder setGameKey(String gameKey) {
            this.gameKey = gameKey;
            return this;
        }

        public Builder setLoginOrientation(int loginOrientation) {
            // Values outside the four accepted constants are ignored without notice, so -1 cannot
            // be passed here to clear a login orientation once it has been set.
            if (isValidOrientation(loginOrientation)) {
                this.loginOrientation = loginOrientation;
            }
            return this;
        }

        public Builder setOrientation(int orientation) {
            if (isValidOrientation(orientation)) {
                this.orientation = orientation;
            }
            return this;
        }

        public Builder setPopLogoStyle(PopLogoStyle popLogoStyle) {
            this.popLogoStyle = popLogoStyle;
            return this;
        }

        public Builder setPopWinPosition(PopWinPosition popWinPosition) {
            this.popWinPosition = popWinPosition;
            return this;
        }

        public Builder setCheckEnable(boolean checkEnable) {
            this.checkEnable = checkEnable;
            return this;
        }

        public Builder setSmEnable(boolean smEnable) {
            this.smEnable = smEnable;
            return this;
        }

        private boolean isValidOrientation(int What) {
            // Accepts landscape, portrait and their sensor variants; any other value, including
            // unspecified, is rejected.
            return What == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    || What == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    || What == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    || What == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
        }
    }
}
