/*
 * Opens the system Settings screen from the activity held by the WebErrorCallback; it is attached
 * to the error view's header.
 */
package cn.m4399.operate.api;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
    final WebErrorCallback wec;

    SettingsClickListener(WebErrorCallback wec) {
        this.wec = wec;
    }

    @Override
    public void onClick(View view) {
        wec.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
