/*
 * Formats a record as one readable line. format builds a source label, the parameter-substituted
 * message and any stack trace, then fills a String.format pattern taken from this class's logging
 * properties, or the default pattern. getPrettyLevelName shortens standard levels to single
 * letters.
 */
package cn.m4399.operate.support.log;

import androidx.annotation.Keep;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

@Keep
public class StringFormatter extends Formatter {
    // Lazily read from the logging properties of this class.
    String format;

    /**
     * One Date is reused for every record, which is why format is synchronized: concurrent calls
     * would otherwise overwrite each other's time.
     */
    private final Date date = new Date();

    private static String getPrettyLevelName(final Level level) {
        if (Level.SEVERE.equals(level)) {
            return "E";
        }
        if (Level.WARNING.equals(level)) {
            return "W";
        }
        if (Level.INFO.equals(level)) {
            return "I";
        }
        if (Level.CONFIG.equals(level)) {
            return "C";
        }
        if (Level.FINE.equals(level)) {
            return "D";
        }
        if (Level.FINER.equals(level) || Level.FINEST.equals(level)) {
            return "V";
        }
        // Levels without a letter, such as ALL, OFF or custom levels, keep their own name.
        return level.getName();
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public synchronized String format(LogRecord record) {
        date.setTime(record.getMillis());

        // The label is class#method when both are known, the class alone when there is no method,
        // and the logger name when no class is recorded.
        String sourceClassName = "";
        if (record.getSourceClassName() != null) {
            sourceClassName = record.getSourceClassName();
            if (record.getSourceMethodName() != null) {
                sourceClassName += "#" + record.getSourceMethodName();
            }
        } else {
            sourceClassName = record.getLoggerName();
        }

        String message = this.formatMessage(record);

        String throwable = "";
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The leading newline puts the stack trace on the lines after the message.
            pw.println();
            record.getThrown().printStackTrace(pw);
            pw.close();
            throwable = sw.toString();
        }

        if (format == null) {
            format = new PropertyReader(getClass().getName()).getString("format", "[%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS %3$s-%7$s-%8$s] %4$s: %5$s%6$s%n");
        }

        // Pattern argument positions: 1 date, 2 source label, 3 logger name, 4 level letter, 5
        // message, 6 stack trace, 7 sequence, 8 thread ID. With the default pattern, an INFO
        // record saying hi from SKETCH with sequence 12 on thread 1 gives [date time SKETCH-12-1]
        // I: hi.
        return String.format(
                Locale.ENGLISH,
                format,
                date,
                sourceClassName,
                record.getLoggerName(),
                getPrettyLevelName(record.getLevel()),
                message,
                throwable,
                record.getSequenceNumber(),
                record.getThreadID());
    }
}
