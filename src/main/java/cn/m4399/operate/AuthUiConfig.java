package cn.m4399.operate;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

import cn.m4399.operate.support.ResUtils;

/**
 * UI config of the one-key auth page: the layouts of the auth page, privacy dialog and privacy web
 * page, the app logo, the privacy links, the extra login buttons and the page transitions. The
 * defaults are the SDK's own layouts and slide animations, and the carrier's own agreement.
 */
public class AuthUiConfig {
    private boolean checkedByDefault;
    private PrivacyConfig privacyConfig = new PrivacyConfig(ResUtils.getStringId("m4399_ope_onekey_privacy_title"),
            new PrivacyConfig.OperatorPrivacy(ResUtils.getColorId("m4399_ope_color_666666")));
    private ButtonConfig[] buttons = new ButtonConfig[0];
    private final Map<String, String> extraParams = new HashMap<>();

    public AuthUiConfig setCheckedByDefault(boolean checked) {
        this.checkedByDefault = checked;
        return this;
    }

    public boolean isCheckedByDefault() {
        return checkedByDefault;
    }

    public AuthUiConfig setPrivacyConfig(PrivacyConfig privacyConfig) {
        this.privacyConfig = privacyConfig;
        return this;
    }

    public PrivacyConfig getPrivacyConfig() {
        return privacyConfig;
    }

    public AuthUiConfig setButtons(ButtonConfig... buttons) {
        this.buttons = buttons == null ? new ButtonConfig[0] : buttons;
        return this;
    }

    public ButtonConfig[] getButtons() {
        return buttons;
    }

    public boolean isButtonsEmpty() {
        return buttons.length == 0;
    }

    /** The app logo drawable, 0 for the carrier's default logo. */
    public int getThemeRes() {
        return 0;
    }

    public int getAuthActivityRes() {
        return ResUtils.getLayoutId("m4399_ope_onekey_auth_activity");
    }

    public int getPrivacyDialogRes() {
        return ResUtils.getLayoutId("m4399_ope_onekey_privacy_dialog");
    }

    public int getPrivacyWebviewRes() {
        return ResUtils.getLayoutId("m4399_ope_onekey_privacy_webview");
    }

    /** Enter animation of the auth page. */
    public int getStartEnterAnim() {
        return ResUtils.getAnimId("m4399_ope_support_slide_in_right");
    }

    /** Exit animation of the page below when the auth page starts. */
    public int getStartExitAnim() {
        return ResUtils.getAnimId("m4399_ope_support_slide_out_left");
    }

    /** Enter animation of the page below when the auth page finishes. */
    public int getFinishEnterAnim() {
        return ResUtils.getAnimId("m4399_ope_support_slide_in_left");
    }

    /** Exit animation of the auth page. */
    public int getFinishExitAnim() {
        return ResUtils.getAnimId("m4399_ope_support_slide_out_right");
    }

    /** Extra parameters sent with the token exchange. */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public static class ButtonConfig {
        /** The id of the button's view in the auth page layout. */
        public final int textRes;
        public final View.OnClickListener clickListener;

        public ButtonConfig(int textRes, View.OnClickListener clickListener) {
            this.textRes = textRes;
            this.clickListener = clickListener;
        }
    }
}
