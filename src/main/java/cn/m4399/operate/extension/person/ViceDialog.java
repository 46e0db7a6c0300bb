/*
 * Shows a web page in a dialog with a transparent web view, two JavaScript bridges named
 * "opeNativeApi" and "immExtension", and an animated loading placeholder that stops once page
 * progress passes 99. The dismissable flag decides three things: whether a tap in the margin sends
 * the close broadcast, whether notch visibility is set, and whether natural orientation is ignored
 * on rotation. show registers a close receiver and a rotation-vector sensor listener, and dismiss
 * unregisters both. Each sensor event reads the display rotation, and the notch layout is redone
 * only when that rotation differs from the last one handled.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.component.ImmExtension;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A user center dialog hosting a web view.
 */
public class ViceDialog extends WebDialog implements SensorEventListener {
    /**
     * Passed unchanged to WindowLayoutHelper.adjustDialogForNotch, both in show and on each
     * handled rotation change.
     */
    private final boolean fullScreen;

    /**
     * True from the first two constructors and false from the entrance constructor; false turns on
     * margin-tap closing, notch visibility in show and handling of ROTATION_0 in onSensorChanged.
     */
    private final boolean dismissable;
    /**
     * Created in show only while null and cleared in dismiss, so repeated show calls register a
     * single receiver, and a show after dismiss registers a new one.
     */
    private BroadcastReceiver stateReceiver;
    /**
     * Starts at -1, which matches none of the Surface rotation constants 0 to 3, so the first
     * handled sensor event always redoes the layout.
     */
    private int lastRotation = -1;
    /**
     * Non-null exactly while this dialog is registered as a listener; show uses it as the guard
     * against registering twice.
     */
    private SensorManager sensorManager;
    /**
     * SensorManager.getDefaultSensor returns null when the device has no rotation vector sensor.
     */
    private Sensor rotationSensor;

    /**
     * Uses entrance value 2, the default vice theme and no window animation.
     */
    public ViceDialog(@NonNull Activity context, String url, boolean fullScreen) {
        super(context, url, 2,
                new BaseDialog.Params().setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                        .setAnimation(0));
        setOwnerActivity(context);
        this.fullScreen = fullScreen;
        dismissable = true;
    }

