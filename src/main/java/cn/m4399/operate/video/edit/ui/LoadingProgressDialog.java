/*
 * Holds a progress bar inside an ActionDialog and passes range and progress on to it. initViews
 * finds the bar after the base class has built the views, then calls the initView hook, so a
 * subclass can set the range there with the bar already in place.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Activity;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * A dialog with a title and a determinate progress bar (id m4399_ope_id_progress_bar in the given
 * layout). Subclasses set the range in initView.
 */
public class LoadingProgressDialog extends ActionDialog {
    private ProgressBar progressBar;
    private int max = 100;

    public LoadingProgressDialog(@NonNull Activity activity, Params params) {
        super(activity, params);
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {
        super.initViews();
        progressBar = findViewById(ResUtils.getIdId("m4399_ope_id_progress_bar"));
        initView();
    }

    protected void initView() {
    }

    @Override
    protected void initBody() {
    }

    public void setMax(int max) {
        this.max = max;
        // Before initViews the bar is null: setMax only records the value for getMax, and
        // setProgress has no effect.
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
