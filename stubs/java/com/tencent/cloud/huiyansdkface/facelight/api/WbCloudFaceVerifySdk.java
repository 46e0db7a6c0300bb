// Stand-in for Tencent's face verification SDK (WbCloudFaceLiveSdk), which no registry serves: only the members the SDK calls.
// No camera and no face: login and the face check are each one plain HTTP call to the verification service
// (http://kyc.face-verify.example/, answered by the server stand-in), which decides the outcome from the issued faceId.
package com.tencent.cloud.huiyansdkface.facelight.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;
import com.tencent.cloud.huiyansdkface.facelight.process.FaceVerifyStatus;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class WbCloudFaceVerifySdk {
    static final String SERVICE = "http://kyc.face-verify.example/api/";
    private static final WbCloudFaceVerifySdk INSTANCE = new WbCloudFaceVerifySdk();
    private final Handler main = new Handler(Looper.getMainLooper());
    private InputData input;

    public static WbCloudFaceVerifySdk getInstance() {
        return INSTANCE;
    }

    public void initSdk(Activity activity, Bundle bundle, final WbCloudFaceVerifyLoginListener listener) {
        input = (InputData) bundle.getSerializable("inputData");
        call("login", new Done() {
            public void done(JSONObject r) {
                if (r != null && r.optBoolean("success")) listener.onLoginSuccess();
                else listener.onLoginFailed(error(r, "WBFaceErrorDomainLoginServer"));
            }
        });
    }

    public void startWbFaceVerifySdk(Activity activity, final WbCloudFaceVerifyResultListener listener) {
        call("verify", new Done() {
            public void done(JSONObject r) {
                boolean ok = r != null && r.optBoolean("success");
                listener.onFinish(new WbFaceVerifyResult(ok, r == null ? "" : r.optString("liveRate"),
                        r == null ? "" : r.optString("similarity"), r == null ? "" : r.optString("sign"),
                        ok ? null : error(r, "WBFaceErrorDomainCompareServer")));
            }
        });
    }

    public void release() {
        input = null;
    }

    private static WbFaceError error(JSONObject r, String domain) {
        JSONObject e = r == null ? null : r.optJSONObject("error");
        if (e == null) return new WbFaceError(domain, "-1", "network error", "no answer");
        return new WbFaceError(e.optString("domain", domain), e.optString("code"), e.optString("desc"), e.optString("reason"));
    }

    private interface Done {
        void done(JSONObject r);
    }

    private void call(final String step, final Done done) {
        final InputData in = input;
        new Thread(new Runnable() {
            public void run() {
                JSONObject r = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + step).openConnection();
                    c.setRequestMethod("POST");
                    c.setDoOutput(true);
                    String body = "faceId=" + enc(in.faceId) + "&orderNo=" + enc(in.agreementNo) + "&appId=" + enc(in.openApiAppId)
                            + "&userId=" + enc(in.userId) + "&sign=" + enc(in.sign) + "&licence=" + enc(in.keyLicence);
                    OutputStream os = c.getOutputStream();
                    os.write(body.getBytes("UTF-8"));
                    os.close();
                    InputStream is = c.getInputStream();
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
                    r = new JSONObject(bo.toString("UTF-8"));
                } catch (Exception e) {
                    r = null;
                }
                final JSONObject result = r;
                main.post(new Runnable() {
                    public void run() {
                        done.done(result);
                    }
                });
            }
        }).start();
    }

    private static String enc(String s) throws Exception {
        return s == null ? "" : URLEncoder.encode(s, "UTF-8");
    }

    public static class InputData implements Serializable {
        final String faceId, agreementNo, openApiAppId, openApiAppVersion, openApiNonce, userId, sign, keyLicence;
        final FaceVerifyStatus.Mode mode;

        public InputData(String faceId, String agreementNo, String openApiAppId, String openApiAppVersion, String openApiNonce,
                         String userId, String sign, FaceVerifyStatus.Mode mode, String keyLicence) {
            this.faceId = faceId;
            this.agreementNo = agreementNo;
            this.openApiAppId = openApiAppId;
            this.openApiAppVersion = openApiAppVersion;
            this.openApiNonce = openApiNonce;
            this.userId = userId;
            this.sign = sign;
            this.mode = mode;
            this.keyLicence = keyLicence;
        }
    }
}
