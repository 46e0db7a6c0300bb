package cn.m4399.operate;

/**
 * Shared static state values.
 */
public class SessionState {

    /**
     * Both start at 0 and are shared across the whole process without synchronization.
     */
    public static int source;

    public static int functionState;

}
