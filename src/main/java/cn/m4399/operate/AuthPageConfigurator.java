package cn.m4399.operate;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

/**
 * Builds the China Mobile auth page theme from the AuthUiConfig layouts: configure reads the login
 * button, login text, privacy text, loading icon and web title attributes from the layout XML;
 * buildAuthView inflates the auth layout with the extra login buttons bound.
 */
class AuthPageConfigurator {
    final LoginButtonStyle loginButton = new LoginButtonStyle();
    final TextAttrs loginText = new TextAttrs();
    final PrivacyAttr privacy = new PrivacyAttr();
    final LoadingIconBinder loadingIcon = new LoadingIconBinder();
    final XmlTitleStyleParser webTitle = new XmlTitleStyleParser();

    void configure(AuthUiConfig config) {
        new XmlIdParser().parse(config.getAuthActivityRes(), loginButton, loginText, privacy, loadingIcon);
        privacy.applyPrivacyText(config.getPrivacyConfig());
        webTitle.parseXmlSafely(config.getPrivacyWebviewRes());
    }

    com.cmic.gen.sdk.view.c_2.b_2 buildAuthView(Activity activity, AuthUiConfig config) {
        View content = activity.getLayoutInflater().inflate(config.getAuthActivityRes(), null);
        ExtendViewBinder.bindClickItems((android.view.ViewGroup) content, config.getButtons());
        return new com.cmic.gen.sdk.view.c_2.b_2()
                .setAuthContentView(content)
                .setLogBtn(ResUtils.getIdId("ct_account_login_btn"), loginText.text);
    }
}
