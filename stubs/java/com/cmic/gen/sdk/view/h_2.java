package com.cmic.gen.sdk.view;

import org.json.JSONObject;

/** Stand-in for the China Mobile one-key login SDK (no registry serves it): auth page shown listener ("200087" = shown). */
public interface h_2 {
    void a(String resultCode, JSONObject json);
}
