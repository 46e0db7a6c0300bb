package cn.com.chinatelecom.account.sdk;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): auth page layout and ids. */
public class AuthPageConfig {
    public int layoutId, phoneId, loginBtnId;
    public int enterAnim, exitAnim, finishEnterAnim, finishExitAnim;

    public static class Builder {
        private final AuthPageConfig c = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int id) { c.layoutId = id; return this; }

        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginBtn, int loading,
                                              int loginText, int otherWay, int checkbox, int privacyText) {
            c.phoneId = phone;
            c.loginBtnId = loginBtn;
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int id) { return this; }

        public Builder setPrivacyDialogViewIds(int text, int cancel, int confirm) { return this; }

        public Builder setWebviewActivityLayoutId(int id) { return this; }

        public Builder setWebviewActivityViewIds(int back, int progress, int webview) { return this; }

        public Builder setStartActivityTransition(int enter, int exit) { c.enterAnim = enter; c.exitAnim = exit; return this; }

        public Builder setFinishActivityTransition(int enter, int exit) { c.finishEnterAnim = enter; c.finishExitAnim = exit; return this; }

        public AuthPageConfig build() { return c; }
    }
}
