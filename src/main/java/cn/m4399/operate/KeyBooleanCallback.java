/*
 * Callback receiving a string key and whether it matched.
 */
package cn.m4399.operate;

public interface KeyBooleanCallback {
    void onResult(String key, boolean match);
}
