/*
 * Small UI helpers that act through SdkCore's application context and options: turning on hardware
 * acceleration, starting activities with the configured transition or from the application
 * context, and showing short toasts. Failures are caught and either logged or reported as a false
 * return.
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;

public class UiHelper {
    public static void enableActivityHardwareAcceleration(@Nullable Activity activity) {
        if (activity != null) {
            Window window = activity.getWindow();
            enableWindowHardwareAcceleration(window);
        }
    }

    public static void enableWindowHardwareAcceleration(@Nullable Window window) {
        if (null == window) {
            return;
        }

        try {
            // Same value as the platform's hardware-acceleration window flag; it is passed as both
            // flag and mask, so only that bit changes.
            final int WINDOW_HARDWARE_ACCELERATED = 0x01000000;
            window.setFlags(WINDOW_HARDWARE_ACCELERATED,
                    WINDOW_HARDWARE_ACCELERATED);
        } catch (Throwable throwable) {
            // Throwable is caught so that a failure here is only logged, as a wtf entry, and never
            // reaches the caller.
            SdkLog.wtfWithThrowable(throwable, "enable hardware accelerate failed: %s", throwable.getMessage());
        }
    }

    public static boolean startActivityWithTransition(Activity from, Intent intent) {
        try {
            from.startActivity(intent);
            SdkCore.Options options = SdkCore.getOptions();
            // Before init the fallback Options has both animations set to 0, which gives no
            // transition animation.
            if (options != null) {
                // The override has to follow startActivity to apply to that launch.
                from.overridePendingTransition(options.enterAnim, options.exitAnim);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static boolean startActivityFromAppContext(Intent intent) {
        try {
            // Starting an activity from a non-Activity context needs a new task, or the platform
            // throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            SdkCore.getAppContext().startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public static void showToastResource(final int messageId) {
        // With no application context yet, the toast is silently skipped.
        if (SdkCore.getAppContext() != null) {
            Toast.makeText(SdkCore.getAppContext(), messageId, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showToastText(final CharSequence hint) {
        // A null or empty hint shows nothing, which avoids a blank toast.
        if ((SdkCore.getAppContext() != null) && !TextUtils.isEmpty(hint)) {
            Toast.makeText(SdkCore.getAppContext(), hint, Toast.LENGTH_SHORT).show();
        }
    }
}
