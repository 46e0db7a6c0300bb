/*
 * Login screen that confirms a one-key login with a masked phone number and an access code passed
 * in its intent. initData pulls the operator, UI config and result callback from the active login
 * implementation, and setupViews builds the page from them: logos, privacy text, extra buttons and
 * the login button. Pressing login, after the privacy box is ticked or confirmed in PrivacyDialog,
 * reports success with the access code. Back and "other login way" report their own codes. Every
 * outcome goes through onLoginResult, which restores the button, notifies the callback and decides
 * whether to finish.
 */
package cn.m4399.operate.account.onekey.cu;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.AuthUiConfig;
import cn.m4399.operate.ExtendViewBinder;
import cn.m4399.operate.LinkTextBuilder;
import cn.m4399.operate.PrivacyConfig;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.account.onekey.main.PrivacyDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;

public class CuLoginActivity extends FragmentActivity {
    /**
     * Intent extra keys the launcher uses to pass the masked number and the access code.
     */
    static final String KEY_DESENSITISED_PHONE_NO = "UcLoginActivity.KEY_DESENSITISED_PHONE_NO";
    static final String KEY_DESENSITISED_ACCESS_CODE = "UcLoginActivity.KEY_DESENSITISED_ACCESS_CODE";
    private static final int CODE_BACK = 80200;
    private static final int CODE_SUCCESS = 0;

    private AuthUiConfig uiConfig;
    private ResultCallback<String> loginListener;

    private PreLoginStatus2 operator;
    private String accessCode, phoneNo;
    /**
     * Starts at 0, so the first click always passes the 2000 ms gate.
     */
    private long lastClickTime;

    private void tryLogin() {
        long current = System.currentTimeMillis();
        // Example: clicks at 10000 ms and 11500 ms differ by 1500, so the second is ignored; a
        // click at 12500 ms passes.
        if (current - lastClickTime > 2000) {
            lastClickTime = current;
            showLoadingState();
            // No request is made here: the loading state is shown and success is reported at once
            // with the intent's access code, which restores the button straight away.
            onLoginResult(Result.SUCCESS);
        }
    }

    private void bindClick(int id, View.OnClickListener listener) {
        View v = findViewById(id);
        if (v != null) {
            v.setClickable(true);
            v.setFocusable(true);
            v.setOnClickListener(listener);
        }
    }

    private void onLoginResult(Result<Void> result) {
        // Button, text and spinner are restored first, so a screen that stays open after a failure
        // is usable again.
        findViewById(ResUtils.getIdId("ct_account_login_btn")).setEnabled(true);
        findViewById(ResUtils.getIdId("ct_account_login_text")).setVisibility(View.VISIBLE);
        ImageView loadingView = findViewById(ResUtils.getIdId("ct_account_login_loading"));
        loadingView.clearAnimation();
        loadingView.setVisibility(View.GONE);

        long code = result.getCode();
        // With no callback only a toast is shown, but the finish rules below still apply.
        if (loginListener == null) {
            Toast.makeText(this, ResUtils.getStringId("m4399_login_error_no_login_listener"), Toast.LENGTH_SHORT).show();
        } else if (code == CODE_SUCCESS) {
            loginListener.onResult(new Result<>(result.getCode(), true, "success", accessCode));
        } else {
            loginListener.onResult(new Result<>(result.getCode(), false, result.getMessage(), ""));
        }

        if (code == CODE_SUCCESS) {
            finish();
        } else if (code == 80201 || code == CODE_BACK || (uiConfig.isButtonsEmpty() && !isOtherLoginVisible())) {
            finish();
        }
    }

    private void openHtmlPage(PrivacyConfig.UrlPrivacy info) {
        HtmlFragment.builder()
                .setUrl(info.getUrl())
                .setTitle(info.getTitle())
                .start(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            phoneNo = intent.getStringExtra(KEY_DESENSITISED_PHONE_NO);
            accessCode = intent.getStringExtra(KEY_DESENSITISED_ACCESS_CODE);
        }

        if (TextUtils.isEmpty(phoneNo)) {
            phoneNo = getString(ResUtils.getStringId("ct_account_label_desensitise_phone_no_default"));
        }

        // Expects the active implementation to be a CuLogin; everything else reads uiConfig, so
        // this must run first.
        CuLogin cl = (CuLogin) OneKeyLoginManager.getInstance().getLoginImpl();
        operator = cl.getConfig();
        uiConfig = cl.getAnimConfig();
        loginListener = cl.getLoginCallback();
    }

    private void setupPrivacyText() {
        TextView privacyView = findViewById(ResUtils.getIdId("ct_auth_privacy_text"));
        LinkTextBuilder linkText = new LinkTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                return CuLoginActivity.this;
            }

