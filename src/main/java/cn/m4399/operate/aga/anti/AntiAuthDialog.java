/*
 * Shows an identity-verification dialog built from a LoginConfig and submits the name and ID
 * number the player types. onCreate looks up the views and records whether a close callback was
 * set. bindContent then fills and shows or hides each part, and bindListeners wires the clicks and
 * input checks. Clicks on the commit button and the two link views reach onClick, while link
 * labels inside the text views come back through onResult to LinkRouter. setCloseCallback and the
 * other setters must be called before show(), because onCreate reads what they stored. A
 * successful verification reports to the close callback; a failure writes its message into the
 * warning line.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.LoginConfig;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.ConstraintEditText;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.SimpleTextWatcher;

/**
 * Serves as its own click listener and as the callback for link labels, so every link tapped in
 * the body is routed through the same onResult.
 */
class AntiAuthDialog extends CloseReceiverDialog implements View.OnClickListener, ResultCallback<String> {
    private final LoginConfig authInfo;

    private ResultCallback<Void> closeCallback;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener accountClickListener;

    /**
     * Set once in onCreate from whether closeCallback is non-null. It picks the pay variant of the
     * account button and guards the close-callback call after verification.
     */
    private boolean hasCallback;

    private AlignTextView warnText;
    private ImageView warnIcon;
    private EditText nameInput, identifyInput;
    private TextView commitButton;

    AntiAuthDialog(Activity owner, LoginConfig info) {
        // The width resource depends on the SDK's orientation setting, so portrait and landscape
        // get different dialog widths from the same layout.
        super(
                owner,
                new BaseDialog.Params()
                        .setLayout(ResUtils.getLayoutId("m4399_ope_auth_dialog"))
                        .setWidth(ResUtils.getDimenId(OperateCenter.getInstance().getConfig().isPortrait()
                                ? "m4399_ope_aga_guest_auth_w_port"
                                : "m4399_ope_aga_guest_auth_w_land"))
        );
        setOwnerActivity(owner);

        authInfo = info;
    }

    /**
     * Changes how strongly the activity behind the dialog is darkened. It copies the window
     * attributes, edits the dim amount, and writes them back so the change takes effect.
     */
    private void setDimAmount(float amount) {
        Window window = getWindow();
        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.dimAmount = amount;
        window.setAttributes(windowParams);
    }

