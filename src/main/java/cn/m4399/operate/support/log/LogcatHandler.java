package cn.m4399.operate.support.log;

import android.util.Log;

import androidx.annotation.Keep;

import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A simple handler for publishing log records to logcat.
 *
 * <p>Level, filter, formatter, encoding and tag are read from the logging properties of this
 * class. Every message is printed with the error priority.</p>
 */
@Keep
public class LogcatHandler extends Handler {
    private final static String TAG = "SampleSDK";

    boolean sealed = false;
    /**
     * Field order matters: tag below is read through logProps, so logProps must be initialised
     * first.
     */
    private final PropertyReader logProps = new PropertyReader(getClass().getName());
    private final String tag = logProps.getString("tag", TAG);

    public LogcatHandler() {
        // We manage configuration ourselves.
        configure();
        // Set only after configure() has applied the level, filter, formatter and encoding.
        sealed = true;
    }

    /**
     * Configures this publisher from LogManager properties.
     */
    private void configure() {
        final Level level = logProps.getLevel("level", Level.ALL);
        setLevel(level);
        setFilter(logProps.getFilter("filter", null));
        setFormatter(logProps.getFormatter("formatter", new JsonLogFormatter()));
        // An unsupported encoding name falls back to null, which selects the platform default.
        try {
            setEncoding(logProps.getString("encoding", "utf-8"));
        } catch (Exception ex2) {
            try {
                setEncoding(null);
            } catch (Exception ex1) {
                // doing a setEncoding with null should
                // always work.
            }
        }
    }

    @Override
    public void publish(LogRecord record) {
        // We check isLoggable so that this handler can be disabled by design.
        if (!isLoggable(record)) {
            return;
        }

        try {
            String msg = getFormatter().format(record);
            // Always ERROR priority whatever the record level, so the level only decides whether a
            // record passes, not how logcat shows it.
            Log.println(Log.ERROR, tag, msg);
        } catch (Exception ex) {
            // We don't want to throw an exception here, but we
            // report the exception to any registered ErrorManager.
            reportError(null, ex, ErrorManager.FORMAT_FAILURE);
            return;
        }

        flush();
    }

    @Override
    public void flush() {
        // Nothing to do
    }

    @Override
    public void close() throws SecurityException {
    }
}
