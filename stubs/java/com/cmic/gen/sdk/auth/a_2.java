package com.cmic.gen.sdk.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

import com.cmic.gen.sdk.view.GenLoginAuthActivity;
import com.cmic.gen.sdk.view.c_2;
import com.cmic.gen.sdk.view.h_2;

/**
 * Stand-in for the China Mobile one-key login SDK (no registry serves it; names as the SDK's
 * callers write them): y = pre-login (masked number), z = open the auth page (hands back a token),
 * C = close it, D = set its theme, E = page-shown listener.
 */
public class a_2 {
    private static a_2 current;
    private final Context context;
    private c_2 theme;
    private h_2 shownListener;
    private b_2 authListener;
    private int requestCode;
    private Activity page;

    private a_2(Context context) {
        this.context = context;
    }

    public static a_2 v(Context context) {
        if (current == null) current = new a_2(context.getApplicationContext());
        return current;
    }

    public static a_2 current() {
        return current;
    }

    public void y(String appId, String appKey, b_2 listener, int requestCode) {
        // Always answers success with the fixed masked number 138****0000, whereas the carrier SDK
        // reports the masked number of the SIM in the device.
        listener.a(requestCode, json(new Object[]{"resultCode", "103000", "desc", "success", "operatorType", "1",
                "scripExpiresIn", 3600_000L, "securityphone", "138****0000", "traceId", UUID.randomUUID().toString()}));
    }

    public void z(String appId, String appKey, b_2 listener, int requestCode) {
        this.authListener = listener;
        this.requestCode = requestCode;
        context.startActivity(new Intent(context, GenLoginAuthActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void C() {
        if (page != null) page.finish();
        page = null;
    }

    public void D(c_2 theme) {
        this.theme = theme;
    }

    public void E(h_2 listener) {
        this.shownListener = listener;
    }

    public c_2 theme() {
        return theme;
    }

    public void attach(Activity activity) {
        page = activity;
    }

    public void shown() {
        if (shownListener != null) shownListener.a("200087", new JSONObject());
    }

    public void deliver(boolean accepted) {
        if (authListener == null) return;
        authListener.a(requestCode, accepted
                ? json(new Object[]{"resultCode", "103000", "desc", "success", "authType", "2", "authTypeDes", "one-key",
                "token", "cm-" + UUID.randomUUID(), "traceId", UUID.randomUUID().toString(), "tokenExpiresIn", 120})
                : json(new Object[]{"resultCode", "200020", "desc", "user cancelled"}));
    }

    private static JSONObject json(Object[] kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        } catch (JSONException ignored) {
        }
        return o;
    }
}
