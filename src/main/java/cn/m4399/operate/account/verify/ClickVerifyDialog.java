/*
 * Shows the click-point captcha in a dialog and connects ClickVerifyLayout with ClickPresenter.
 * initBody loads the first captcha. Selected points go to the presenter, and its callbacks update
 * the layout. A rejected answer shows the failed state, and retryTask, posted on a Handler, then
 * resets the layout and loads a new captcha after a short delay. A success hands the VerifyResult
 * to the callback and dismisses the dialog.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.List;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

class ClickVerifyDialog extends BaseVerifyDialog implements ClickVerifyLayout.ClickVerifyListener,
        ClickPresenter.ClickViewCallback {
    private final String token;
    /**
     * Created on the thread that builds the dialog, so retryTask runs on that thread's looper.
     */
    private final Handler handler = new Handler();

    private ClickVerifyLayout layout;
    private ClickPresenter presenter;
    private boolean needRefresh = false;

    private final Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            layout.resetCaptcha();
            presenter.loadCaptcha(token);
        }
    };

    public ClickVerifyDialog(@NonNull Activity activity, String token,
                             ResultCallback<VerifyResult> callback) {
        super(activity, new BaseDialog.Params().setLayout(ResUtils.getLayoutId("m4399_ope_verify_click_fragment")), callback);
        this.token = token;
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        layout.startLoading();
        presenter.submit(points);
    }

    @Override
    public void onSubmitError(String message) {
        // Any non-empty message other than the localized network-error text counts as a wrong
        // answer. An empty message or a network error is only toasted, and the loading state is
        // cleared.
        if (!TextUtils.isEmpty(message)
                && !message.equals(ResUtils.getString2(ResUtils.getStringId("m4399_ope_verify_network_err_text")))) {
            layout.showFailed();
            // Removing the pending task first keeps at most one retry queued, so two quick
            // failures still cause a single reload 800 ms later.
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, 800);
        } else {
            UiHelper.showToastText(message);
            layout.stopLoading();
        }
    }

    @Override
    public void onCaptchaLoaded(Bitmap image, String tipText) {
        layout.stopLoading();
        layout.showCaptcha(image, tipText);
        if (needRefresh) {
            needRefresh = false;
            layout.startCountdown();
        }
    }

    @Override
    protected void initBody() {
        super.initBody();

        layout = findViewById(ResUtils.getIdId("m4399_click_captcha_layout"));
        layout.setListener(this);

        presenter = new ClickPresenter(this);
        layout.startLoading();
        layout.resetCaptcha();
        presenter.loadCaptcha(token);
    }

    @Override
    public void onRefresh(boolean next) {
        layout.startLoading();
        layout.resetCaptcha();
        presenter.loadCaptcha(token);
        // Every refresh here arms the countdown, which onCaptchaLoaded starts once the new image
        // arrives.
        needRefresh = true;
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
        // 加载验证码失败时，取消重试的任务
        layout.cancelCountdown();
        UiHelper.showToastText(errorMessage);
    }
}
