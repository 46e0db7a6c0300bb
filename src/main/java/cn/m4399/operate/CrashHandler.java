/*
 * Installs a process-wide uncaught-exception handler that saves crashes involving SDK frames as
 * JSON files and uploads them later. install creates a crash directory under the SDK storage dir
 * and puts the handler in front of whatever default handler was already set. Outside debug mode it
 * also queues a CrashReporter on the SDK executor. On a crash, uncaughtException turns the stack
 * trace into a crash-subject ErrorReportEvent payload and saves it as <millis>.crash.
 * CrashReporter sends every .crash file in that directory and deletes each one after sending, so
 * files left by earlier runs are uploaded on a later start.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.persist.FileUtil;

/** 异常处理类，封装异常日志上传。由于是写入到本地文件，可能存在磁盘操作异常。 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String REPORT_KEY = "onekey_report_error";
    /**
     * Handler that was the default before install. Every crash is passed on to it after the file
     * is written, so any earlier crash handling still runs.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    private final String directory;
    static final String CRASH_SUFFIX = ".crash";
    private static final String PACKAGE_PREFIX = "cn.m4399";

    private CrashHandler(String dir, Thread.UncaughtExceptionHandler previous) {
        previousHandler = previous;
        directory = dir;
    }

    /**
     * Names the file after the crash time in milliseconds: 1700000000000 gives
     * <directory>/1700000000000.crash. Two crashes in the same millisecond share one name, and the
     * later write replaces the earlier one.
     */
    private String crashFilePath(long time) {
        return directory + File.separator + time + CRASH_SUFFIX;
    }

    /**
     * Captures the full printStackTrace output, including causes, as an in-memory string.
     */
    private String stackTraceToString(Throwable e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            e.printStackTrace(new PrintStream(baos));
        } finally {
            try {
                baos.close();
            } catch (IOException e1) {
                SdkLog.forceLogMessage("Close stream failed: %s", e1.getMessage());
            }
        }
        return baos.toString();
    }

    /**
     * 设置应用程序异常捕获处理器，并在非 debug 模式下启动异常日志上传功能。
     */
    public static void install() {
        final String dir = SdkCore.getOptions().getStorageDir() + File.separator + "crash";
        // If the crash directory cannot be ensured, neither the handler nor the uploader is set
        // up.
        if (!FileUtil.ensureDir(dir)) {
            return;
        }

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler crashHandler = new CrashHandler(dir, previous);
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        // Debug runs keep the handler but skip uploading, so crash files stay on disk until a
        // later non-debug start.
        if (SdkCore.isDebug()) {
            return;
        }
        // 上传异常日志
        SdkCore.getExecutor().submit(new CrashReporter(dir));
    }

    /**
     * Only traces whose text contains cn.m4399 anywhere, in a frame or a message, are saved, and
     * only if the directory can still be ensured at crash time.
     */
    private boolean shouldReport(String stackTrace) {
        return stackTrace.contains(PACKAGE_PREFIX) && FileUtil.ensureDir(directory);
    }

    @Override
    public void uncaughtException(@NonNull Thread t, @NonNull Throwable e) {

        String stackTrace = stackTraceToString(e);

        if (shouldReport(stackTrace)) {
            try {
                long time = System.currentTimeMillis();
                JSONObject data =
                        new ErrorReportEvent()
                                .setSubject(ErrorReportEvent.TYPE_CRASH)
                                .putString("stackTrace", stackTrace)
                                .buildPayload();

                // false opens the file in overwrite mode, not append mode.
                Writer writer = new FileWriter(crashFilePath(time), false);
                try {
                    writer.write(data.toString());
                } finally {
                    writer.close();
                }
            } catch (Exception e1) {
                e1.printStackTrace();
                SdkLog.forceLogMessage("Write trace message failed, %s", e1.getMessage());
            }
        }

        // Reached whether or not the crash was saved.
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }

    private static class CrashReporter implements Runnable {
        private final String directory;

        public CrashReporter(String dir) {
            directory = dir;
        }

        /**
         * Returns an empty array when the directory is missing. listFiles itself can still return
         * null, which the caller checks.
         */
        private File[] listCrashFiles(String path) {
            File crashDir = new File(path);
            if (!crashDir.exists()) {
                SdkLog.debugLogFormat("Parent of exception files not exists: %s", path);
                return new File[0];
            }

            return crashDir.listFiles(
                    new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return pathname.getName().endsWith(CRASH_SUFFIX);
                        }
                    });
        }

        private void reportCrashFiles(String dir) {
            File[] crashes = listCrashFiles(dir);
            if (crashes == null || crashes.length <= 0) {
                return;
            }

            // Each file is deleted only after ReportRequest.send returns. Content that is not
            // valid JSON throws before the delete, so that file stays on disk for the next run.
            for (File file : crashes) {
                String content = FileUtil.readFile(file);
                try {
                    ReportRequest.send(REPORT_KEY, new JSONObject(content));
                    boolean deleted = file.delete();
                    SdkLog.debugLogFormat("Report crash %s, %s", file.getAbsolutePath(), deleted);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            reportCrashFiles(directory);
        }
    }
}
