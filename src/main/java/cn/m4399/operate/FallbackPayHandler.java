package cn.m4399.operate;

/**
 * Declares nothing of its own. Every member comes from ResultCode.
 */
public final class FallbackPayHandler extends ResultCode {
}
