/*
 * Callback receiving a long key together with a string value.
 */
package cn.m4399.operate;

public interface KeyLongCallback {
    void onResult(long key, String value);
}
