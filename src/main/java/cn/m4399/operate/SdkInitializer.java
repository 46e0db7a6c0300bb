/*
 * Both methods have empty bodies, so setHandler does not keep the callback passed to it.
 */
package cn.m4399.operate;

public class SdkInitializer {
    private static void init() {
    }

    public static void setHandler(OperateCallback callback) {
    }
}
