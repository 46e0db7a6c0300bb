/*
 * Shows a web page in a full-width, immersive dialog with an account-action JavaScript bridge and
 * a tappable surrounding area. The constructor registers an application-wide receiver for
 * UserCenterHelper's close filter. The first show starts a rotation-vector sensor listener.
 * dismiss releases both. Tapping the surrounding layout sends the close broadcast instead of
 * dismissing directly, and the receiver then dismisses this dialog. Each sensor event rereads the
 * display rotation and updates notch visibility only when the rotation changes.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.WindowLayoutHelper;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;

/** Show integrated html page. */
public class GeneralHtmlDialog extends WebDialog implements SensorEventListener {
    /**
     * Registered on the Application context, so it stays registered beyond the activity until
     * dismiss unregisters it and clears the field.
     */
    private BroadcastReceiver dismissReceiver;
    private SensorManager sensorManager;
    private Sensor rotationSensor;

    /**
     * -1 matches no display rotation value, so the first sensor event always applies notch
     * visibility.
     */
    private int lastRotation = -1;

    private final boolean autoClose;

    public GeneralHtmlDialog(@NonNull Activity a, boolean autoClose, String url, int orientation) {
        super(a, url, orientation, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_uc_general_html"))
                .setCancelable2(true)
                .setAnimation(ResUtils.getStyleId("m4399.Operate.Anim.New.UserCenterDialog"))
                .setWidth(-1)
                .setTheme(ResUtils.getStyleId("m4399.Operate.UserCenterDialog.Theme")));
        setOwnerActivity(a);
        registerDismissReceiver(a);
        this.autoClose = autoClose;
    }

    private void registerDismissReceiver(Activity a) {
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any error thrown while dismissing from the broadcast is printed and swallowed
                // inside the receiver callback.
                try {
                    dismiss();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        // On API 33 and above, the flagged overload is used, and RECEIVER_EXPORTED also accepts
        // the close action from senders outside this app.
        if (Build.VERSION.SDK_INT >= 33) {
            a.getApplication()
                    .registerReceiver(
                            dismissReceiver,
                            UserCenterHelper.closeFilter(),
                            Context.RECEIVER_EXPORTED);
        } else {
            a.getApplication().registerReceiver(dismissReceiver, UserCenterHelper.closeFilter());
        }
    }

    /**
     * Closing goes through the broadcast, so the receiver registered above performs the actual
     * dismiss.
     */
    protected void handleBack() {
        UserCenterHelper.sendCloseBroadcast(getOwnerActivity());
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The null checks and the clearing that follows make a second dismiss skip the unregister
        // calls instead of repeating them.
        if (getOwnerActivity() != null && dismissReceiver != null) {
            getOwnerActivity().getApplication().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, rotationSensor);
            sensorManager = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowLayoutHelper.setImmersiveUi(getWindow());
    }

    @Override
    protected void initBody() {
        super.initBody();
        // Page scripts reach BaseCornerFragment.AccountActionJsInterface under the name
        // accountAction.
        webView.addJavascriptInterface(
                new BaseCornerFragment.AccountActionJsInterface(), "accountAction");
        RelativeLayout parent = findViewById(ResUtils.getIdId("m4399_ope_id_rl_parent"));
        parent.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handleBack();
                    }
                });
        // autoClose is used only here, to choose the padding UserCenterHelper applies to the
        // parent layout.
        UserCenterHelper.applyPadding(getOwnerActivity(), parent, autoClose);
    }

    @Override
    public void show() {
        super.show();
        // Applies notch visibility for the rotation at show time. Later changes come from
        // onSensorChanged.
        WindowLayoutHelper.setNotchVisibility(getWindow(), WindowLayoutHelper.getRotation2());
        // Start to detect rotation if needed.
        if (sensorManager == null) {
            // A null manager means no listener is registered, so repeated shows register once.
            // dismiss nulls it, which lets the next show register again.
            sensorManager =
                    (SensorManager)
                            SdkCore.getAppContext().getSystemService(Context.SENSOR_SERVICE);
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            // The sensor values are not read. The event only triggers a fresh read of the display
            // rotation.
            int rotation = getOwnerActivity().getWindowManager().getDefaultDisplay().getRotation();
            FabController.LOG.debug("{0}, {1}", String.valueOf(lastRotation), String.valueOf(rotation));
            if (lastRotation != rotation) {
                lastRotation = rotation;
                WindowLayoutHelper.setNotchVisibility(getWindow(), rotation);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