            @Override
            protected void onLinkClick(Activity activity, PrivacyConfig.UrlPrivacy info) {
                openHtmlPage(info);
            }
        };
        privacyView.setText(linkText.buildSpannable(uiConfig));
        privacyView.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight keeps tapped links from flashing a colour.
        privacyView.setHighlightColor(getResources().getColor(android.R.color.transparent));
    }

    private void setupBrandLogo() {
        int logo;
        Carrier carrier;
        Resources res = getResources();
        // Types 0, 1 and 2 each pick a carrier and logo; any other value uses Carrier.Other with
        // the same logo as type 1.
        switch (operator.getOperatorType()) {
            case 0:
                carrier = Carrier.Mobile;
                logo = ResUtils.getDrawableId("mobile_account_brand_logo");
                break;
            case 1:
                carrier = Carrier.Unicom;
                logo = ResUtils.getDrawableId("unicom_account_brand_logo");
                break;
            case 2:
                carrier = Carrier.Telecom;
                logo = ResUtils.getDrawableId("ct_account_brand_logo");
                break;
            default:
                carrier = Carrier.Other;
                logo = ResUtils.getDrawableId("unicom_account_brand_logo");
                break;
        }

        // The carrier's title is formatted into the service-provider label shown beside the logo.
        String merchant = getString(ResUtils.getStringId("unicom_label_service_provider_formatter"),
                getString(carrier.getTitleRes()));
        Drawable logoDrawable = res.getDrawable(logo);
        ((TextView) findViewById(ResUtils.getIdId("ct_account_brand_view")))
                .setCompoundDrawablesWithIntrinsicBounds(logoDrawable, null, null, null);
        ((TextView) findViewById(ResUtils.getIdId("ct_account_brand_view"))).setText(merchant);
    }

    private void setupViews() {
        bindClick(ResUtils.getIdId("ct_account_nav_return"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bindClick(ResUtils.getIdId("ct_account_other_login_way"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginResult(new Result<Void>(80201, false, ResUtils.getStringId("unicom_message_80201")));
            }
        });

        ImageView appLogo = findViewById(ResUtils.getIdId("ct_account_app_logo"));
        // Logo order: the configured theme resource if non-zero, else whatever the layout set,
        // else the detected carrier's default logo.
        if (uiConfig.getThemeRes() != 0) {
            appLogo.setImageResource(uiConfig.getThemeRes());
        } else if (appLogo.getDrawable() == null) {
            appLogo.setImageResource(Carrier.detectCarrier().getDefaultLogo());
        }

        TextView insensitivePhone = (TextView) findViewById(ResUtils.getIdId("ct_account_insensitive_phone"));
        insensitivePhone.setText(phoneNo);
        setupBrandLogo();
        bindClick(ResUtils.getIdId("ct_account_login_btn"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final CheckBox checkBox = findViewById(ResUtils.getIdId("ct_auth_privacy_checkbox"));
                // An unticked box opens PrivacyDialog; confirming logs in and then ticks the box,
                // and its links open the same page as the inline privacy text.
                if (checkBox.isChecked()) {
                    tryLogin();
                } else {
                    new PrivacyDialog(CuLoginActivity.this, uiConfig) {

                        @Override
                        public void onConfirm() {
                            tryLogin();
                            checkBox.setChecked(true);
                        }

                        @Override
                        public void onPrivacyLinkClick(Activity activity, PrivacyConfig.UrlPrivacy info) {
                            openHtmlPage(info);
                        }
                    }.show();
                }
            }
        });

        setupPrivacyText();
        // Extra buttons from the config are bound across the whole window's view tree.
        ExtendViewBinder.bindClickItems((ViewGroup) getWindow().getDecorView(), uiConfig.getButtons());
        ((CheckBox) findViewById(ResUtils.getIdId("ct_auth_privacy_checkbox")))
                .setChecked(uiConfig.isCheckedByDefault());
        // The checkbox default is applied after the click handlers, and the login state's labels
        // are applied last.
        OneKeyLoginManager.getInstance().getLoginState().applyLabels(this);
    }

    private void showLoadingState() {
        findViewById(ResUtils.getIdId("ct_account_login_btn")).setEnabled(false);
        findViewById(ResUtils.getIdId("ct_account_login_text")).setVisibility(View.GONE);
        ImageView loadingView = findViewById(ResUtils.getIdId("ct_account_login_loading"));
        loadingView.setVisibility(View.VISIBLE);
        loadingView.startAnimation(AnimationUtils.loadAnimation(this, ResUtils.getAnimId("ct_account_rotate_anim_iv")));
    }

    private boolean isOtherLoginVisible() {
        View v = findViewById(ResUtils.getIdId("ct_account_other_login_way"));
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    @Override
    public void finish() {
        super.finish();
        // Transitions come from uiConfig, so finish relies on initData having run.
        overridePendingTransition(uiConfig.getFinishEnterAnim(), uiConfig.getFinishExitAnim());
    }

    @Override
    public void onBackPressed() {
        // The superclass handles back first; the callback then gets CODE_BACK, a code
        // onLoginResult always finishes on.
        super.onBackPressed();
        onLoginResult(new Result<Void>(CODE_BACK, false, ResUtils.getStringId("unicom_message_80200")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initData comes before setContentView because the layout id comes from uiConfig, and
        // setupViews needs the views that call creates.
        initData();
        setContentView(uiConfig.getAuthActivityRes());

        setupViews();
    }
}
