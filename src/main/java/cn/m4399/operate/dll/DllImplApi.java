/*
 * Operations the plugin host provides to the SDK; DllLoader installs an implementation into
 * DllRuntime after a successful load.
 */
package cn.m4399.operate.dll;

import android.app.Activity;

import java.util.HashMap;

import org.json.JSONObject;

public interface DllImplApi {
    void destroyAntiController();

    String clickStatisticsUrl();

    HashMap<String, String> devBody();

    DllUser user();

    void useIntent(Activity activity, JSONObject responseData);
}
