/*
 * Builds a java.util.logging properties text from a JSON settings object and loads it into the
 * global LogManager. The constructor picks the base handler class once. buildConfig then writes
 * lines for the formatter, the base handler, an optional file handler, an optional WebSocket
 * handler, and FINER levels for the enabled loggers. It returns a "handlers = ..." line followed
 * by the accumulated lines. apply feeds that text to LogManager, which replaces the current
 * configuration.
 */
package cn.m4399.operate.support.log;

import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.support.ReflectUtils;
import cn.m4399.operate.support.persist.IoUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.ConsoleHandler;
import java.util.logging.LogManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generate log config.
 */
class LogConfigBuilder {

    /**
     * Default pattern used when the settings have no "formatter" key; every date and time part
     * reads positional argument 1, and arguments 3 to 8 are supplied by the formatter class.
     */
    static final String FORMAT =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";

    private static final String FORMAT_RELEASE =
            "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n";

    private static final String FILE_HANDLER_HANDLER = "java.util.logging.FileHandler";

    private static final String CHARSET = "utf-8";

    /**
     * FileHandler rotation settings: up to 5 files of at most 50000 bytes each.
     */
    private static final int FILE_COUNT = 5;

    private static final int FILE_LIMIT = 50000;

    private static final String WS_HANDLER_HANDLER =
            "cn.m4399.operate.support.log.WebSocketHandler";

    /**
     * Fallback values that appendWsField writes when the ws_handler settings lack host, port or
     * ws_id.
     */
    static final String WS_HOST = "203.0.113.10";
    static final int WS_PORT = 3000;
    static final String WS_ID = "YOUR_WS_ID";

    private static final String JSON_FORMATTER_CLASS =
            "cn.m4399.operate.support.log.JsonLogFormatter";
    /**
     * Collects property lines across calls and is never cleared, so a second buildConfig on the
     * same builder also returns the earlier lines.
     */
    private final StringBuilder output;
    /**
     * Maps a logger or group name to the names it pulls in; LoggerCollector walks these links.
     */
    private final Map<String, List<String>> loggerGroups;
    private final String handlerClass;
    private final String formatterClass;

