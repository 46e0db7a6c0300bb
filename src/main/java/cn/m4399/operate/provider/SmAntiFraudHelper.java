package cn.m4399.operate.provider;

/**
 * The anti-fraud device id (DEVICE_IDENTIFIER_SM). Its vendor library is not part of this build, so
 * no id is read and the parameter is left out of the device JSON.
 */
class SmAntiFraudHelper {
    private String deviceId = "";

    void init() {
        deviceId = "";
    }

    String getDeviceId() {
        return deviceId;
    }
}
