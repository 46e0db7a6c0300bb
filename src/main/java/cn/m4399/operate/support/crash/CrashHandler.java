/*
 * Installs an uncaught-exception handler that writes crash reports to a "crash" folder under the
 * SDK main directory and then passes every crash on to the previously installed handler. A report
 * is written only when the stack trace mentions the package prefix. It consists of device, app,
 * SDK and user fields as key=value lines, in a file named by the crash time. In non-debug builds,
 * install also starts CrashUploadTask to send any reports left in that folder.
 */
package cn.m4399.operate.support.crash;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_URL = "https://api.example/openapiv2/report-index.html";
    static final String CRASH_SUFFIX = ".crash";
    private static final String PACKAGE_PREFIX = "cn.m4399";
    /**
     * Static cache shared by all instances; it is computed on first use.
     */
    private static String abiList;

    private final String crashDir;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    /**
     * Joins the ABIs with single spaces: {"arm64-v8a","armeabi-v7a"} gives "arm64-v8a
     * armeabi-v7a". Before Lollipop the "+" element is joined the same way, giving "abi1 + abi2".
     */
    private String getAbiList() {
        if (!TextUtils.isEmpty(abiList)) {
            return abiList;
        }

        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, "+", Build.CPU_ABI2};
        }
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < abis.length; ++i) {
            if (i > 0) {
                buffer.append(" ");
                buffer.append(abis[i]);
            } else {
                buffer.append(abis[i]);
            }
        }
        abiList = buffer.toString();

        return abiList;
    }

    /**
     * For example "<crashDir>/12345.crash"; two crashes in the same millisecond share a path.
     */
    private String crashFilePath(long timestamp) {
        return crashDir + File.separator + timestamp + CRASH_SUFFIX;
    }

    /**
     * Prints the full trace, including causes, into memory so it can be searched and stored as
     * text.
     */
    private String stackTraceToString(Throwable throwable) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            throwable.printStackTrace(new PrintStream(os));
        } finally {
            IoUtils.closeQuietly(os);
        }
        return os.toString();
    }

    private boolean isAppCrash(String trace) {
        // Matches the prefix anywhere in the trace, including causes. ensureDir also recreates the
        // folder if it was removed after install.
        return trace.contains(PACKAGE_PREFIX) && FileUtil.ensureDir(crashDir);
    }

    /**
     * Writing reports needs a usable crash folder, so nothing is installed without one. Calling
     * this again chains a second CrashHandler in front of the first.
     */
    public static void install() {
        String crashDir = SdkCore.getOptions().getMainDir() + File.separator + "crash";
        if (FileUtil.ensureDir(crashDir)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(
                    crashDir,
                    Thread.getDefaultUncaughtExceptionHandler()));
            if (!SdkCore.isDebug()) {
                // Runs on the thread pool executor, so other AsyncTasks don't queue it behind
                // them.
                new CrashUploadTask().executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        crashDir,
                        REPORT_URL);
            }
        }
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {
        String trace = stackTraceToString(e);

        if (isAppCrash(trace)) {
            try {
                long errorTime = System.currentTimeMillis();
                SdkCore.InfoProvider infoProvider = SdkCore.getInfoProvider();
                SdkCore.Options options = SdkCore.getOptions();

                // Keys and values are written as given; the trace is stored under error_msg.
                JsonMap<String, String> itemMap = new JsonMap<String, String>()
                        .putItem("device_id", SdkCore.getHostProvider().getDeviceId())
                        .putItem("device_model", Build.MODEL)
                        .putItem("device_model_version", Build.VERSION.RELEASE)
                        .putItem("device_plateform_type", "Android")
                        .putItem("device_network_type", DeviceInfo.getNetworkType())
                        .putItem("device_abi_list", getAbiList())
                        .putItem("app_game_key", options.appId)
                        .putItem("app_version", AppUtils.getVersionName2() + "+" + AppUtils.getVersionCode() )
                        .putItem("app_pkg_name", SdkCore.getAppContext().getPackageName())
                        .putItem("app_runtime", AppUtils.getChannel())
                        .putItem("sdk_name", options.sdkChannel)
                        .putItem("sdk_version", options.sdkVersion)
                        .putItem("user_id", infoProvider.getChannel())
                        .putItem("user_name", infoProvider.name())
                        .putItem("user_state", infoProvider.getAppKey())
                        .putItem("error_time", String.valueOf(errorTime))
                        .putItem("error_msg", trace);

                // false overwrites any existing file at this path rather than appending.
                FileWriter writer = new FileWriter(crashFilePath(errorTime), false);
                try {
                    // Produces lines such as "device_model=X". The trace has its own line breaks,
                    // so error_msg spans several lines.
                    String log = itemMap.join("%s=%s", "\n");
                    writer.write(log);
                    writer.close();
                } finally {
                    IoUtils.closeQuietly(writer);
                }
            } catch (Exception io) {
                io.printStackTrace();
                SdkCore.logger.d("Write trace message failed, {0}", io.getMessage());
            }
        }

        // Keeps the process's earlier crash behaviour once the report is written.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
