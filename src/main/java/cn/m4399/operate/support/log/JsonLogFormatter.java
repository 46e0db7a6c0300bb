/*
 * Formats a logging record as one JSON line and is the default formatter of the logcat and
 * WebSocket handlers. format copies the record's fields into an insertion-ordered map and adds the
 * source class and method only when they are known. It then adds the parameter-substituted message
 * and a nested map for any throwable, and hands the map to the shared JsonBuilder. Output fields
 * follow the put order below, while the throwable's nested fields follow HashMap order.
 */
package cn.m4399.operate.support.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class JsonLogFormatter extends Formatter {
    static final JsonBuilder jsonBuilder;
    private String name;

    static {
        jsonBuilder = new JsonBuilder();
    }


    private static final String WS_MESSAGE = "ws_message";
    private static final String WS_ID = "ws_id";
    private static final String TIMESTAMP = "timestamp";
    private static final String LEVEL = "level";
    private static final String LOGGER_NAME = "logger_name";
    private static final String SEQUENCE = "sequence";
    private static final String THREAD_ID = "thread_id";
    private static final String CLASS = "class";
    private static final String METHOD = "method";
    private static final String MESSAGE = "message";
    private static final String THROWABLE = "throwable";
    private static final String THROWABLE_CLASS = "class";
    private static final String THROWABLE_MESSAGE = "message";
    private static final String STACKTRACE = "stacktrace";

    @Override
    public String format(LogRecord record) {
        Map<String, Object> entries = new LinkedHashMap<>();
        entries.put(WS_MESSAGE, "ws_log");
        // Reads the ws_id property under the WebSocketHandler class name, the same key that
        // handler puts in its connection URL. A new reader is created on every call.
        entries.put(WS_ID, new PropertyReader(WebSocketHandler.class.getName()).getString(WS_ID, "sample_public_ss"));
        entries.put(TIMESTAMP, record.getMillis());
        entries.put(LOGGER_NAME, record.getLoggerName());
        entries.put(SEQUENCE, record.getSequenceNumber());
        entries.put(LEVEL, record.getLevel().getName());
        entries.put(THREAD_ID, record.getThreadID());

        if (record.getSourceClassName() != null) {
            entries.put(CLASS, record.getSourceClassName());
        }
        if (record.getSourceMethodName() != null) {
            entries.put(METHOD, record.getSourceMethodName());
        }

        // formatMessage applies MessageFormat substitution when parameters are present. For
        // example, Create log dir ''{0}'' with /x gives Create log dir '/x'.
        entries.put(MESSAGE, formatMessage(record));

        final Throwable thrown = record.getThrown();
        if (thrown != null) {
            final HashMap<String, Object> exceptionEntries = new HashMap<>();
            exceptionEntries.put(THROWABLE_CLASS, thrown.getClass().getName());
            if (thrown.getMessage() != null) {
                exceptionEntries.put(THROWABLE_MESSAGE, thrown.getMessage());
            }

            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            // The full stack trace, causes included, is captured as text; JsonBuilder later
            // escapes its newlines, so the trace stays on one JSON line.
            thrown.printStackTrace(pw);
            pw.close();
            exceptionEntries.put(STACKTRACE, sw.toString());

            entries.put(THROWABLE, exceptionEntries);
        }

        return jsonBuilder.toJson(entries);
    }
}
