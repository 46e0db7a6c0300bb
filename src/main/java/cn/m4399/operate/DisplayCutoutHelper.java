/*
 * Detects a display cutout by showing an invisible full-width dialog laid out into short-edge
 * cutout areas, then reading its root window insets once the decor view has been laid out. The
 * outcome is kept in the static hasCutout flag, and when asked, the cutout's bounding rectangles
 * go to a callback. A one-second main-thread fallback dismisses the probe dialog if the posted
 * check has not run. The remaining methods apply the same cutout mode to given attributes or pass
 * a dialog or activity to the support-package helper.
 */
package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * Window cutout modes and DisplayCutout exist from API level 28.
 */
@TargetApi(28)
class DisplayCutoutHelper {
    /**
     * Written only by the posted check in detectCutout; stays false until then and whenever the
     * insets are null.
     */
    static boolean hasCutout;

    private BaseDialog createTransparentDialog(Activity activity) {
        BaseDialog dlg = new BaseDialog(activity, new BaseDialog.Params()
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Fullscreen"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_support_dialog_confirm_message"))) {
            // Empty overrides keep the probe dialog from setting up any views or body content.
            @Override
            protected void initViews() {
            }

            @Override
            protected void initBody() {
            }
        };
        WindowManager.LayoutParams params = dlg.getWindow().getAttributes();
        params.alpha = 0; // Make transparent so it is not seen.
        // Set before show() so the window is laid out with the cutout mode in place when the
        // insets are read.
        params.layoutInDisplayCutoutMode = getCutoutMode();
        dlg.getWindow().setAttributes(params);
        dlg.show();
        return dlg;
    }

    private void collectCutoutRects(DisplayCutout cutout, ResultCallback<List<Rect>> callback) {
        List<Rect> result = new ArrayList<>();
        // A non-null cutout reports SUCCESS with its bounding rectangles; null reports FAILURE
        // with an empty list.
        if (cutout != null) {
            result = cutout.getBoundingRects();
            callback.onResult(new Result<>(Result.SUCCESS, result));
        } else {
            callback.onResult(new Result<>(Result.FAILURE, result));
        }
    }

    void detectCutout(final Activity activity, final ResultCallback<List<Rect>> callback,
                      final boolean collect) {
        final BaseDialog dialog = createTransparentDialog(activity);
        Window window = dialog.getWindow();

        // Returns after the dialog was shown, without calling the callback.
        if (window == null) return;

        final View decorView = window.getDecorView();
        final AtomicBoolean result = new AtomicBoolean(false);
        // Posting to the decor view defers the read until the view is attached, when
        // getRootWindowInsets can return insets.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                // With null insets, hasCutout keeps its old value and the callback is not called
                // even when collect is true.
                if (insets != null) {
                    hasCutout = insets.getDisplayCutout() != null;
                    if (collect) {
                        collectCutoutRects(insets.getDisplayCutout(), callback);
                    }
                }
                dialog.dismiss();
                // Tells the fallback below that the dialog was already dismissed.
                result.set(true);
            }
        });

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismiss anyway if the posted check has not run yet.
                if (!result.get()) {
                    dialog.dismiss();
                }
            }
        }, 1000);
    }

    void adjustDialog(Dialog dlg) {
        cn.m4399.operate.support.app.DisplayCutoutHelper.applyForDialog(dlg);
    }

    void applyCutoutMode(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = getCutoutMode();
    }

    void adjustActivity(Activity activity) {
        cn.m4399.operate.support.app.DisplayCutoutHelper.applyForActivity(activity);
    }

    private int getCutoutMode() {
        // Short-edges mode lets the window extend into the cutout area on the screen's short
        // edges.
        return WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
