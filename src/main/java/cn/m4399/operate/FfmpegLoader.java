/*
 * Gets an FFmpeg native library for the device's primary CPU ABI at runtime and loads it with
 * System.load. startLoad runs at most once per instance; if a library was already loaded in this
 * process, it reports success at once. Otherwise requestAbiInfo asks the server whether an upgrade
 * exists for the ABI and the cached md5. When the response's RSA-signed md5 checks out, the loader
 * either loads the cached file or downloads a new one, saves its path, URL and md5 to encrypted
 * prefs, then verifies and loads it. Failures fall back to a valid cached copy or show a
 * retry/close dialog. Dialog fields are guarded by synchronized methods.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.DefaultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.FileDownloadTask;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.security.Md5Utils;
import cn.m4399.operate.video.edit.ui.LoadingProgressDialog;

public class FfmpegLoader {
    /**
     * Static, so it is shared by all instances in the process; once a load succeeds, later loaders
     * skip the network request.
     */
    private static final AtomicBoolean soLoaded = new AtomicBoolean(false);
    private static final SdkLogger logger = LogHelper.createLogger("Record");
    /**
     * Maps an ABI name to the type code the server expects; any ABI not listed here is reported as
     * unsupported.
     */
    private static final Map<String, String> abiCodes = new LinkedHashMap<>();
    private static final String abiLoadUrl =
            "https://m.gameapi.example/openapiv2/abiLoad-get.html";
    /**
     * Key passed to OpenApiUtils.signParams to sign the abiLoad request body.
     */
    private static final String signKey = "YOUR_SIGN_KEY";

    static {
        abiCodes.put("armeabi", "1");
        abiCodes.put("armeabi-v7a", "2");
        abiCodes.put("arm64-v8a", "3");
        abiCodes.put("x86", "4");
    }

    /**
     * Per-instance guard that makes a second startLoad on the same loader a no-op.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final FfmpegSoStore store = new FfmpegSoStore();
    private final Activity activity;
    private final ResultCallback<Void> callback;
    /**
     * Both dialog fields are read and written under this instance's monitor. While the failure
     * dialog is up, the progress dialog is kept hidden.
     */
    private LoadingProgressDialog progressDialog;
    private ConfirmDialog failureDialog;

    public FfmpegLoader(@NonNull Activity activity,
                        @NonNull ResultCallback<Void> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private void reportDefaultFailure() {
        notifyFailure("failure");
    }

    @NonNull
    private PublicKey loadPublicKey() throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        // The PEM armour and newlines are stripped below, leaving Base64 of an X.509
        // SubjectPublicKeyInfo that KeyFactory turns into an RSA key.
        String key = "-----BEGIN PUBLIC KEY-----\n" +
                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvDMUMZEzVPKL6MGvnmd3\n" +
                "MOFOePkthBE0ahRJAxjRy2l6LqM+upk0X/IEbK+x2ss51IWS+knVQFT+iq++/8ht\n" +
                "vmKeafIbUSiJPp+FzIYWnkTWV72J1VTrXVDkJCIdCSOmDzCznfOX5XihiflNFlpS\n" +
                "pgctV6pyhNr0guCUY61+GItViOpz2QnAs1Sbbr035lgQdSkThObzgvnPutwqYrGQ\n" +
                "ut8Xw5vOj180wpvUsQRVHncv5aJCEU9PMtbSm1zDPj9XkyVPVQnUCv4LJd7PRqCc\n" +
                "o1Kqk1TBBfjeCW0Qw+iDSpHQr+xpjOoNmBb7twEnmovKIG5XV60yfFXTAz3siIj+\n" +
                "6QIDAQAB\n" +
                "-----END PUBLIC KEY-----";

        byte[] bytes = Base64.decode(
                key.replaceAll(
                        "(-----BEGIN PUBLIC KEY-----)|\n|(-----END PUBLIC KEY-----)",
                        ""
                ),
                Base64.DEFAULT
        );
        return KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(bytes));
    }

    /**
     * The stored file is checked against the stored md5 on every load, including right after a
     * download.
     */
    private void loadLocalSo() {
        String soPath = store.getPath2();
        String md5 = store.getMd5();
        logger.debugObj("load local so: {0} {1}", soPath, md5);
        if (checkFileMd5(soPath, md5)) {
            if (loadSo(soPath)) {
                onLoadSuccess();
            } else {
                reportDefaultFailure();
            }
        } else {
            logger.debugObj("local so file corruption");
            // A mismatch deletes the file and wipes all stored entries, so the next run has an
            // empty md5 and must download again.
            clearSoCache();
            reportDefaultFailure();
        }
    }

    /**
     * Does nothing unless showLoadingDialog has created the dialog; used to bring it back after
     * the failure dialog closes.
     */
    private synchronized void showProgressDialog() {
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    /**
     * The file is deleted only when a path is stored. All four pref entries are then reset, with
     * upgrade time going to 0.
     */
    private void clearSoCache() {
        String soPath = store.getPath2();
        if (StringUtils.areAllNotEmpty(soPath)) {
            FileUtil.deleteFile(soPath);
        }
        store.setPath("");
        store.setDownloadUrl("");
        store.setMd5("");
        store.setUpgradeTime(0);
    }

    private void onLoadSuccess() {
        logger.verbose("ffmpeg dynamic load success");
        callback.onResult(Result.SUCCESS);
    }

    /**
     * Local path of the so:
     * {@code <filesDir>/<library dir>/ffmpeg/ffmpeg_<abi>_<md5>.so},
     * private to the current app.
     */
    @NonNull
    private File getSoFile(@NonNull Context context,
                           @NonNull String abi,
                           @NonNull String md5) {
        // Example: abi "arm64-v8a" with md5 "ab12" gives <filesDir>/<library
        // dir>/ffmpeg/ffmpeg_arm64-v8a_ab12.so, so libraries with different md5 values get
        // distinct files.
        File dir = new File(
                new File(context.getFilesDir(), SdkProvider.LIBRARY_NAME),
                "ffmpeg"
        );
        // The directory is created if needed before the path is returned, so the download task can
        // write straight into it.
        FileUtil.ensureDir(dir);
        return new File(dir, "ffmpeg_" + abi + '_' + md5 + ".so");
    }

    /**
     * The long byte counts are narrowed to int before they reach the dialog.
     */
    private synchronized void updateProgress(long now, long total) {
        if (progressDialog != null) {
            progressDialog.setMax((int) total);
            progressDialog.setProgress((int) now);
        }
    }

    /**
     * Retry reports SUCCESS and Close reports FAILURE to the given callback. If the activity is no
     * longer alive, FAILURE is reported at once. If a failure dialog is already showing, the call
     * returns without invoking this callback.
     */
    private synchronized void showUpgradeFailureDialog(
            @NonNull final ResultCallback<Void> callback) {
        if (failureDialog != null) {
            return;
        }
        if (!AppChecker.isActivityAlive(activity)) {
            logger.error("activity no valid");
            callback.onResult(Result.FAILURE);
            return;
        }

        BaseDialog.Params params = new BaseDialog.Params()
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setTitle(ResUtils.getStringId(
                        "m4399_ope_video_edit_upgrade_library_failure_title"))
                .setCancelable(false)
                .setPositiveButton(
                        ResUtils.getStringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.SUCCESS);
                            }
                        }
                )
                .setNegativeButton(
                        ResUtils.getStringId("m4399_action_close"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callback.onResult(Result.FAILURE);
                            }
                        }
                );
        // The dialog is not cancelable, so only the two buttons can close it.
        failureDialog = new ConfirmDialog(activity, params,
                        ResUtils.getStringId(
                                "m4399_ope_video_edit_upgrade_library_failure_message")
        );
        failureDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clearing the field lets the next failure show a dialog again; the progress
                // dialog is then reshown if it exists.
                failureDialog = null;
                showProgressDialog();
            }
        });
        failureDialog.show();
    }

    private void notifyFailure(@NonNull String msg) {
        logger.debugObj("ffmpeg dynamic load failure: {0}", msg);
        // Every load failure reaches the caller as code 3 with a message.
        callback.onResult(new Result<>(3, false, msg));
    }

    private void saveSoInfo(@NonNull String downloadUrl,
                            @NonNull String soPath,
                            @NonNull String md5) {
        // The cache is cleared first, which deletes the file at the previously stored path before
        // the new values are written.
        clearSoCache();
        store.setPath(soPath);
        store.setDownloadUrl(downloadUrl);
        store.setMd5(md5);
        // The upgrade time is stored as the current wall-clock milliseconds.
        store.setUpgradeTime(System.currentTimeMillis());
    }

    private boolean isLocalSoValid() {
        return checkFileMd5(store.getPath2(), store.getMd5());
    }

    // The sign must decrypt with the public key to the announced md5
    private boolean verifySignature(@NonNull SoUpgradeInfo info) {
        // Any error, such as bad Base64, a wrong key, bad padding or a wrong length, is logged and
        // counted as a failed check. The match must be exact: the decrypted UTF-8 text must equal
        // the md5 string.
        try {
            byte[] bytes = decryptRsa(Base64.decode(info.getSign(), Base64.DEFAULT));
            return new String(bytes, "UTF-8").equals(info.getMd5());
        } catch (Throwable throwable) {
            logger.error(throwable.getMessage());
        }
        return false;
    }

    private boolean checkFileMd5(@NonNull String soPath,
                                 @NonNull String md5) {
        // An empty path or empty md5 yields false without touching the file.
        return StringUtils.areAllNotEmpty(soPath) && StringUtils.areAllNotEmpty(md5)
                && Md5Utils.checkMd5(soPath, md5);
    }

    private void requestAbiInfo() {
        // Only the primary ABI is used; for example "x86_64" is not in abiCodes, so it fails here
        // without any request.
        final String abi = Build.CPU_ABI;
        final String type = getAbiCode(abi);
        if (type == null) {
            notifyFailure(ResUtils.getString2(
                    ResUtils.getStringId("m4399_ope_video_edit_not_support_abi")));
            return;
        }

        Map params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("gamekey", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("type", type);
        // The cached md5, or "" when nothing is cached, is sent so the server can decide whether
        // an upgrade is needed.
        params.put("md5", store.getMd5());
        Map<String, String> signedParams = OpenApiUtils.signParams(abiLoadUrl, params, signKey);
        Request.post()
                .setUrl(abiLoadUrl)
                .setLogging(logger)
                .addBodyParams(signedParams)
                .executeTyped(
                        SoUpgradeInfo.class,
                        new ResultCallback<SoUpgradeInfo>() {
                            @Override
                            public void onResult(Result<SoUpgradeInfo> result) {
                                // A failed request and a response whose sign does not verify are
                                // handled the same way, by falling back to prepareSo.
                                if (!result.isSuccess()
                                        || !verifySignature(result.getData())) {
                                    prepareSo();
                                    return;
                                }

                                SoUpgradeInfo info = result.getData();
                                // If no upgrade is needed, the cached file is loaded; loadLocalSo
                                // still rejects it if the stored md5 does not match.
                                if (!info.isUpgrade()) {
                                    loadLocalSo();
                                    return;
                                }

                                String soPath = getSoFile(activity, abi, info.getMd5())
                                        .getPath();
                                downloadSo(info.getUrl(), soPath, info.getMd5());
                            }
                        }
                );
    }

    private void downloadSo(@NonNull final String url,
                            @NonNull final String path,
                            @NonNull final String md5) {
        // The task receives url, path and md5 and reports an md5 mismatch through a message that
        // is recognized by comparing it to the download-md5-error string.
        new FileDownloadTask(
                new DefaultCallback<Void>() {
                    @Override
                    public void onResult(Result<Void> result) {
                        super.onResult(result);
                        boolean success = result.isSuccess();
                        boolean checkFail = ResUtils.getString2(
                                ResUtils.getStringId("m4399_download_error_md5"))
                                .equals(result.getMessage());
                        // Only a clean download is recorded in prefs. The following loadLocalSo
                        // verifies the md5 again before calling System.load.
                        if (success && !checkFail) {
                            saveSoInfo(url, path, md5);
                            loadLocalSo();
                        } else {
                            if (checkFail) {
                                // A file that failed the md5 check is deleted; any other failure
                                // keeps the file, and both cases lead to the retry dialog.
                                FileUtil.deleteFile(path);
                            }
                            retryDownload(url, path, md5);
                        }
                    }

                    @Override
                    public void onProgress(long... values) {
                        super.onProgress(values);
                        // values[0] is passed as the bytes done and values[1] as the total.
                        updateProgress(values[0], values[1]);
                    }
                },
                Collections.singletonMap("Referer", abiLoadUrl)
        ).execute(url, path, md5);
    }

    @SuppressLint("UnsafeDynamicallyLoadedCode")
    private boolean loadSo(@NonNull String soPath) {
        // System.load needs an absolute path; an UnsatisfiedLinkError or any other Throwable is
        // logged and turned into false.
        boolean loaded = false;
        try {
            System.load(soPath);
            markLoaded(soPath);
            loaded = true;
        } catch (Throwable throwable) {
            logger.error(throwable.getMessage());
        }
        return loaded;
    }

    private void prepareSo() {
        // Used when the server response can't be used: a cached copy whose md5 still matches is
        // loaded; otherwise the user can retry, which calls the server again.
        if (isLocalSoValid()) {
            loadLocalSo();
        } else {
            showUpgradeFailureDialog(new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> r) {
                    if (r.isSuccess()) {
                        requestAbiInfo();
                    } else {
                        reportDefaultFailure();
                    }
                }
            });
        }
    }

    /**
     * Marks the so as loaded for this process.
     */
    private void markLoaded(@NonNull String soPath) {
        // Sets only the process-wide flag checked by startLoad.
        soLoaded.set(true);
    }

    private void retryDownload(@NonNull final String downloadUrl,
                               @NonNull final String path,
                               @NonNull final String md5) {
        // Retry repeats the same download with the same url, path and md5, without asking the
        // server again.
        showUpgradeFailureDialog(new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> r) {
                if (r.isSuccess()) {
                    downloadSo(downloadUrl, path, md5);
                } else {
                    reportDefaultFailure();
                }
            }
        });
    }

    @Nullable
    private String getAbiCode(@NonNull String abi) {
        // Example: "arm64-v8a" gives "3"; any name not among the four keys gives null.
        if (abiCodes.containsKey(abi)) {
            return abiCodes.get(abi);
        }
        return null;
    }

    public synchronized void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The field is cleared so that a later showLoadingDialog can build a new dialog.
            progressDialog = null;
        }
    }

    public synchronized void showLoadingDialog() {
        if (progressDialog != null) {
            return;
        }
        // A dialog is created at most once while the field is set, and never for an activity that
        // is no longer alive.
        if (!AppChecker.isActivityAlive(activity)) {
            logger.error("activity no valid");
            return;
        }

        BaseDialog.Params params = new BaseDialog.Params()
                .setContentLayout(ResUtils.getLayoutId("m4399_ope_ffmpeg_upgrade_progress_dialog"))
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setTheme(ResUtils.getStyleId("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setTitle(ResUtils.getStringId("m4399_ope_loading"));
        progressDialog = new LoadingProgressDialog(activity, params) {
            @Override
            protected void initView() {
                super.initView();
                // The bar starts at 0 of 100 until the first progress callback replaces the max
                // with the real total.
                setMax(100);
                setProgress(0);
            }
        };
        // If a failure dialog is open, the progress dialog is created but stays hidden until that
        // dialog is dismissed.
        if (failureDialog == null) {
            progressDialog.show();
        }
    }

    public void startLoad() {
        if (!started.compareAndSet(false, true)) {
            return;
        }

        // If another instance already loaded the library in this process, the caller gets success
        // with no request or dialog.
        if (soLoaded.get()) {
            onLoadSuccess();
        } else {
            requestAbiInfo();
        }
    }

    @NonNull
    public byte[] decryptRsa(@NonNull byte[] bytes) throws
            NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, InvalidKeySpecException, InvalidKeyException {
        // The data is decrypted with the public key under PKCS#1 v1.5 padding, so only data
        // encrypted with the matching private key passes; the key is rebuilt on every call.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, loadPublicKey());
        return cipher.doFinal(bytes);
    }

    /**
     * The server reply is accepted only when code is 200 and result is non-empty. Missing string
     * fields parse as "", and isUpgrade is true only for the value 1.
     */
    private static class SoUpgradeInfo implements ResponseParser {
        private boolean upgrade;
        private String time;
        private String md5;
        private String url;
        private String sign;

        public boolean isUpgrade() {
            return upgrade;
        }

        @NonNull
        public String getMd5() {
            return md5;
        }

        @NonNull
        public String getSign() {
            return sign;
        }

        @NonNull
        public String getTime() {
            return time;
        }

        @NonNull
        public String getUrl() {
            return url;
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject content) {
            return new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result")
                    .check(content);
        }

        @Override
        public void parse(JSONObject content) {
            this.md5 = content.optString("md5");
            this.url = content.optString("url");
            this.upgrade = content.optInt("isUpgrade", 0) == 1;
            this.time = content.optString("time");
            this.sign = content.optString("sign");
        }
    }

    /**
     * Keeps all four values as strings in EncryptedPrefs. An empty path or md5 means nothing is
     * cached, and the upgrade time is kept as a decimal string that defaults to "0".
     */
    private static class FfmpegSoStore {
        private static final String soPathKey = "ffmpeg_so_path";
        private static final String soMd5Key = "ffmpeg_so_md5";
        private static final String soDownloadUrlKey = "ffmpeg_so_download_url";
        private static final String soUpgradeTimeKey = "ffmpeg_so_upgrade_time";

        @NonNull
        public String getDownloadUrl() {
            return EncryptedPrefs.readString(soDownloadUrlKey, "");
        }

        public void setUpgradeTime(long time) {
            EncryptedPrefs.writeString(soUpgradeTimeKey, String.valueOf(time));
        }

        public void setDownloadUrl(@NonNull String url) {
            EncryptedPrefs.writeString(soDownloadUrlKey, url);
        }

        @NonNull
        public String getMd5() {
            return EncryptedPrefs.readString(soMd5Key, "");
        }

        public void setMd5(@NonNull String md5) {
            EncryptedPrefs.writeString(soMd5Key, md5);
        }

        @NonNull
        public String getPath2() {
            return EncryptedPrefs.readString(soPathKey, "");
        }

        public void setPath(@NonNull String path) {
            EncryptedPrefs.writeString(soPathKey, path);
        }

        public long getUpgradeTime() {
            return Long.parseLong(EncryptedPrefs.readString(soUpgradeTimeKey, "0"));
        }
    }
}
