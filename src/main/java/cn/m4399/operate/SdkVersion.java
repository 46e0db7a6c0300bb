package cn.m4399.operate;

/**
 * The version of sdk.
 */
public final class SdkVersion {
    /**
     * The build type.
     */
    public static final String BUILD_TYPE = "release";
    /**
     * The version name.
     */
    public static final String VERSION_NAME = "5.9.7";
    /**
     * Version reported as the SDK info when a cmcc login failure is reported.
     */
    public static final String LEGACY_VERSION_NAME = "4.5.9";
    public static final String PLUGIN_VERSION_NAME = "6.1.3";
    /**
     * The version code.
     */
    public static final int VERSION_CODE = 116;
    public static final String FACE_VERIFY_VERSION_NAME = "2.10.1";
}
