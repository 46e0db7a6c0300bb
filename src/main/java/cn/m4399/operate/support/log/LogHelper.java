/*
 * Sets up the SDK's java.util.logging loggers and applies a logging configuration. createLogger
 * wraps a named Logger in an SdkLogger, records names other than the built-in ones in
 * CUSTOM_LOGGERS, and sets FINER when the OPERATE tag is loggable at VERBOSE; the static block
 * then fixes the levels of the two built-in loggers. writeLogs remembers the options' log
 * directory for findLatestLogFile, then passes the options through LogConfigBuilder, whose
 * configuration text is logged and applied. LogOptions is a fluent holder whose resolveMisc
 * chooses the misc JSON from the debug flag, a file, or an in-memory default.
 */
package cn.m4399.operate.support.log;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps to implement detailed logging configuration among sketch, develop and operate modules.
 */
public class LogHelper {

    static final String SKETCH = "SKETCH";
    static final String DEVELOPER = "DEVELOPER";
    static final String OPERATE = "OPERATE";

    /**
     * Logger for sketch only.
     */
    public static final SdkLogger SKETCH_LOGGER = createLogger(SKETCH);
    /**
     * Logger for developer only.
     */
    public static final SdkLogger DEVELOPER_LOGGER = createLogger(DEVELOPER);
    /**
     * Known loggers.
     */
    final static Set<String> KNOWN_LOGGERS = new TreeSet<>();

    /**
     * Customized loggers
     */
    protected final static Set<String> CUSTOM_LOGGERS = new ConcurrentSkipListSet<>();

    /**
     * Set by writeLogs and read by findLatestLogFile; it is null until writeLogs runs with a
     * directory.
     */
    private static String logDir;

    static {
        // These levels are set after createLogger has run for both loggers, so they replace any
        // FINER it chose. SKETCH ends at FINER and DEVELOPER at OFF until writeLogs is called with
        // verbose set.
        SKETCH_LOGGER.setLevel(Level.FINER);
        KNOWN_LOGGERS.add(SKETCH);

        DEVELOPER_LOGGER.setLevel(Level.OFF);
        KNOWN_LOGGERS.add(DEVELOPER);
    }

    /**
     * Returns a new instance of Logger.
     *
     * @param name the name of Logger.
     * @return instance of Logger.
     */
    @NonNull
    public static SdkLogger createLogger(@NonNull String name) {
        // CUSTOM_LOGGERS is still null while the static loggers above are created.
        if (!name.equals(SKETCH) && !name.equals(DEVELOPER) && CUSTOM_LOGGERS != null) {
            CUSTOM_LOGGERS.add(name);
        }
        final SdkLogger sdkLogger = new SdkLogger(Logger.getLogger(name));
        // Always use FINER as the minimum log level if the debug flag is set in Android system.
        if (Log.isLoggable(OPERATE, Log.VERBOSE)) {
            sdkLogger.setLevel(Level.FINER);
        }
        return sdkLogger;
    }

