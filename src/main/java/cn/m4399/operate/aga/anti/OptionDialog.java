/*
 * Builds a modal anti-addiction dialog from a PopupConfig. onCreate fills the close icon, the
 * switch-account row, five aligned text blocks and the commit button from the config. It then
 * applies the config's dim amount and asks the float button to show for the ANTI reason. The close
 * and account listeners must be given through the chained setters before the dialog is created,
 * because onCreate copies them onto the views once. Links tapped in any text block come back
 * through onResult and go to LinkRouter. Every touch the dialog receives is also passed to the
 * float button.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PopupConfig;
import cn.m4399.operate.aga.auth.ForeignFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * The type-4 anti-addiction popup (a PopupConfig): title, content, tips and the error tip, a main
 * button that opens the page of buttons.url (else the authorisation link) in the foreign real-name
 * page, the legal note, and the close icon and switch-account row wired by the caller.
 */
class OptionDialog extends CloseReceiverDialog implements ResultCallback<String> {
    private final PopupConfig config;
    private View.OnClickListener closeClickListener;
    private View.OnClickListener accountClickListener;

    /**
     * The width dimension is picked by the SDK config's orientation: portrait or landscape.
     */
    OptionDialog(Activity owner, PopupConfig config) {
        super(owner, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_aga_option_dialog"))
                .setWidth(ResUtils.getDimenId(OperateCenter.getInstance().getConfig().isPortrait()
                        ? "m4399_ope_aga_guest_auth_w_port"
                        : "m4399_ope_aga_guest_auth_w_land")));
        this.config = config;
        // A tap outside the dialog does not dismiss it.
        setCanceledOnTouchOutside(false);
    }

    /**
     * The listener is only stored here; onCreate attaches it, so a listener set after creation
     * never reaches the close view.
     */
    OptionDialog setCloseClickListener(View.OnClickListener l) {
        closeClickListener = l;
        return this;
    }

    OptionDialog setAccountClickListener(View.OnClickListener l) {
        accountClickListener = l;
        return this;
    }

    @Override
    public void onResult(Result<String> result) {
        // The data is the link from a label tap in any of the bound AlignTextViews, which all
        // register this dialog through bind.
        LinkRouter.jumpTo(getOwnerActivity(), this, result.getData());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View close = findViewById(ResUtils.getIdId("m4399_ope_id_iv_close"));
        // The close icon exists only when the config gives the close button a non-empty func.
        close.setVisibility(TextUtils.isEmpty(config.closeButton.func) ? View.GONE : View.VISIBLE);
        close.setOnClickListener(closeClickListener);
        View account = findViewById(ResUtils.getIdId("m4399_ope_id_ll_account"));
        // INVISIBLE rather than GONE keeps the row's space when it is hidden, so the layout does
        // not shift.
        account.setVisibility(config.switchAccountButton.show ? View.VISIBLE : View.INVISIBLE);
        account.setOnClickListener(accountClickListener);
        ((TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_account"))).setText(config.switchAccountButton.name);

        // Each block gets its text, a color resource name, a spacing value and a text size, in
        // that order.
        bind("m4399_ope_id_atv_title", config.title, "m4399_ope_color_333333", 3f, 15);
        bind("m4399_ope_id_atv_content", config.content, "m4399_ope_color_333333", 3f, 14);
        bind("m4399_ope_id_atv_warn_tip", config.errTips, "m4399_ope_color_ff5b45", 2f, 12);
        bind("m4399_ope_id_atv_tip", config.tips, "m4399_ope_color_bbbbbb", 2f, 13);
        bind("m4399_ope_id_atv_destroy", config.lawContent.content, "m4399_ope_color_bbbbbb", 2f, 11);

        TextView commit = findViewById(ResUtils.getIdId("m4399_ope_id_tv_commit"));
        commit.setText(config.buttons.name);
        // An empty button name hides the commit button, so the click handler below cannot run.
        commit.setVisibility(TextUtils.isEmpty(config.buttons.name) ? View.GONE : View.VISIBLE);
        commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SdkProvider provider = SdkProvider.getInstance();
                UserModel user = provider.getUser();
                // A non-empty buttons.url wins. Otherwise autLink.url is a format template filled
                // in order with the user's uid, access token and the server config url, so it
                // needs three matching placeholders.
                String url = !TextUtils.isEmpty(config.buttons.url) ? config.buttons.url
                        : String.format(config.autLink.url, user.uid, user.accessToken, provider.getServerInfo().config.url);
                // The chosen page opens full-screen in OperateActivity, hosted by ForeignFragment
                // with navigation mode 1.
                HtmlFullScreenFragment54.launcher()
                        .setFragmentClass(ForeignFragment.class)
                        .setNavigation(1)
                        .setUrl(url)
                        .startFullscreen(getOwnerActivity(), OperateActivity.class);
            }
        });

        // The window exists only after super.onCreate, so the dim amount from config.transparency
        // is applied here.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = config.transparency;
        getWindow().setAttributes(lp);
        SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ANTI);
    }

    /**
     * Resolves the view id and color by resource name through ResUtils, binds the text, and makes
     * this dialog the label-click callback that feeds onResult.
     */
    private void bind(String id, String text, String color, float spacing, int size) {
        AlignTextView view = findViewById(ResUtils.getIdId(id));
        view.bind(text, ResUtils.getColorId(color), spacing, size);
        view.setOnALabelClick(this);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Every touch goes to the float button first; the return value is still the dialog's own
        // handling.
        SdkProvider.getInstance().getFloatButton().dispatchTouch(event);
        return super.onTouchEvent(event);
    }
}
