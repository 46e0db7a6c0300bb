/*
 * Web dialog that lays out its window again when the display rotation changes, and closes on some
 * outside taps. show() applies notch and layout settings, registers a close broadcast receiver
 * and, on API 17 and up, a rotation-vector sensor listener. Each sensor event compares the display
 * rotation with the last one seen and lays out again on a change. dismiss() unregisters both and
 * clears their fields, so the next show() registers them again.
 */
package cn.m4399.operate.recharge.coupon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;

/**
 * Web dialog that lays itself out again when the device rotates.
 */
public class RotatableViceDialog extends WebDialog implements SensorEventListener {
    /**
     * -1 matches no display rotation (0 to 3), so the first sensor event always lays out.
     */
    private int lastRotation = -1;
    private BroadcastReceiver broadcastReceiver;
    private SensorManager sensorManager;
    private Sensor sensor;
    /**
     * Read by every layout call; subclasses set it through setFullScreen before showing.
     */
    private boolean fullScreen;

    public RotatableViceDialog(@NonNull Activity activity, String url, int navigationMode,
                               BaseDialog.Params params) {
        super(activity, url, navigationMode, params);
        // The owner activity provides the display rotation, close broadcasts and receiver
        // registration.
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Releasing the receiver and sensor and nulling their fields lets a later show() register
        // them again.
        super.dismiss();

        if (broadcastReceiver != null) {
            WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), broadcastReceiver);
            broadcastReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensor);
            sensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The sensor event only triggers a check; the rotation itself is read from the owner
        // activity's display.
        Display display = getOwnerActivity().getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        FabController.LOG.log("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
        if (lastRotation != rotation) {
            lastRotation = rotation;
            // Lay the window out again for the new rotation.
            WindowLayoutHelper.setNotchVisibility(getWindow(), rotation);
            WindowLayoutHelper.layoutDialogWindow(this, fullScreen);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Close on click outside of dialog.

            boolean isFloatBtnVisible =
                    OperateCenter.getInstance().getConfig().isFullScreen()
                            || SdkProvider.getInstance().getFloatButton().isVisible();
            // With the float button visible or a full-screen config, a release above the top
            // padding closes the dialog; otherwise a release beyond the vice width does. Closing
            // is requested by a broadcast, not by calling dismiss().
            if (isFloatBtnVisible) {
                if (event.getY() < WindowLayoutHelper.getDimension(true, "heightPadding")) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            } else {
                if (event.getX() > WindowLayoutHelper.getDimension(false, "viceWidth")) {
                    WindowLayoutHelper.sendCloseBroadcasts(getOwnerActivity());
                }
            }
        }
        // The event is passed on to the base class in every case.
        return super.onTouchEvent(event);
    }

    @Override
    public void show() {
        super.show();

        Window window = getWindow();
        WindowLayoutHelper.setNotchVisibility(window,
                WindowLayoutHelper.getRotation2());
        WindowLayoutHelper.layoutDialogWindow(this, fullScreen);
        if (broadcastReceiver == null) {
            broadcastReceiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(),
                    this, "vice");
        }

        if (window != null) {
            int flagLayoutInScreen = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            int flagLayoutInsetDecor = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
            // Passing the same bits as both value and mask turns both flags on and leaves other
            // window flags unchanged.
            window.setFlags(flagLayoutInScreen | flagLayoutInsetDecor,
                    flagLayoutInScreen | flagLayoutInsetDecor);
        }

        // Rotation tracking starts only on API 17 and up; below that, the layout from show() stays
        // as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The null check keeps repeated show() calls from registering more than one listener.
            if (sensorManager == null) {
                // Monitor the rotation sensor.
                sensorManager = (SensorManager) SdkCore.getAppContext().
                        getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
                sensorManager.registerListener(this,
                        sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    protected void setFullScreen(boolean fullScreen) {
        // Takes effect at the next show() or the next rotation change.
        this.fullScreen = fullScreen;
    }
}
