package cn.m4399.operate.provider;

/**
 * Result codes shared by the SDK's public service interfaces.
 */
public interface OperateCode {
}