    LogConfigBuilder(Map<String, List<String>> loggerGroups) {
        this.loggerGroups = loggerGroups;
        this.output = new StringBuilder();

        // Check whether LogcatHandler is present
        boolean android = false;
        try {
            // Passing false for initialize only checks that the class can be found, without
            // running its static initialisers.
            Class.forName("cn.m4399.operate.support.log.LogcatHandler", false,
                    getClass().getClassLoader());
            android = true;
        } catch (ClassNotFoundException ignore) {
        }

        // Use LogcatHandler above Android 5.0 when it is present and can be created
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && android
                && ReflectUtils.newInstance(LogcatHandler.class) != null) {
            // LogcatHandler is chosen only when the class is present, the API level is above
            // Lollipop and ReflectUtils can create an instance; otherwise ConsoleHandler is used,
            // with the same formatter.
            handlerClass = "cn.m4399.operate.support.log.LogcatHandler";
            formatterClass = "cn.m4399.operate.support.log.StringFormatter";
        } else {
            handlerClass = ConsoleHandler.class.getName();
            formatterClass = "cn.m4399.operate.support.log.StringFormatter";
        }
    }

    private static void loadConfig(InputStream inputStream) {
        try {
            // Errors are only printed, and the finally block closes the stream whether or not
            // reading succeeds.
            LogManager.getLogManager().readConfiguration(inputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    private void appendLine(String logger, String key, Object value) {
        // For example, ("java.util.logging.FileHandler", "count", 5) gives
        // "java.util.logging.FileHandler.count = 5\n"; Locale.ENGLISH keeps the number formatting
        // fixed.
        output.append(String.format(Locale.ENGLISH, "%1$s.%2$s = %3$s\n", logger, key, value));
    }

    private void appendLevelAndFilter(String logger, JSONObject handlerConf, String globalLevel,
            String globalFilter) {
        // A level on the handler overrides the global one and is upper-cased, so "info" becomes
        // "INFO". An empty filter writes no filter line.
        String level = handlerConf.optString("level", globalLevel).toUpperCase(Locale.ENGLISH);
        String filter = handlerConf.optString("filter", globalFilter);

        appendLine(logger, "level", level);
        if (!TextUtils.isEmpty(filter)) {
            appendLine(logger, "filter", filter);
        }
    }

    private void appendWsField(JSONObject handlerConf, String field, Object def) {
        // The default is turned into a string first, so the port 3000 is written as "3000".
        String value = handlerConf.optString(field, String.valueOf(def));
        appendLine(WS_HANDLER_HANDLER, field, value);
    }

    String buildConfig(LogHelper.LogOptions logOpts) {
        JSONObject setting = logOpts.resolveMisc();
        LogHelper.SKETCH_LOGGER.information(setting);

        // Defaults used when the settings do not set them: level "info" and no filter.
        String globalLevel = setting.optString("level", "info");
        String globalFilter = setting.optString("filter", "");

        boolean isRelease = "release".equals(logOpts.buildType);

        String formatter = setting.optString("formatter", FORMAT);
        appendLine(formatterClass, "format", formatter);

        // The base handler is always listed first; the file and WebSocket handlers are appended
        // with commas only when their settings exist.
        String handlers = "handlers = " + handlerClass;

        JSONObject consoleHandlerSetting = setting.optJSONObject("console_handler");
        // Missing console settings become an empty object, so the global level and filter apply to
        // the base handler.
        consoleHandlerSetting = consoleHandlerSetting == null
                ? new JSONObject() : consoleHandlerSetting;
        appendLevelAndFilter(handlerClass, consoleHandlerSetting, globalLevel, globalFilter);
        appendLine(handlerClass, "formatter", formatterClass);
        appendLine(handlerClass, "tag", "OPERATE");

        JSONObject fileHandlerSetting = setting.optJSONObject("file_handler");
        // The presence of the key alone enables the file handler, even when its object is empty.
        if (fileHandlerSetting != null) {
            handlers += ("," + FILE_HANDLER_HANDLER);
            appendLevelAndFilter(FILE_HANDLER_HANDLER, fileHandlerSetting, globalLevel,
                    globalFilter);
            // With logDir "/data/logs" this writes "/data/logs/jul-%u-%g.txt", and FileHandler
            // fills in %u and %g.
            appendLine(FILE_HANDLER_HANDLER, "pattern",
                    logOpts.logDir + File.separator + "jul-%u-%g.txt");
            appendLine(FILE_HANDLER_HANDLER, "formatter", formatterClass);
            appendLine(FILE_HANDLER_HANDLER, "count", FILE_COUNT);
            appendLine(FILE_HANDLER_HANDLER, "limit", FILE_LIMIT);
            appendLine(FILE_HANDLER_HANDLER, "encoding ", CHARSET);
        }

        JSONObject wsHandlerSetting = setting.optJSONObject("ws_handler");
        if (wsHandlerSetting != null) {
            handlers += ("," + WS_HANDLER_HANDLER);
            appendLevelAndFilter(WS_HANDLER_HANDLER, wsHandlerSetting, globalLevel, globalFilter);
            // The WebSocket handler uses the JSON formatter instead of the shared formatterClass.
            appendLine(WS_HANDLER_HANDLER, "formatter", JSON_FORMATTER_CLASS);
            appendWsField(wsHandlerSetting, "host", WS_HOST);
            appendWsField(wsHandlerSetting, "port", WS_PORT);
            appendWsField(wsHandlerSetting, "ws_id", WS_ID);
        }

        JSONArray enabledLoggers = setting.optJSONArray("enable_loggers");
        if (enabledLoggers != null) {
            final int size = enabledLoggers.length();
            // The TreeSet removes duplicates across groups and sorts the names, so each logger
            // gets exactly one FINER line, in alphabetical order.
            Set<String> grouped = new TreeSet<String>();
            for (int i = 0; i < size; i++) {
                String group = enabledLoggers.optString(i);
                LoggerCollector collector = new LoggerCollector();
                collector.collect(group);
                grouped.addAll(collector.collected);
            }

            for (String logger : grouped) {
                appendLine(logger, "level", "FINER");
            }

            LogHelper.KNOWN_LOGGERS.addAll(grouped);
        }

        // For example: "handlers =
        // java.util.logging.ConsoleHandler,java.util.logging.FileHandler\n" followed by the
        // property lines.
        return handlers + "\n" + output;
    }

    void apply(String config) {
        // getBytes uses the platform default charset.
        loadConfig(new ByteArrayInputStream(config.getBytes()));
    }

    /**
     * Expands a name depth-first through loggerGroups. Each name is added before its dependencies
     * are visited, and already-collected names are skipped, so cycles end. For example, {a:[b],
     * b:[a, c]} with collect("a") yields {a, b, c}.
     */
    private class LoggerCollector {
        private final Set<String> collected = new HashSet<String>();

        private void collect(String logger) {
            collected.add(logger);

            List<String> depends = loggerGroups.get(logger);

            if (depends != null) {
                for (String depend : depends) {
                    if (!collected.contains(depend)) {
                        collect(depend);
                    }
                }
            }
        }
    }
}
