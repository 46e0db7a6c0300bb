package cn.com.chinatelecom.account.sdk;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.ui.AuthActivity;

/**
 * Stand-in for the China Telecom one-key login SDK (no registry serves it). Pre-login answers with
 * a masked number and an access code; the auth page hands back that access code and an auth code.
 */
public class CtAuth {
    private static final CtAuth INSTANCE = new CtAuth();
    static String accessCode;
    AuthPageConfig page;
    AuthViewConfig view;
    ResultListener authListener;
    AuthActivity activity;

    public static CtAuth getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId, String appSecret, Object logger) {
    }

    public void requestPreLogin(CtSetting setting, ResultListener listener) {
        accessCode = "ct-" + UUID.randomUUID();
        // The masked number is always 139****0000 here, whereas the carrier SDK answers with the
        // masked number of the SIM in the device.
        listener.onResult(json(0, "success", new String[]{"accessCode", accessCode, "number", "139****0000",
                "expiredTime", String.valueOf(System.currentTimeMillis() + 3600_000L), "operatorType", "CT"}));
    }

    public void openAuthActivity(Context context, AuthPageConfig page, AuthViewConfig view, ResultListener listener) {
        this.page = page;
        this.view = view;
        this.authListener = listener;
        context.startActivity(new Intent(context, AuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void finishAuthActivity() {
        if (activity != null) {
            activity.finish();
            activity = null;
        }
    }

    /** The auth page was accepted (result 0) or left (80200). */
    public void deliver(int result) {
        ResultListener l = authListener;
        if (l != null) {
            l.onResult(result == 0
                    ? json(0, "success", new String[]{"accessCode", accessCode, "authCode", "auth-" + accessCode,
                    "expiredTime", String.valueOf(System.currentTimeMillis() + 3600_000L), "operatorType", "CT"})
                    : json(result, "user cancelled", null));
        }
    }

    public AuthPageConfig page() { return page; }

    public AuthViewConfig view() { return view; }

    public void attach(AuthActivity a) { activity = a; }

    private static String json(int result, String msg, String[] data) {
        try {
            JSONObject o = new JSONObject().put("result", result).put("msg", msg).put("reqId", UUID.randomUUID().toString());
            if (data != null) {
                JSONObject d = new JSONObject();
                for (int i = 0; i < data.length; i += 2) d.put(data[i], data[i + 1]);
                o.put("data", d);
            }
            return o.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
