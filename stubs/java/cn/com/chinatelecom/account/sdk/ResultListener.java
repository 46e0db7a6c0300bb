package cn.com.chinatelecom.account.sdk;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): JSON result listener. */
public interface ResultListener {
    void onResult(String json);
}