    /**
     * Applies the same layout, width, cancelable, theme and animation settings onto the caller's
     * params, with entrance value 0.
     */
    public ViceDialog(@NonNull Activity context, String url, BaseDialog.Params params, boolean fullScreen) {
        super(context, url, 0,
                params.setLayout(ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(ResUtils.getStyleId("m4399.Operate.ViceDialog.Theme"))
                        .setAnimation(0));
        setOwnerActivity(context);
        this.fullScreen = fullScreen;
        dismissable = true;
    }

    /**
     * @param context    依赖环境
     * @param url        对话框 URL
     * @param fullScreen 是否铺满全屏
     * @param entrance   进入方式
     * @param hideGms    是否使用半透明主题
     */
    public ViceDialog(@NonNull Activity context, String url, boolean fullScreen, int entrance,
            boolean hideGms) {
        // hideGms chooses the translucent pay theme when true and the plain pay theme otherwise,
        // and a dedicated window animation style is used.
        super(context, url, entrance,
                new BaseDialog.Params().setLayout(
                        ResUtils.getLayoutId("m4399_ope_uc_vice_dialog"))
                        .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setCancelable2(true)
                        .setTheme(hideGms ? ResUtils.getStyleId(
                                "m4399.Operate.Pay.ViceDialog.Translucent.Theme") :
                                ResUtils.getStyleId("m4399.Operate.Pay.ViceDialog.Theme"))
                        .setAnimation(
                                ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog")));
        setOwnerActivity(context);
        this.fullScreen = fullScreen;
        dismissable = false;
        WindowLayoutHelper.setNeedsRefresh(true);
    }

    @Override
    public void dismiss() {
        // The parent is dismissed first, then both registrations are released; nulling each field
        // makes a second dismiss skip them and lets a later show register again.
        super.dismiss();
        if (stateReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), stateReceiver);
            stateReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        Display display = getOwnerActivity().getWindowManager().getDefaultDisplay();
        final int rotation = display.getRotation();
        // For dismissable dialogs natural orientation is skipped without updating lastRotation, so
        // a turn from rotation 1 to 0 and back to 1 causes no relayout on the return.
        if (dismissable && rotation == Surface.ROTATION_0) {
            return;
        }

        // Events arrive at SENSOR_DELAY_NORMAL rate while rotation rarely changes, so the
        // comparison limits relayouts to real rotation changes.
        if (lastRotation != rotation) {
            lastRotation = rotation;
            WindowLayoutHelper.adjustDialogForNotch(this, dismissable, fullScreen, rotation);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // A touch outside the panel area sends the close broadcast.
        if (!dismissable && event.getAction() == MotionEvent.ACTION_UP) {
            // With the server config flag set, only taps above the "heightPadding" dimension close
            // the dialog; otherwise only taps to the right of "viceWidth" do. Both checks apply
            // only to ACTION_UP on a non-dismissable dialog.
            if (SdkProvider.getInstance().getFloatButton().getServerConfig()) {
                if (event.getY() < WindowLayoutHelper.getWindowDimension(getWindow(),
                        "heightPadding")) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                if (event.getX() > WindowLayoutHelper.getWindowDimension(getWindow(), "viceWidth")
                ) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }
        // The event always reaches the parent, whether or not a close broadcast was sent.
        return super.onTouchEvent(event);
    }

    @Override
    protected void initBody() {
        // Runs first so that webView exists before the bridges and the chrome client are attached
        // to it.
        super.initBody();

        webView.makeTransparent();

        webView.addJavascriptInterface(
                new UserCenterJsInterface(getOwnerActivity(), webView, this, ""),
                "opeNativeApi");
        webView.addJavascriptInterface(new ImmExtension(getOwnerActivity(), webView),
                "immExtension");
        // The layout's placeholder background is replaced by an animation list, and the cast below
        // needs that resource to yield an AnimationDrawable.
        ImageView placeholder = findViewById(ResUtils.getIdId("m4399_ope_id_placeholder_loading_iv"));
        placeholder.setBackgroundResource(ResUtils.getDrawableId("m4399_ope_uc_loading_animation_list"));

        AnimationDrawable animationDrawable = (AnimationDrawable)placeholder.getBackground();
        animationDrawable.start();

        // The chrome client holds the same drawable so that it can stop the animation once loading
        // completes.
        webView.setWebChromeClient(new LoadingChromeClient(this, webView, animationDrawable));

        // Consume clicks on the navigation bar.
        View navBarView = findViewById(ResUtils.getIdId("m4399_navigation_bar"));
        // The layout may lack this bar, so the empty listener is only set when the view is found.
        if (navBarView != null) {
            navBarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @Override
    public void show() {
        // Window adjustments follow super.show so that they apply to the window as it is shown.
        super.show();

        final Window window = getWindow();

        WindowLayoutHelper.setImmersiveUi(window);
        // Notch visibility is set only for the non-dismissable entrance dialog, using the current
        // rotation.
        if (!dismissable) {
            WindowLayoutHelper.setNotchVisibility(window, WindowLayoutHelper.getRotation2());
        }
        WindowLayoutHelper.adjustDialogForNotch(
                this, dismissable, fullScreen, WindowLayoutHelper.getRotation2()
        );

        // Register the receiver that closes this dialog
        if (stateReceiver == null) {
            // Tagged "vice" and tied to the owner activity; dismiss passes the same activity when
            // unregistering.
            stateReceiver = WindowLayoutHelper.registerCloseReceiver(
                    getOwnerActivity(), this, "vice"
            );
        }

        // Lay out in screen, inside the decor insets.
        if (window != null) {
            // Passing the same bits as value and mask sets both layout flags and leaves every
            // other window flag unchanged.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            );
        }

        // Requires API 17 or later; the null check keeps a repeated show from registering the
        // listener a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && sensorManager == null) {
            // Uses the application context, so the registration is released only by dismiss.
            sensorManager = (SensorManager)SdkCore.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Feeds every progress value to WindowLayoutHelper.setPlaceholderVisibility and stops the
     * loading animation once progress exceeds 99.
     */
    private static class LoadingChromeClient extends AlWebView.ProgressChromeClient {
        private final Dialog dialog;
        private final AnimationDrawable animation;

        public LoadingChromeClient(Dialog dialog, AlWebView webView,
                AnimationDrawable animationDrawable) {
            super(webView);
            this.dialog = dialog;
            this.animation = animationDrawable;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            WindowLayoutHelper.setPlaceholderVisibility(dialog, newProgress);
            // 加载结束后，让动画停下来
            if (newProgress > 99) {
                // Progress runs from 0 to 100, so this stops the animation only at 100; the null
                // check covers a client built without a drawable.
                if (animation != null)
                    animation.stop();
            }
        }
    }
}
