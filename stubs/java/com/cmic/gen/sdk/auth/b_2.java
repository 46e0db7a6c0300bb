package com.cmic.gen.sdk.auth;

import org.json.JSONObject;

/** Stand-in for the China Mobile one-key login SDK (no registry serves it; names as the SDK's callers write them): token listener. */
public interface b_2 {
    void a(int requestCode, JSONObject json);
}
