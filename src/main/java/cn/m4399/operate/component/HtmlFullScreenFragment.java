/*
 * HtmlFragment variant that, while isFullScreen returns true (the default here), adjusts the
 * hosting activity for the status bar once the view is created and again on every orientation
 * change. A subclass can override isFullScreen to skip both adjustments. makeWindowTranslucent is
 * a separate helper that makes the activity window translucent through reflection, and only on API
 * 26.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.support.app.HtmlFragment;

import java.lang.reflect.Method;

/**
 * 全屏 Html 面板碎片。
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    protected void makeWindowTranslucent(Activity activity) {
        // On every release other than API 26 this method does nothing.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        try {
            // Clears both the window and decor backgrounds so that whatever lies behind the
            // activity can show through.
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            // getActivityOptions and convertToTranslucent are not public Activity API, so both are
            // reached by reflection. The options fetched here are passed back into the conversion.
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            Object options = getActivityOptions.invoke(activity);
            Method convertToTranslucent;
            Class<?>[] classes = Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // The nested listener class is needed only as a parameter type to look up
            // convertToTranslucent.
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent", translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // The conversion is requested with no listener, using the activity's own options.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (isFullScreen()) {
            StatusBarInsetHelper.adjustActivity(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);

        if (isFullScreen()) {
            StatusBarInsetHelper.adjustByAdapter(getActivity());
        }
    }

    protected boolean isFullScreen() {
        return true;
    }
}
