/*
 * Shows one floating control window over the current activity and removes it again. show always
 * clears any previous window first, then inflates the layout, starts the chronometer and fills the
 * highlight label. The stop button ties the window to RecordController. The view and the activity
 * whose WindowManager added it are kept together, so hide removes the view through that same
 * manager.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.ScreenRecordHelper;
import cn.m4399.operate.ScreenRecordOverlay;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.container.RecordSettings;

/**
 * Floating control over the game while it records: elapsed time, in highlight mode the kept
 * length, and a stop button that ends the recording (the service then keeps the video).
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionWindow {
    /**
     * view and host are both set only after addView succeeds, and hide clears both.
     */
    private static final SuspensionWindow INSTANCE = new SuspensionWindow();
    private View view;
    private Activity host;

    public static SuspensionWindow getInstance() {
        return INSTANCE;
    }

    /**
     * Calling hide first means a repeated show replaces the window instead of stacking a second
     * one.
     */
    public void show(boolean highlightMode) {
        hide();
        final Activity activity = SdkProvider.getInstance().getActivity();
        // With no live activity nothing is shown and both fields stay null.
        if (!AppChecker.isActivityAlive(activity)) {
            return;
        }
        view = LayoutInflater.from(activity).inflate(ResUtils.getLayoutId("m4399_record_suspension_window"), null);
        Chronometer timer = view.findViewById(ResUtils.getIdId("m4399_record_sus_timer"));
        // The base is taken at show time, so the elapsed time counts from when the window appears.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        TextView mode = view.findViewById(ResUtils.getIdId("m4399_record_sus_mode"));
        mode.setVisibility(highlightMode ? View.VISIBLE : View.GONE);
        // The label is filled even when it is hidden, so its text stays ready if the mode is
        // shown.
        mode.setText(ResUtils.getStringFormat(ResUtils.getStringId("m4399_record_sus_highlight"),
                RecordSettings.getSelectedDuration()));
        view.findViewById(ResUtils.getIdId("m4399_record_sus_stop")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The window is removed before the recording stops, so the control does not stay
                // up while the stop runs.
                hide();
                RecordController.getInstance().stopRecording(activity, false);
            }
        });
        try {
            activity.getWindowManager().addView(view, ScreenRecordOverlay.createLayoutParams());
            // host is assigned only on success; on failure view is cleared, so hide has nothing to
            // remove.
            host = activity;
        } catch (Exception e) {
            ScreenRecordHelper.LOG.errorThrown("show suspension window", e);
            view = null;
        }
    }

    public void hide() {
        if (view != null && host != null) {
            try {
                // The immediate removal goes through the same activity's manager that added the
                // view; a failure is only logged.
                host.getWindowManager().removeViewImmediate(view);
            } catch (Exception e) {
                ScreenRecordHelper.LOG.errorThrown("hide suspension window", e);
            }
        }
        // Cleared even when removal failed, so the next show starts from an empty state.
        view = null;
        host = null;
    }
}
