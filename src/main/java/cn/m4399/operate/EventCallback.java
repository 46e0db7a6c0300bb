package cn.m4399.operate;

/**
 * Result of a one-key login: code 0 with the exchanged account, any other code with a message and
 * no data.
 */
public interface EventCallback {
    void onEvent(long code, String message, EventData data);
}
