/*
 * Shows a progress dialog for a PopupResponse and, when config.last is non-zero, runs an
 * ActiveTimer that reports success to the caller's callback once elapsed time reaches that
 * threshold. Building the body dims the window by the configured amount and shows the floating
 * button, which also receives the dialog's touches. Dismissing waits 800 ms, then stops the timer
 * and closes the dialog.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.PopupResponse;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.ActiveTimer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.component.progress.ProgressAnimator;

class ProgressDialog extends cn.m4399.operate.support.app.ProgressDialog {

    private final PopupResponse config;
    private ActiveTimer provider;
    private ActiveTimer.AbsoluteConditionTask progressCallback;
    private ImageView progressView;

    ProgressDialog(Activity host, PopupResponse config, final ResultCallback<Void> callback) {
        super(host, config.content);

        this.config = config;
        startProgress(callback);
    }

    private void setDimAmount(float transparency) {
        Window dialogWindow = this.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = transparency;
        dialogWindow.setAttributes(lp);
    }

    /**
     * Starts at most once, and not at all when config.last is 0; in that case this dialog never
     * calls the callback.
     */
    private void startProgress(final ResultCallback<Void> callback) {
        if (provider != null || config.last == 0) return;

        provider = new ActiveTimer(1L);
        progressCallback = new ActiveTimer.AbsoluteConditionTask(config.last) {
            @Override
            public void onTick(boolean isWorking, long cur, long elapsed, long total) {
                // The timer is released before reporting, so later ticks no longer reach this
                // task.
                if (elapsed >= threshold) {
                    releaseProvider();
                    callback.onResult(Result.SUCCESS);
                }
            }
        };
        provider.addTickListener(progressCallback);
        provider.startNow();
    }

    /**
     * Both references are nulled after cancelling, so a second call does nothing.
     */
    private void releaseProvider() {
        if (null != provider && null != progressCallback) {
            provider.cancelTimer();
            provider.removeTickListener(progressCallback);
            provider = null;
            progressCallback = null;
        }
    }

    /**
     * The no-argument Handler posts to the calling thread's looper, and the timer keeps running
     * until the delayed dismissal executes.
     */
    @Override
    public void dismiss() {
        // Delay 0.8s before dismissing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseProvider();
                ProgressDialog.super.dismiss();
            }
        }, 800L);
    }

    /**
     * Touches on the dialog go to the floating button first, then get the dialog's usual handling.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        SdkProvider.getInstance().getFloatButton().dispatchTouch(event);
        return super.onTouchEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapply the progress color whenever the focus changes.
        ProgressAnimator.applyColor(progressView,
                ResUtils.getColor2(ResUtils.getColorId("m4399_color_progress")),
                0);
    }

    /**
     * Keeps the progress image so focus changes can recolour it, and applies config.transparency
     * as the window's dim amount.
     */
    @Override
    protected void initBody() {
        progressView = findViewById(ResUtils.getIdId("m4399_id_iv_cpb"));

        setDimAmount(config.transparency);

        // Add SDK icon bubble
        SdkProvider.getInstance().getFloatButton().showFab(FabController.FabReason.ANTI);
    }
}
