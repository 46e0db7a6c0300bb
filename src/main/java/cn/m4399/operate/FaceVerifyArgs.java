/*
 * Carries the arguments a face-verification session needs and reads them from a server response.
 * As a ResponseParser, isSuccess runs first and records the response code, and parse then uses
 * that code to decide what to read: code 200 fills the session arguments, and code 201 fills only
 * the verification outcome. The filled fields are then turned into a Bundle of SDK options, into
 * the SDK's input data object, or into request parameters via toParams.
 */
package cn.m4399.operate;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class FaceVerifyArgs implements ResponseParser {
    // The default mode.
    public static FaceVerifyStatus.Mode defaultMode = FaceVerifyStatus.Mode.GRADE;
    public String faceId;
    public String agreementNo;
    // The mode of face algorithm.
    private FaceVerifyStatus.Mode verifyMode;
    public String openApiAppId;
    public String openApiAppVersion;
    public String openApiNonce;
    public String openApiUserId;
    public String openApiSign;
    public String keyLicence;
    // Response code of the last request.
    public int code;
    public int isSuccess;

    /**
     * Copies the current defaultMode, so changing defaultMode later affects only instances built
     * afterwards; parse may still replace the mode.
     */
    public FaceVerifyArgs() {
        this.verifyMode = defaultMode;
    }

    /**
     * Turns off the SDK's own success and fail pages and its logging, and takes language, colour,
     * video recording and voice settings from the given options, so fvOptions must not be null.
     */
    public Bundle buildBundle(FvOptions fvOptions) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("inputData", toInputData());
        bundle.putString("WBFaceVerifyLanguage", fvOptions.language);
        bundle.putBoolean("showSuccessPage", false);
        bundle.putBoolean("showFailPage", false);
        bundle.putString("colorMode", fvOptions.color);
        bundle.putBoolean("videoUpload", fvOptions.isRecordVideo);
        bundle.putBoolean("playVoice", fvOptions.isPlayVoice);
        bundle.putString("customerLongTip", "本demo提供的appId仅用于体验，实际生产请使用控制台给您分配的appId！");
        bundle.putString("compareType", "idCard");
        bundle.putBoolean("isEnableLog", false);

        return bundle;
    }

    /**
     * Only these six fields are required, so openApiAppVersion and openApiNonce may be empty; null
     * counts as empty.
     */
    public boolean isComplete() {
        return !TextUtils.isEmpty(faceId)
                && !TextUtils.isEmpty(agreementNo)
                && !TextUtils.isEmpty(openApiAppId)
                && !TextUtils.isEmpty(openApiUserId)
                && !TextUtils.isEmpty(openApiSign)
                && !TextUtils.isEmpty(keyLicence);
    }

    public WbCloudFaceVerifySdk.InputData toInputData() {
        return new WbCloudFaceVerifySdk.InputData(faceId, agreementNo, openApiAppId, openApiAppVersion, openApiNonce,
                openApiUserId, openApiSign, verifyMode, keyLicence);
    }

    /**
     * verifyMode is sent as its enum name, e.g. GRADE, and isSuccess as a decimal string, e.g. 1
     * becomes "1".
     */
    public JsonMap<String, String> toParams() {
        return new JsonMap<String, String>()
                .putItem("faceId", faceId)
                .putItem("agreementNo", agreementNo)
                .putItem("openApiAppId", openApiAppId)
                .putItem("openApiAppVersion", openApiAppVersion)
                .putItem("openApiNonce", openApiNonce)
                .putItem("openApiUserId", openApiUserId)
                .putItem("openApiSign", openApiSign)
                .putItem("verifyMode", String.valueOf(verifyMode))
                .putItem("keyLicence", keyLicence)
                .putItem("isSuccess", String.valueOf(isSuccess));
    }

    @Override
    public boolean isSuccess(int networkCode, JSONObject root) {
        // The code is stored so parse can branch on it, so this must run before parse. Code 201
        // passes with no body checks, code 200 passes only when result, result.faceId and
        // result.agreementNo are all non-empty, and any other code fails.
        code = root.optInt("code");
        if (code == 201) {
            return true;
        } else if (code == 200) {
            return new JsonChecker()
                    .addNonEmpty("result")
                    .addNonEmpty("result", "faceId")
                    .addNonEmpty("result", "agreementNo")
                    .check(root);
        } else {
            return false;
        }
    }

    @Override
    public void parse(JSONObject data) {
        // Any code other than 200 or 201 leaves every field unchanged.
        if (code == 200) {
            faceId = data.optString("faceId");
            agreementNo = data.optString("agreementNo");
            openApiAppId = data.optString("openApiAppId");
            openApiAppVersion = data.optString("openApiAppVersion");
            openApiNonce = data.optString("openApiNonce");
            openApiUserId = data.optString("openApiUserId");
            openApiSign = data.optString("openApiSign");
            // A missing verifyMode falls back to GRADE; a name that matches no Mode constant makes
            // valueOf throw IllegalArgumentException.
            verifyMode = FaceVerifyStatus.Mode.valueOf(data.optString("verifyMode", "GRADE"));
            keyLicence = data.optString("keyLicence");
        } else if (code == 201) {
            // A 201 response carries only the verification outcome, so the session arguments stay
            // untouched.
            isSuccess = data.optInt("isSuccess");
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "FvArgs{" +
                "faceId='" + faceId + '\'' +
                ", agreementNo='" + agreementNo + '\'' +
                ", openApiAppId='" + openApiAppId + '\'' +
                ", openApiAppVersion='" + openApiAppVersion + '\'' +
                ", openApiNonce='" + openApiNonce + '\'' +
                ", openApiUserId='" + openApiUserId + '\'' +
                ", openApiSign='" + openApiSign + '\'' +
                ", verifyMode=" + verifyMode +
                ", keyLicence='" + keyLicence + '\'' +
                ", code=" + code +
                ", isSuccess=" + isSuccess +
                '}';
    }
}
