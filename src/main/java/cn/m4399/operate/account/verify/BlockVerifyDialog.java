/*
 * Runs the slider jigsaw captcha in a dialog. initBody finds the BlockVerifyLayout, registers
 * itself as its listener and asks a JigsawPresenter to load a captcha from the URL held in token.
 * A slider drop arrives through onVerify, which passes the x offset to the presenter, and the
 * presenter answers through the JigsawViewCallback methods. A success hands the VerifyResult to
 * the callback and dismisses the dialog, while load and submit errors keep it open. The
 * needRefresh flag carries a refresh request across the reload, so the countdown starts only once
 * the new blocks are shown.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

class BlockVerifyDialog extends BaseVerifyDialog implements BlockVerifyLayout.VerifyListener, JigsawPresenter.JigsawViewCallback {
    private final String token;

    private BlockVerifyLayout layout;
    private JigsawPresenter presenter;
    private boolean needRefresh = false;

    public BlockVerifyDialog(@NonNull Activity activity, String token,
                             ResultCallback<VerifyResult> callback) {
        super(activity, new BaseDialog.Params().setLayout(ResUtils.getLayoutId("m4399_ope_verify_block_fragment")), callback);
        this.token = token;
    }

    @Override
    public void onVerify(int x) {
        // Loading starts before the check and is cleared only in onVerifySuccess or
        // onSubmitError's network-error branch.
        layout.startLoading();
        presenter.checkPosition(x);
    }

    @Override
    public void onSubmitError(String message) {
        // The message is compared with the localized network-error text. Any other message resets
        // the slider with true. A network error is toasted, loading stops and the slider resets
        // with false.
        if (!message.equals(ResUtils.getString2(ResUtils.getStringId("m4399_ope_verify_network_err_text")))) {
            layout.resetSlider(true);
        } else {
            UiHelper.showToastText(message);
            layout.stopLoading();
            layout.resetSlider(false);
        }
    }

    @Override
    protected void initBody() {
        super.initBody();

        layout = findViewById(ResUtils.getIdId("m4399_block_captcha_layout"));
        layout.setListener(this);

        presenter = new JigsawPresenter(this);
        layout.startLoading();
        layout.showLoading();
        presenter.loadCaptcha(token);
    }

    @Override
    public void onRefresh(boolean next) {
        layout.startLoading();
        layout.showLoading();
        presenter.loadCaptcha(token);
        // Only a refresh with next set arms the countdown. It is started in onCaptchaLoaded, after
        // the new blocks are drawn, rather than here.
        if (next) {
            needRefresh = true;
        }
    }

    @Override
    public void onCaptchaLoaded(CaptchaData data) {
        layout.stopLoading();
        layout.showBlocks(data);
        if (needRefresh) {
            needRefresh = false;
            layout.startCountdown();
        }
    }

    @Override
    public void onVerifySuccess(VerifyResult result) {
        layout.showSuccess();
        layout.stopLoading();
        UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_verify_success"));
        callback.onResult(new Result<>(Result.SUCCESS, result));
        dismiss();
    }

    @Override
    public void onLoadError(String errorMessage) {
        layout.stopLoading();
        layout.cancelCountdown();
        UiHelper.showToastText(errorMessage);
    }
}
