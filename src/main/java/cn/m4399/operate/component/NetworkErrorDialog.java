/*
 * Non-cancelable dialog with two buttons for network failures. One button opens the system Wi-Fi
 * settings when some activity can handle that intent. The other opens a permission guide page
 * through ACTION_VIEW, choosing between two guide URLs by a system-property check and adding the
 * app's label as a query parameter. Both helper lookups swallow every error and fall back to an
 * empty label or to false, so a failed lookup still opens the common guide.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import java.lang.reflect.Method;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.log.LogHelper;

public class NetworkErrorDialog extends ActionDialog {
    private static final String commonGuideUrl = "https://help.example/guide_common.html";
    private static final String miuiGuideUrl = "https://help.example/guide_miui.html";

    public NetworkErrorDialog(@NonNull Activity activity, BaseDialog.Params params) {
        super(activity, params
                .setWidth(ResUtils.getDimenId("m4399_ope_dialog_width_304"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_network_error_dialog"))
                .setCancelable2(false)
                .setTitleRes(ResUtils.getStringId("m4399_ope_network_error_dialog_title")));
    }

    /**
     * Returns the application label from the app context, or an empty string if any step throws.
     */
    private String getAppName() {
        String appName = "";
        try {
            Context context = SdkCore.getAppContext();
            PackageManager packageManager = context.getPackageManager();
            appName = packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
        } catch (Throwable ignored) {
        }
        return appName;
    }

    private boolean isMiuiSystem() {
        boolean isMiui = false;
        try {
            // SystemProperties is hidden from the public SDK, so its get(key, default) is reached
            // through reflection. A non-empty value for the UI version property gives true; a
            // missing class, method or value gives false.
            @SuppressLint("PrivateApi")
            Class<?> prop = Class.forName("android.os.SystemProperties");
            Method get = prop.getMethod("get", String.class, String.class);
            isMiui = StringUtils.areAllNotEmpty((String) get.invoke(null, "ro.miui.ui.version.name", ""));
        } catch (Throwable ignored) {
        }
        return isMiui;
    }

    @Override
    protected void initBody() {
        // resolveActivity is checked first because startActivity would throw when no activity
        // handles the Wi-Fi settings action.
        bindClick(ResUtils.getIdId("m4399_id_btn_check_network"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                // 如果系统有处理此操作的 activity
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    LogHelper.SKETCH_LOGGER.d("can not open wifi settings");
                }
            }
        });
        bindClick(ResUtils.getIdId("m4399_id_btn_enable_permission"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The system-property check runs again on each click rather than once.
                String url = isMiuiSystem()
                        ? miuiGuideUrl
                        : commonGuideUrl;

                // Example: for an app labelled Demo the guide URL gains from=sdk&name=Demo, with
                // the label encoded by appendQueryParameter. If the label lookup failed, name is
                // added with an empty value.
                Uri uri = Uri.parse(url)
                        .buildUpon()
                        .appendQueryParameter("from", "sdk")
                        .appendQueryParameter("name", getAppName())
                        .build();
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogHelper.SKETCH_LOGGER.d("can not open webpage");
                }
            }
        });
    }
}
