package cn.m4399.operate;

/**
 * Declares nothing of its own. Every member comes from ResultCodes.
 */
public final class FallbackPayHandler implements ResultCodes {
}
