package com.unicom.online.account.shield;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the China Unicom one-key login SDK (no registry serves it): getting a token answers
 * with a masked number and an access code that the one-key server exchanges.
 */
public class UniAccountHelper {
    private static final UniAccountHelper INSTANCE = new UniAccountHelper();
    private String cached;
    private boolean useCache;

    public static UniAccountHelper getInstance() {
        return INSTANCE;
    }

    public void setUseCacheFlag(boolean useCache) {
        this.useCache = useCache;
    }

    public void init(Context context, String appKey, boolean debug) {
    }

    public void clearCache() {
        cached = null;
    }

    public void cuGetToken(int timeoutMs, ResultListener listener) {
        if (cached == null || !useCache) {
            try {
                cached = new JSONObject().put("resultCode", 100).put("resultMsg", "success")
                        .put("seq", UUID.randomUUID().toString())
                        .put("resultData", new JSONObject().put("accessCode", "cu-" + UUID.randomUUID())
                                .put("fakeMobile", "186****0000").put("exp", System.currentTimeMillis() + 3600_000L)
                                .put("operator", 2))
                        .toString();
            } catch (JSONException e) {
                cached = "{}";
            }
        }
        listener.onResult(cached);
    }
}
