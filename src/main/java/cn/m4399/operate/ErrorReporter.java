package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.support.network.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects string details about an error through chained calls, then posts them once to a fixed
 * report URL. Each with-method writes into one details map, where a later call with the same key
 * replaces the earlier value. action and params are kept apart from the map. send() merges the
 * device parameters from SdkProvider, the action, a millisecond timestamp and the details turned
 * into JSON into one form body, and sends it asynchronously.
 */
public class ErrorReporter {
    private static final String REPORT_URL = "https://report.service.example/playtime/report_error.html";

    private String action;
    private Object params;

    /**
     * Keys are shared between methods. "entry" is written by withActivity, withFragment and
     * withEntry, and "errorResponse" by withThrowable and withErrorResponse, so the last call
     * wins.
     */
    private final Map<String, String> details = new HashMap<>();

    public ErrorReporter withStatusCode(int statusCode) {
        details.put("statusCode", String.valueOf(statusCode));
        return this;
    }

    public ErrorReporter withActivity(Activity activity) {
        if (activity != null) {
            details.put("entry", activity.getClass().getSimpleName());
        }
        return this;
    }

    public ErrorReporter withIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                details.put("intentExtras", intent.getExtras().toString());
            }
            // The package is stored even when it is null. A null Intent adds nothing at all.
            details.put("package", intent.getPackage());
        }
        return this;
    }

    public ErrorReporter withFragment(Fragment fragment) {
        if (fragment != null) {
            details.put("entry", fragment.getClass().getSimpleName());
        }
        return this;
    }

    public ErrorReporter withParams(Object params) {
        this.params = params;
        return this;
    }

    public ErrorReporter withAction(String action) {
        this.action = action;
        return this;
    }

    public ErrorReporter put(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            // Empty or null keys are ignored. A null value is stored as the text "null" through
            // String.valueOf.
            details.put(key, String.valueOf(value));
        }
        return this;
    }

    public ErrorReporter withThrowable(Throwable throwable) {
        // The throwable must not be null, since toString is called on it directly.
        details.put("errorResponse", throwable.toString());
        return this;
    }

    public void send() {
        HashMap<String, String> paramsMap = cn.m4399.operate.provider.SdkProvider.getInstance().getDeviceParams();
        // The action and timestamp are written into the map obtained from getDeviceParams. A null
        // action is put as null.
        paramsMap.put("action", action);
        paramsMap.put("timestamp", String.valueOf(System.currentTimeMillis()));
        JSONObject jsonDetail = new JSONObject(details);
        try {
            if (params != null) {
                // params is added under "params" only when set. A JSONException is printed, and
                // the report still goes out without it.
                jsonDetail.put("params", params);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        paramsMap.put("detail", jsonDetail.toString());

        // Runs asynchronously with no callback, so a failed report is not seen by the caller.
        Request.post()
                .setUrl(REPORT_URL)
                .addBodyParams(paramsMap)
                .executeAsync();
    }

    public ErrorReporter withEntry(String entry) {
        details.put("entry", entry);
        return this;
    }

    public ErrorReporter withErrorResponse(String errorResponse) {
        details.put("errorResponse", errorResponse);
        return this;
    }

    public ErrorReporter withUrl(String url) {
        details.put("url", url);
        return this;
    }

    public ErrorReporter withUserAgent(String userAgent) {
        details.put("ua", userAgent);
        return this;
    }
}
