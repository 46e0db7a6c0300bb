/*
 * Asks the server whether an external implementation is available, and on success downloads it
 * before answering. The request sends the SDK's base parameters plus the SDK name, the handler
 * interface's class name and the built-in version code. The typed response is a RemoteDescriptor.
 * A failed request is reported to the check track and passed straight to the callback. A
 * successful one starts a new thread running ApkDownloader, whose result is handed to the callback
 * together with the descriptor and then reported to the download track. Every stage is tracked
 * under the digest the caller supplies.
 */
package cn.m4399.operate.dll;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import cn.m4399.operate.api.QuitGameHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/**
 * Check if there's a new version of the implementation
 */
class DllVersionChecker {
    private static final String CHECK_URL = "https://dll.api.example/dll-check.html";

    public static void checkVersion(
            String implApkDigest, DefaultCallback<DllDescriptor> callback) {
        DllLoader.log.info("check external dll version");

        final JsonMap<String, String> params = SdkProvider.instance().baseParams();
        // The toMatch value 653 is the same as the versionCode set by
        // DllDescriptor.createDefault().
        params.putItem("sdk", "operate")
                .putItem("interfaceClass", QuitGameHandler.class.getName())
                .putItem("toMatch", String.valueOf(653));

        // RemoteDescriptor implements ResponseParser and is the type the response is turned into.
        final Class<RemoteDescriptor> pojoClass = RemoteDescriptor.class;
        final Request request = Request.post()
                .setUrl(CHECK_URL)
                .setLogging(DllLoader.log)
                .addBodyParams(params);

        request.executeTyped(pojoClass, new ResultCallback<RemoteDescriptor>() {

            @Override
            public void onResult(Result<RemoteDescriptor> result) {
                // Report result to analyzer
                final DllTrack journeyCheck =
                        DllTrack.checkVersion(implApkDigest).put("url", request.buildUrl());
                if (!result.isSuccess()) {
                    journeyCheck.reportResult(result);

                    // Re-wraps the failed result in the DllDescriptor result type that the
                    // callback expects.
                    callback.onResult(new Result<>(result));
                    return;
                }
                final RemoteDescriptor descriptor = result.getData();
                journeyCheck.withDescriptor(descriptor).reportResult(result);

                final DllTrack jonurneyDownload =
                        DllTrack.downloadApk(implApkDigest).withDescriptor(descriptor);
                DllLoader.log.info("parse external dll version: {0}", descriptor);

                // Downloading happens on a thread of its own, so for a successful check the
                // caller's callback runs on that thread, not on the request callback's.
                final Thread thread = new Thread(new ApkDownloader(
                        descriptor,
                        new ResultCallback<Void>() {
                            @Override
                            public void onResult(Result<Void> dr) {
                                DllLoader.log.info("download external dll: {0}", dr);
                                callback.onResult(new Result<>(dr, descriptor));
                                // Report result after callback
                                jonurneyDownload.reportResult(dr);
                            }
                        }));
                thread.start();
            }
        });
    }

    /**
     * The descriptor returned by the version check. Its workspace is "external", so getApkPath()
     * points to the file ApkDownloader writes, and artUrl is where that file is downloaded from.
     */
    static class RemoteDescriptor extends DllDescriptor implements ResponseParser {
        String artUrl;

        @Override
        public boolean isSuccess(int status, JSONObject json) {
            // The check fails if the HTTP status is not 200, if the body's code is not 200, or if
            // its "result" field is empty.
            if (status != 200) {
                return false;
            }
            JsonChecker jsonChecker = new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result");

            return jsonChecker.check(json);
        }

        @Override
        public void parse(JSONObject json) {
            this.sdk = json.optString("sdk");
            this.versionName = json.optString("versionName");
            this.versionCode = json.optInt("versionCode");
            this.createdAt = json.optString("createdAt");
            this.implApk = json.optString("implApk");
            this.implPkg = json.optString("implPkg");
            this.implClass = json.optString("implClass");
            this.artSize = json.optLong("artSize");
            this.artMd5 = json.optString("artMd5");
            this.artUrl = json.optString("artUrl");
            this.workspace = "external";
        }

        @NonNull
        @Override
        public String toString() {
            // Puts the external-only fields first, then appends the base description, which also
            // includes the resolved absolute apk path.
            return "DescriptorExt{" +
                    "createdAt='" + createdAt + '\'' +
                    ", artUrl='" + artUrl + '\'' +
                    ", artSize=" + artSize +
                    '}' +
                    ' ' + super.toString();
        }
    }
}
