package cn.m4399.operate.support;

import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

/**
 * <p>
 * A util for logging, print normal, error and debug log according the log level, and present the
 * caller name in the log.
 * </p>
 */
public class SdkLog {
    private static final int MAX_CHUNK_LENGTH = 2048;

    // Log tag
    private static String TAG;
    // Enable log when the platform is debug.
    private static boolean debugEnabled;
    // Log level
    private static int level;

    /**
     * Calling without extra arguments passes an empty array, so the message still goes through
     * String.format and any '%' in it must be written '%%'.
     */
    private static String formatMessage(String message, Object... args) {
        if (args != null) {
            message = String.format(Locale.US, message, args);
        }

        String caller = "<unknown>";
        // Extract the caller from the stack trace, and format the message: "[TID] caller: message".
        StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
        // Index 0 is this method and 1 the public SdkLog method, so 2 is the caller of that public
        // method.
        for (int i = 2; i < trace.length; i++) {
            Class<?> clazz = trace[i].getClass();
            if (!clazz.equals(SdkLog.class)) {
                String callingClass = trace[i].getClassName();
                // Example: a.b.Outer$Inner becomes Inner, while a.b.Outer$1 stays Outer$1.
                String outerClass = callingClass.substring(callingClass.lastIndexOf('.') + 1);
                String innerClass = outerClass.substring(outerClass.lastIndexOf('$') + 1);

                // Anonymous classes are numbered, so keep the enclosing class name for them.
                String tag = TextUtils.isDigitsOnly(innerClass) ? outerClass : innerClass;
                caller = tag + "." + trace[i].getMethodName();
                break;
            }
        }

        // Output looks like "[12] Inner.run: text".
        return String.format(Locale.US, "[%d] %s: %s",
                Thread.currentThread().getId(), caller, message);
    }

    /**
     * Splits long text into 2048-char entries; 5000 chars print as 2048, 2048 and 904. Exactly
     * 2048 still takes the loop and prints once.
     */
    private static void printChunked(String messages) {
        final int allowedLength = MAX_CHUNK_LENGTH;
        final int length = messages.length();

        if (length < allowedLength) {
            Log.e(TAG, messages);
        } else {
            for (int start = 0; start < length; ) {
                final int end = start + allowedLength;
                if (length <= end) {
                    Log.e(TAG, messages.substring(start));
                    break;
                } else {
                    Log.e(TAG, messages.substring(start, end));
                }

                start += allowedLength;
            }
        }
    }

    /**
     * Detect the debug state according the platform and SDK's build type, and save it.
     *
     * @param sdkBuildType build type of the SDK.
     */
    static void init(String logTag, String sdkBuildType) {
        // logTag must not be null.
        TAG = logTag.toUpperCase();
        // From adb can turn on debug log.
        debugEnabled = Log.isLoggable(TAG, Log.VERBOSE) ||
                        "debug".equalsIgnoreCase(sdkBuildType);
    }

    /**
     * DEBUG and VERBOSE pass the level <= DEBUG checks below, INFO blocks them. Call after init,
     * which sets debugEnabled.
     */
    static void setDebugMode(boolean debug) {
        if (debug) {
            // Print level-checked logs when debugging application.
            level = Log.DEBUG;
        } else {
            // Otherwise print level-checked logs only when debug log is enabled.
            level = debugEnabled ? Log.VERBOSE : Log.INFO;
        }
    }

    /**
     * Print the <tt>message</tt> when the log level is at most DEBUG. The caller's name and
     * thread id are automatically added before the message.
     *
     * @param message The object to be logged.
     */
    public static void logError(Object message) {
        if (level <= Log.DEBUG) {
            Log.e(TAG, formatMessage("%s", String.valueOf(message)));
        }
    }

    public static void logErrorFormat(String message, Object... args) {
        if (level <= Log.DEBUG) {
            Log.e(TAG, formatMessage(message, args));
        }
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Always print the <tt>message</tt>. The caller's name and thread id are automatically added
     * before the message.
     *
     * @param message The object to be logged.
     */
    public static void forceLogError(Object message) {
        Log.e(TAG, formatMessage("%s", String.valueOf(message)));
    }

    /**
     * Always print the <tt>message</tt>. The caller's name and thread id are automatically added
     * before the message.
     *
     * @param message The object to be logged.
     */

    public static void forceLogMessage(String message, Object... args) {
        Log.e(TAG, formatMessage(message, args));
    }

    /**
     * Always print the stack trace of the <tt>throwable</tt>. The caller's name and thread id are
     * automatically added before the message.
     *
     * @param throwable The throwable to be logged.
     */
    public static void logErrorWithThrowable(Throwable throwable, String message, Object... args) {
        Log.e(TAG, formatMessage(message, args), throwable);
    }

    public static void forceLogErrorFormat(String message, Object... args) {
        Log.e(TAG, formatMessage(message, args));
    }

    public static void debugLog(Object message) {
        // Print only when debug log is enabled.
        if (debugEnabled) {
            printChunked(formatMessage("%s", String.valueOf(message)));
        }
    }

    public static void debugLogFormat(String message, Object... args) {
        // Print only when debug log is enabled.
        if (debugEnabled) {
            printChunked(formatMessage(message, args));
        }
    }

    /**
     * Always print the <tt>message</tt> as a "what a terrible failure" log.
     *
     * @param message The object to be logged.
     */
    public static void wtfFormat(String message, Object... args) {
        Log.wtf(TAG, formatMessage(message, args));
    }

    /**
     * Always print the exception and the <tt>message</tt> as a "what a terrible failure" log.
     *
     * @param throwable The throwable to be logged.
     */
    public static void wtfWithThrowable(Throwable throwable, String message, Object... args) {
        Log.wtf(TAG, formatMessage(message, args), throwable);
    }
}
