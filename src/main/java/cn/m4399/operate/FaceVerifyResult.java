/*
 * Built only through the two factories or the shared SUCCESS_RESULT; the private constructor
 * derives code from success and copies the SDK error's four fields when there is one. markSuccess
 * can turn a failed result into a success later, after which getErrorMessage returns empty.
 * toString joins every field, and FaceVerifier uses it as the report message.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

/**
 * The outcome of one face verification by the third-party SDK, as uploaded to the server and passed
 * to the caller: code 200 on success, 400 on failure (with the SDK's error).
 */
public class FaceVerifyResult {
    /**
     * Success with empty live rate and similarity and no error fields.
     */
    static final FaceVerifyResult SUCCESS_RESULT = new FaceVerifyResult(true, "", "", null);

    private boolean success;
    int code;
    String liveRate;
    String similarity;
    /**
     * Error fields default to empty, so a success or a null error leaves them empty rather than
     * null.
     */
    String errorDomain = "";
    String errorCode = "";
    String errorDesc = "";
    String errorReason = "";

    private FaceVerifyResult(boolean success, String liveRate, String similarity, WbFaceError error) {
        this.success = success;
        this.code = success ? 200 : 400;
        this.liveRate = liveRate;
        this.similarity = similarity;
        if (error != null) {
            errorDomain = error.getDomain();
            errorCode = error.getCode();
            errorDesc = error.getDesc();
            errorReason = error.getReason();
        }
    }

    static FaceVerifyResult fromError(WbFaceError error) {
        // An SDK error means failure, code 400 and empty rates.
        return new FaceVerifyResult(false, "", "", error);
    }

    static FaceVerifyResult fromVerifyResult(WbFaceVerifyResult result) {
        // Success, rates and error all come from the SDK result; its error may be null, which
        // leaves the error fields empty.
        return new FaceVerifyResult(result.isSuccess(), result.getLiveRate(), result.getSimilarity(), result.getError());
    }

    boolean isSuccess() {
        return success;
    }

    void markSuccess() {
        // Keeps the error fields but makes getErrorMessage return empty.
        success = true;
        code = 200;
    }

    String getErrorMessage() {
        return success ? "" : errorDesc;
    }

    @NonNull
    @Override
    public String toString() {
        return "FaceVerifyResult{success=" + success + ", code=" + code + ", liveRate='" + liveRate + "', similarity='"
                + similarity + "', error='" + errorDomain + "/" + errorCode + "/" + errorDesc + "/" + errorReason + "'}";
    }
}
