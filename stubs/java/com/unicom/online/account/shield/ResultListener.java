package com.unicom.online.account.shield;

/** Stand-in for the China Unicom one-key login SDK (no registry serves it): JSON result listener. */
public interface ResultListener {
    void onResult(String json);
}
