/*
 * Build constants for the face verification module; getVersion joins VERSION_NAME and
 * BUILD_NUMBER.
 */
package cn.m4399.operate;

public final class FvBuildConfig {
    public static final boolean DEBUG = false;
    public static final String  PACKAGE_NAME = "cn.m4399.fv";
    public static final String  BUILD_TYPE = "release";
    public static final int BUILD_NUMBER = 8;
    public static final String VERSION_NAME = "1.0.1-SNAPSHOT";
}
