/*
 * Builds the AuthPageConfig and AuthViewConfig that the carrier SDK uses for its one-key login
 * screen, from an AuthUiConfig the caller supplies. buildPageConfig maps the layouts, view ids and
 * transition animations. buildViewConfig inflates the auth layout once to read its logo and
 * other-login-way views, then sets the logo, the privacy text with clickable links, and the click
 * handlers. The login button goes on only when the privacy box is checked or the user confirms a
 * PrivacyDialog. Up to three custom buttons run their own listeners.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.PrivacyDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.HtmlFragment;

import java.util.ArrayList;
import java.util.List;

class OneKeyAuthConfigBuilder {
    private final LayoutInflater inflater;
    private Carrier onekeyManager;
    /**
     * Set to true by buildViewConfig when the inflated layout's other-login-way view is visible;
     * nothing here resets it to false, so it stays true across later builds.
     */
    boolean otherLoginWayShown;

    OneKeyAuthConfigBuilder(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    private Carrier obtainManager() {
        // The carrier is detected lazily, only when a default logo is needed, and then cached for
        // this builder.
        if (null == onekeyManager) {
            onekeyManager = Carrier.detectCarrier();
        }
        return onekeyManager;
    }

    private void openProtocolPage(Activity activity, PrivacyConfig.UrlPrivacy protocolInfo) {
        // Opens the protocol URL in an HtmlFragment hosted by OperateActivity, with a light
        // fullscreen theme that has no title bar.
        HtmlFragment.builder()
                .setUrl(protocolInfo.getUrl())
                .setTitle(protocolInfo.getTitle())
                .start(activity,
                        android.R.style.Theme_Light_NoTitleBar_Fullscreen,
                        OperateActivity.class);
    }

    private void bindClickListeners(AuthViewConfig.Builder viewConfig,
                                    AuthUiConfig uiConfig) {
        final AuthUiConfig.ButtonConfig[] buttonConfigs = uiConfig.getButtons();

        // Assemble the button ids
        List<Integer> btnIds = new ArrayList<>();
        // The login button id is always registered, ahead of any custom ones.
        btnIds.add(ResUtils.getIdId("ct_account_login_btn"));
        if (null != buttonConfigs) {
            // At most the first three non-null custom buttons are registered, each under its
            // textRes, which serves as the view id the click handler compares against.
            for (int i = 0; i < 3 && i < buttonConfigs.length; i++) {
                AuthUiConfig.ButtonConfig btn = buttonConfigs[i];
                if (null != btn) {
                    btnIds.add(btn.textRes);
                }
            }
        }
        viewConfig.setViewClickListener(btnIds, new OnViewClickListener() {
            @Override
            public void onClick(View view, UiHandler uiHandler) {
                final int id = view.getId();

                // The id is looked up by name on each click and must equal the one registered
                // above.
                if (id == ResUtils.getIdId("ct_account_login_btn")) {
                    // Manage the privacy agreement, and pass if accepted.
                    final CheckBox privacyCheckBox =
                            (CheckBox) uiHandler.findViewById(ResUtils.getIdId("ct_auth_privacy_checkbox"));

                    // A checked box lets the SDK continue. An unchecked box opens the
                    // PrivacyDialog first, and confirming both continues and ticks the box, so the
                    // next click passes straight through.
                    if (privacyCheckBox.isChecked()) {
                        uiHandler.continueExecution();
                    } else {
                        final Activity activity = (Activity) view.getContext();
                        // When AppChecker reports the activity is not alive, no dialog is shown
                        // and the login does not continue.
                        if (!AppChecker.isActivityAlive(activity)) {
                            return;
                        }

                        new PrivacyDialog(activity, uiConfig) {
                            @Override
                            public void onPrivacyLinkClick(Activity activity,
                                                           PrivacyConfig.UrlPrivacy privacyInfo) {
                                openProtocolPage(activity, privacyInfo);
                            }

                            @Override
                            public void onConfirm() {
                                uiHandler.continueExecution();
                                privacyCheckBox.setChecked(true);
                            }
                        }.show();
                    }
                } else if (null != buttonConfigs) {
                    // The first button whose textRes equals the clicked id handles the click, so
                    // its clickListener must be non-null.
                    for (AuthUiConfig.ButtonConfig btn : buttonConfigs) {
                        if (null != btn && id == btn.textRes) {
                            // Execute the action directly.
                            btn.clickListener.onClick(view);
                            return;
                        }
                    }
                }
            }
        });
    }

    private void setLogo(AuthViewConfig.Builder viewConfig,
                         AuthUiConfig uiConfig, ViewGroup contentView) {
        // Width and height come from the logo view's layout params in the freshly inflated layout
        // and are passed to the SDK.
        ImageView logoView = (ImageView) contentView.findViewById(ResUtils.getIdId("ct_account_app_logo"));
        ViewGroup.LayoutParams lp = logoView.getLayoutParams();
        // A nonzero theme resource always sets the logo; otherwise the carrier's default logo is
        // used only when the layout's ImageView has no drawable of its own.
        if (uiConfig.getThemeRes() != 0) {
            viewConfig.setLogoView(ResUtils.getIdId("ct_account_app_logo"), uiConfig.getThemeRes(),
                    lp.width, lp.height, false,
                    0);
        } else {
            if (null == logoView.getDrawable()) {
                viewConfig.setLogoView(ResUtils.getIdId("ct_account_app_logo"),
                        obtainManager().getDefaultLogo(),
                        lp.width, lp.height, false,
                        0);
            }
        }
    }

    private void setPrivacy(AuthViewConfig.Builder viewConfig, AuthUiConfig uiConfig) {
        // Turns the privacy entries in uiConfig into clickable spans; findActivity gives null when
        // the view's context is not an Activity.
        SpannableStringBuilder spans = new LinkTextBuilder() {
            @Override
            public Activity findActivity(View v) {
                if (v.getContext() instanceof Activity) {
                    return (Activity) v.getContext();
                }

                return null;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyConfig.UrlPrivacy privacyInfo) {
                openProtocolPage(activity, privacyInfo);
            }
        }.buildSpannable(uiConfig);

        // Set the privacy protocol text
        viewConfig.setPrivacyTextView(ResUtils.getIdId("ct_auth_privacy_text"), spans);
        // Set the id of current webview activity
        viewConfig.setPrivacyWebviewActivity(ResUtils.getIdId("ct_account_webview_nav_layout"),
                ResUtils.getIdId("ct_account_webview_title"));
    }

    /**
     * Reads only uiConfig; the view ids are positional arguments and must exist in the layouts
     * that uiConfig names.
     */
    AuthPageConfig buildPageConfig(AuthUiConfig uiConfig) {
        // Auth config
        AuthPageConfig.Builder config = new AuthPageConfig.Builder()
                // Set the onekey auth activity
                .setAuthActivityLayoutId(uiConfig.getAuthActivityRes())
                .setAuthActivityViewIds(ResUtils.getIdId("ct_account_nav_return"),
                        ResUtils.getIdId("ct_account_insensitive_phone"),
                        ResUtils.getIdId("ct_account_brand_view"),
                        ResUtils.getIdId("ct_account_login_btn"),
                        ResUtils.getIdId("ct_account_login_loading"),
                        ResUtils.getIdId("ct_account_login_text"),
                        ResUtils.getIdId("ct_account_other_login_way"),
                        ResUtils.getIdId("ct_auth_privacy_checkbox"),
                        ResUtils.getIdId("ct_auth_privacy_text"))
                // Set the custom privacy confirm dialog activity
                .setPrivacyDialogLayoutId(uiConfig.getPrivacyDialogRes())
                .setPrivacyDialogViewIds(ResUtils.getIdId("ct_account_dialog_privacy"),
                        ResUtils.getIdId("ct_account_dialog_cancel"),
                        ResUtils.getIdId("ct_account_dialog_confirm"))
                // Set the current webview activity
                .setWebviewActivityLayoutId(uiConfig.getPrivacyWebviewRes())
                .setWebviewActivityViewIds(ResUtils.getIdId("ct_account_webview_return"),
                        ResUtils.getIdId("ct_account_progressbar_gradient"),
                        ResUtils.getIdId("ct_account_webview"));

        // Set the transition params of animations around current activity
        config.setStartActivityTransition(uiConfig.getStartEnterAnim(),
                uiConfig.getStartExitAnim())
                .setFinishActivityTransition(uiConfig.getFinishEnterAnim(),
                        uiConfig.getFinishExitAnim());

        return config.build();
    }

    public AuthViewConfig buildViewConfig(AuthUiConfig uiConfig) {
        // View config
        // Inflate the custom fullscreen login layout
        final ViewGroup contentView =
                (ViewGroup) inflater.inflate(uiConfig.getAuthActivityRes(), null);

        AuthViewConfig.Builder viewConfig = new AuthViewConfig.Builder();
        setLogo(viewConfig, uiConfig, contentView);
        setPrivacy(viewConfig, uiConfig);
        bindClickListeners(viewConfig, uiConfig);

        // The inflated layout is used only to read values; that View itself is never handed to the
        // SDK builder.
        View otherLoginWay = contentView.findViewById(ResUtils.getIdId("ct_account_other_login_way"));
        // The null check covers layouts without this view.
        if (null != otherLoginWay && otherLoginWay.getVisibility() == View.VISIBLE) {
            otherLoginWayShown = true;
        }

        return viewConfig.build();
    }
}
