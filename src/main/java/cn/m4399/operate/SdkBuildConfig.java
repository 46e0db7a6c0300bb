/*
 * Build constants for the main SDK, such as its build number and version name.
 */
package cn.m4399.operate;

public final class SdkBuildConfig {
    public static final boolean DEBUG = false;
    public static final String  PACKAGE_NAME = "cn.m4399.operate";
    public static final String  BUILD_TYPE = "release";
    public static final int BUILD_NUMBER = 653;
    public static final String VERSION_NAME = "3.16.0";
}