    private void bindContent(ImageView closeIcon, LinearLayout accountView, TextView accountText, AlignTextView titleText,
                             AlignTextView warnText, TextView nameText, TextView identifyText, AlignTextView tipsText,
                             AlignTextView foreignText, AlignTextView linkText, AlignTextView destroyText) {
        // The close icon appears only when the config names a close-button function. An empty func
        // hides it, and the dialog can then only be left through the account button or a
        // successful verification.
        closeIcon.setVisibility(TextUtils.isEmpty(authInfo.closeButton.func) ? View.GONE : View.VISIBLE);
        // A dialog opened with a close callback shows the pay switch-account button; otherwise it
        // shows the normal one. An invisible button still keeps its space, because INVISIBLE is
        // used instead of GONE.
        LoginConfig.SwitchButton b = hasCallback ? authInfo.paySwitchAccountButton : authInfo.switchAccountButton;
        accountView.setVisibility(b.visible ? View.VISIBLE : View.INVISIBLE);
        accountText.setText(b.name);
        titleText.bind(authInfo.title, ResUtils.getColorId("m4399_ope_color_333333"), 3f, 15);
        // warnIcon is stored in a field here because the verification callback in onClick reads it
        // later. That callback therefore relies on bindContent having run in onCreate.
        warnIcon = findViewById(ResUtils.getIdId("m4399_ope_id_iv_warn_tip"));
        warnText.bind(authInfo.errTips, ResUtils.getColorId("m4399_ope_color_ff5b45"), 2f, 12);
        warnIcon.setVisibility(authInfo.errTipsIcon == 1 ? View.VISIBLE : View.GONE);
        // The warning row is visible when either the icon or the text is visible. The text's
        // visibility is read after bind, so the row follows whatever state bind left the text in.
        findViewById(ResUtils.getIdId("m4399_ope_id_ll_warn_tip")).setVisibility(warnIcon.getVisibility() == View.VISIBLE ||
                warnText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        setTextOrHide(nameText, authInfo.labelName);
        setTextOrHide(identifyText, authInfo.labelIdcard);
        // Each input takes the visibility of its label, so an empty label text hides both the
        // label and its field.
        nameInput.setVisibility(nameText.getVisibility());
        identifyInput.setVisibility(identifyText.getVisibility());
        nameInput.setHint(authInfo.namePlaceholder);
        identifyInput.setHint(authInfo.idcardPlaceholder);
        ((ConstraintEditText) nameInput).setConstraintLength(authInfo.nameInputLimit);
        ((ConstraintEditText) identifyInput).setConstraintLength(authInfo.idcardInputLimit);
        tipsText.bind(authInfo.tips, ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 13);
        foreignText.bind(authInfo.autLink.name, ResUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        linkText.bind(authInfo.link.name, ResUtils.getColorId("m4399_ope_color_primary"), 2f, 13);
        // The divider shows only when both links are visible, while the row holding them shows if
        // at least one is. With a single link the row stays but the divider disappears.
        findViewById(ResUtils.getIdId("m4399_ope_id_view_line"))
                .setVisibility(foreignText.getVisibility() == View.VISIBLE &&
                        linkText.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        findViewById(ResUtils.getIdId("m4399_ope_id_ll_link"))
                .setVisibility(foreignText.getVisibility() == View.VISIBLE || linkText.getVisibility() == View.VISIBLE
                        ? View.VISIBLE : View.GONE);
        setTextOrHide(commitButton, authInfo.buttons.name);
        destroyText.bind(authInfo.lawContent.content, ResUtils.getColorId("m4399_ope_color_bbbbbb"), 2f, 11);
    }

    private void bindListeners(ImageView closeIcon, LinearLayout accountView, AlignTextView titleText,
                               AlignTextView warnText, AlignTextView tipsText, AlignTextView linkText,
                               AlignTextView foreignText, AlignTextView destroyText) {
        closeIcon.setOnClickListener(closeClickListener);
        accountView.setOnClickListener(accountClickListener);

        SimpleTextWatcher changedTextWatcher = new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                // The commit button is enabled only while both fields are non-empty. Clearing
                // either field disables it again.
                commitButton.setEnabled(!TextUtils.isEmpty(nameInput.getText())
                        && !TextUtils.isEmpty(identifyInput.getText()));
            }
        };
        nameInput.addTextChangedListener(changedTextWatcher);
        identifyInput.addTextChangedListener(changedTextWatcher);

        linkText.setOnClickListener(this);
        commitButton.setOnClickListener(this);
        foreignText.setOnClickListener(this);

        // Every text view that can hold link labels reports taps to this dialog's onResult.
        titleText.setOnALabelClick(this);
        warnText.setOnALabelClick(this);
        tipsText.setOnALabelClick(this);
        linkText.setOnALabelClick(this);
        foreignText.setOnALabelClick(this);
        destroyText.setOnALabelClick(this);
    }

    /**
     * Hides the view when text is null or empty, and otherwise shows it with the text. This way
     * missing config fields collapse their views instead of leaving blank space.
     */
    private void setTextOrHide(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    void setCloseCallback(ResultCallback<Void> callback) {
        closeCallback = callback;
    }

    AntiAuthDialog setAccountClickListener(View.OnClickListener clickListener) {
        accountClickListener = clickListener;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        // The label's link data is passed to LinkRouter together with this dialog as context.
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResUtils.getIdId("m4399_ope_id_tv_commit")) {
            // Sends the typed name and ID number as plain strings. This dialog is also passed as
            // the link callback, so links in the response use the same routing.
            FabLifecycle.verifyIdentity(getOwnerActivity(),
                    nameInput.getText().toString(),
                    identifyInput.getText().toString(),
                    this,
                    null,
                    new ResultCallback<FabLifecycle.VerifyResult>() {
                        @Override
                        public void onResult(Result<FabLifecycle.VerifyResult> result) {
                            if (result.isSuccess()) {
                                // A successful verification calls the close callback only if one
                                // was set at creation. The toast shows the server message either
                                // way.
                                if (hasCallback) {
                                    closeCallback.onResult(Result.SUCCESS);
                                }
                                UiHelper.showToastText(result.getMessage());
                            } else if (!TextUtils.isEmpty(result.getMessage())) {
                                // A failure with a message replaces the warning text in the error
                                // colour and recomputes the row's visibility. A failure without a
                                // message leaves the dialog unchanged.
                                warnText.bindAndRefresh(result.getMessage(), ResUtils.getColorId("m4399_ope_color_ff5b45"),
                                        2f, 12);
                                findViewById(ResUtils.getIdId("m4399_ope_id_ll_warn_tip")).setVisibility(
                                        warnIcon.getVisibility() == View.VISIBLE || warnText.getVisibility() == View.VISIBLE
                                                ? View.VISIBLE : View.GONE);
                            }
                        }
                    });
        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_foreign")) {
            SdkProvider provider = SdkProvider.getInstance();
            UserModel user = provider.getUser();
            // Opens a full-screen page whose address is made from the autLink template. Its format
            // placeholders are filled in order with the user id, the access token and the server
            // config URL.
            HtmlFullScreenFragment54.launcher()
                    .setFragmentClass(ForeignFragment.class)
                    .setNavigation(1)
                    .setUrl(String.format(authInfo.autLink.url, user.uid, user.accessToken, provider.getServerInfo().config.url))
                    .startFullscreen(getOwnerActivity(), OperateActivity.class);
        } else if (v.getId() == ResUtils.getIdId("m4399_ope_id_atv_link")) {
            ForumInfo info = authInfo.link;
            // The device id, uid and access token are appended only when the link points at the
            // feedback path. They are joined with '&', so that URL should already carry a query
            // string. Any other URL, including null, is passed through unchanged.
            String url = info.url != null
                    && info.url.contains("my.operate-site.example/feedback/")
                    ? info.url + "&udid=" + SdkProvider.getInstance().getDeviceInfo() +
                    "&uid=" + SdkProvider.getInstance().getUser().uid +
                    "&accessToken=" + SdkProvider.getInstance().getUser().accessToken
                    : info.url;
            HtmlFullScreenFragment54.launcher()
                    .setFragmentClass(UCFragment.class)
                    .setNavigation(1)
                    .setUrl(url).startFullscreen(getOwnerActivity(), OperateActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touching outside the dialog does not close it.
        setCanceledOnTouchOutside(false);

        // Captured here rather than in the constructor, so a close callback set after construction
        // but before show() still counts.
        hasCallback = null != closeCallback;

        ImageView closeIcon = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        LinearLayout accountBtn = findViewById(ResUtils.getIdId("m4399_ope_id_ll_account"));
        TextView accountTxt = findViewById(ResUtils.getIdId("m4399_ope_id_tv_account"));
        AlignTextView titleText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_title"));
        warnText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_warn_tip"));
        TextView nameLabel = findViewById(ResUtils.getIdId("m4399_ope_id_tv_name"));
        TextView idLabel = findViewById(ResUtils.getIdId("m4399_ope_id_tv_identify"));
        AlignTextView tipText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_tip"));
        AlignTextView foreignLink = findViewById(ResUtils.getIdId("m4399_ope_id_atv_foreign"));
        AlignTextView defaultLink = findViewById(ResUtils.getIdId("m4399_ope_id_atv_link"));
        commitButton = findViewById(ResUtils.getIdId("m4399_ope_id_tv_commit"));
        nameInput = findViewById(ResUtils.getIdId("m4399_ope_id_edt_name"));
        identifyInput = findViewById(ResUtils.getIdId("m4399_ope_id_edt_identify"));
        AlignTextView destroyText = findViewById(ResUtils.getIdId("m4399_ope_id_atv_destroy"));

        bindContent(closeIcon, accountBtn, accountTxt, titleText, warnText, nameLabel, idLabel, tipText,
                foreignLink, defaultLink, destroyText);
        bindListeners(closeIcon, accountBtn, titleText, warnText, tipText, defaultLink, foreignLink, destroyText);

        // The dim amount comes from the config's transparency value.
        setDimAmount(authInfo.transparency);

        // Shows the floating button for the ANTI reason while this dialog is up.
        SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ANTI);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch event the dialog receives goes to the floating button first, then to normal
        // dialog handling. This lets the button react to touches that land on the dialog.
        SdkProvider.getInstance().getFloatButton().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    /**
     * Returns the dialog so the setter calls can be chained.
     */
    AntiAuthDialog setCloseClickListener(View.OnClickListener l) {
        closeClickListener = l;
        return this;
    }
}
