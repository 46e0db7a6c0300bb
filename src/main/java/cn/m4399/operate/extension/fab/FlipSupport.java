/*
 * Detects the phone being turned face-down soon after lying face-up, using the gravity sensor, and
 * then shows the floating button if it is not attached. init looks up the sensor and stores
 * whether one exists, so isSensorSupported can answer later from preferences. start registers this
 * listener only after init has found a sensor, and stop unregisters it. onSensorChanged runs a
 * two-state machine on readyForFlip and upTimestamp: a face-up reading arms it, and a face-down
 * reading within two seconds counts as a flip.
 */
package cn.m4399.operate.extension.fab;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.persist.EncryptedPrefs;

/**
 * 翻转手机
 */
public class FlipSupport implements SensorEventListener {
    private static final String SUPPORT_KEY = "key_fab_hide_sensor_support_init";
    /**
     * Sensor event timestamps are in nanoseconds, so multiplying a difference by this gives
     * seconds.
     */
    private static final float NANOS_TO_SECONDS = 1e-09F;
    /**
     * Static and only ever set to true, so it records whether any init call in the process found a
     * gravity sensor.
     */
    private static boolean sensorAvailable = false;

    private SensorManager sensorManager;
    private Sensor gravitySensor;
    private boolean listening;
    /**
     * True while waiting for a face-up reading; set false once the screen faces up, and true again
     * when a face-down reading ends the flip.
     */
    private boolean readyForFlip = true;
    private long upTimestamp = 0L;

    /**
     * Returns true when init has never stored a result.
     */
    public static boolean isSensorSupported() {
        return EncryptedPrefs.readBoolean(SUPPORT_KEY, true);
    }

    public void start() {
        // While the hide dialog says the button must stay hidden, any active listener is removed
        // and none is registered.
        if (FabHideDialog.shouldHideFab()) {
            stop();
            return;
        }
        // The listening flag stops the same listener from being registered twice.
        if (sensorAvailable && !listening) {
            sensorManager.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_UI);
            listening = true;
        }
    }


    public void init(Activity activity) {
        SdkLog.forceLogErrorFormat("Sensor Init, get sensor %s",
                Sensor.TYPE_GRAVITY);
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (gravitySensor != null) {
            sensorAvailable = true;
        } else {
            // Clearing the manager turns stop into a no-op on devices without a gravity sensor.
            sensorManager = null;
        }
        // 标记是否支持翻转隐藏 fab
        EncryptedPrefs.writeBoolean(SUPPORT_KEY, sensorAvailable);
    }

    public void stop() {
        if (sensorManager != null && listening) {
            // 解绑监听
            sensorManager.unregisterListener(this, gravitySensor);
            listening = false;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // z 轴方向的重力分量，单位 m/s^2
            double gravityValue = sensorEvent.values[2];
            // Every face-up sample refreshes upTimestamp, so the time limit is measured from the
            // last face-up reading, not the first.
            if (gravityValue > 9.7 && gravityValue < 9.8) {
                upTimestamp = sensorEvent.timestamp;
                if (readyForFlip) {
                    // 屏幕朝上，等待翻转
                    readyForFlip = false;
                }
            } else if (!readyForFlip && gravityValue < -9.77 && gravityValue > -9.8) {
                // 屏幕已翻转朝下
                readyForFlip = true;
                // Example: face-up at 1,000,000,000 ns and face-down at 2,500,000,000 ns gives 1.5
                // s, which is a flip; a 3 s gap is not, but readyForFlip has already been reset,
                // so the next face-up reading arms it again.
                boolean isFlip = (sensorEvent.timestamp - upTimestamp) * NANOS_TO_SECONDS < 2.0f;

                // While the button proxy is attached, a flip only resets the state machine.
                if (isFlip && !SdkProvider.getInstance().getFloatButton().isProxyAttached()) {
                    // 未显示气泡
                    SdkProvider.getInstance().getFloatButton()
                            .showFab(FabController.FabReason.ASSIST_HIDE_DIALOG);

                    EventReporter.report(144);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }
}
