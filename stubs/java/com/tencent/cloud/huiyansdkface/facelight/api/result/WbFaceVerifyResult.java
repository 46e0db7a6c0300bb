// Stand-in for Tencent's face verification SDK (WbCloudFaceLiveSdk), which no registry serves: only the members the SDK calls.
package com.tencent.cloud.huiyansdkface.facelight.api.result;

public class WbFaceVerifyResult {
    private final boolean success;
    private final String liveRate, similarity, sign;
    private final WbFaceError error;

    public WbFaceVerifyResult(boolean success, String liveRate, String similarity, String sign, WbFaceError error) {
        this.success = success;
        this.liveRate = liveRate;
        this.similarity = similarity;
        this.sign = sign;
        this.error = error;
    }

    public boolean isSuccess() { return success; }

    public String getLiveRate() { return liveRate; }

    public String getSimilarity() { return similarity; }

    public String getSign() { return sign; }

    public WbFaceError getError() { return error; }
}