    public static String findLatestLogFile() {
        if (logDir != null) {
            File[] logs = new File(logDir).listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.matches("jul-.*-.*.txt");
                }
            });
            // listFiles returns null when the directory is missing or unreadable, which, like
            // having no match, yields null. A linear scan keeps the newest modification time; on
            // equal times the file listed first wins, so times 5, 9, 9 pick the second file.
            if (logs != null && logs.length > 0) {
                File latestLog = logs[0];
                for (File log : logs) {
                    if (log.lastModified() > latestLog.lastModified()) {
                        latestLog = log;
                    }
                }
                return latestLog.getAbsolutePath();
            }
        }

        return null;
    }

    /**
     * Write logs by configurations.
     *
     * @param options where the options are parsed from units which depend on SDK.
     */
    public static void writeLogs(LogOptions options) {
        final String logDir = options.logDir;
        // Stored even when null, which clears a directory from an earlier call, so
        // findLatestLogFile then returns null.
        LogHelper.logDir = logDir;
        if (logDir != null) {
            final File logDirFile = new File(logDir);
            if (!logDirFile.exists()) {
                Boolean mkdirs = logDirFile.mkdirs();
                // The doubled single quotes are MessageFormat escapes, so the logged text reads
                // Create log dir 'path' success? true.
                SKETCH_LOGGER.information("Create log dir ''{0}'' success? {1}", logDir, mkdirs);
            }
        }

        // verbose only raises DEVELOPER from OFF to FINE; when it is false, the current level is
        // left unchanged.
        if (options.verbose) {
            DEVELOPER_LOGGER.setLevel(Level.FINE);
        }
        SKETCH_LOGGER.information(options.toString());

        // The builder is created from the dependency map, and builds the text from the full
        // options. That text is logged before it is applied, so the applied configuration appears
        // in the sketch log.
        final LogConfigBuilder builder = new LogConfigBuilder(options.withDepends);
        final String configContent = builder.buildConfig(options);

        SKETCH_LOGGER.information(configContent);
        builder.apply(configContent);
    }

    /**
     * Options for describes the details of logging.
     */
    public static class LogOptions {
        private JSONObject misc = new JSONObject();
        String miscPath;
        /**
         * Maps a name to the logger names listed with it; addDepends replaces any list already
         * stored under the same name.
         */
        Map<String, List<String>> withDepends = new HashMap<>();
        boolean verbose = false;
        String logDir;
        String buildType = "release";

        private JSONObject readMiscFile(String miscFile) {
            if (miscFile != null) {
                File jsonFile = new File(miscFile);
                if (FileUtil.isReadable(jsonFile)) {
                    String content = FileUtil.readFile(jsonFile);
                    if (!TextUtils.isEmpty(content)) {
                        try {
                            // Carriage returns, newlines and tabs are stripped before parsing,
                            // including any inside string values. A null path, an unreadable or
                            // empty file, or invalid JSON all yield null; invalid JSON also logs a
                            // warning.
                            return new JSONObject(content.replaceAll("[\r\n\t]", ""));
                        } catch (JSONException e) {
                            SKETCH_LOGGER.warn("Try read local misc file but failed: {0}", e.getMessage());
                        }
                    }
                }
            }

            return null;
        }

        private JSONObject debugMisc() {
            if (Log.isLoggable(OPERATE.toUpperCase(), Log.VERBOSE)) {
                try {
                    return new JSONObject("{\"level\":\"finer\",\"console_handler\":{\"level\":\"finer\"}}");
                } catch (JSONException e) {
                    // Ignored
                }
            }

            return null;
        }

        /**
         * Priority order: first the built-in FINER misc when the OPERATE tag is loggable at
         * VERBOSE, then the file at miscPath, then the object from setMisc, which starts as an
         * empty JSONObject.
         */
        JSONObject resolveMisc() {
            JSONObject misc = debugMisc();
            if (misc != null) {
                return misc;
            }

            misc = readMiscFile(miscPath);
            if (misc != null) {
                return misc;
            }

            return this.misc;
        }

        public LogOptions setBuildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public LogOptions setVerbose(boolean verbose) {
            this.verbose = verbose;
            return this;
        }

        public LogOptions setLogDir(String path) {
            this.logDir = path;
            return this;
        }

        public LogOptions setMiscPath(String path) {
            this.miscPath = path;
            return this;
        }

        public LogOptions setMisc(JSONObject misc) {
            this.misc = misc;
            return this;
        }

        public LogOptions addDepends(String name, String[] loggers) {
            withDepends.put(name, Arrays.asList(loggers));
            return this;
        }

        public LogOptions setWithDepends(Map<String, List<String>> loggers) {
            this.withDepends = loggers;
            return this;
        }

        @NonNull
        @Override
        public String toString() {
            return "Options{" +
                    "misc=" + misc +
                    ", withDepends=" + withDepends +
                    ", logDir='" + logDir + '\'' +
                    ", buildType='" + buildType + '\'' +
                    '}';
        }
    }
}
