/*
 * Wraps a named logger in one that adds level-specific helpers, each forwarding to Logger.log at
 * one level: debug at FINE, verbose at FINER, information at INFO, warn at WARNING and error at
 * SEVERE. The alias methods only delegate to these helpers.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SdkLogger extends Logger {
    /**
     * Creates a new Logger with the same name and resource bundle, with the wrapped logger as its
     * parent. Its records also reach the parent's handlers, and while its own level is null it
     * inherits the parent's level.
     */
    protected SdkLogger(Logger logger) {
        super(logger.getName(), logger.getResourceBundleName());
        setParent(logger);
    }

    public void debugObj(Object obj, Object... args) {
        String msg = String.valueOf(obj);
        // args is null only when null is passed explicitly. A call with no arguments gets an empty
        // array, and formatMessage then returns the text unchanged.
        if (args == null) {
            log(Level.FINE, msg);
        } else {
            log(Level.FINE, msg, args);
        }
    }

    /**
     * True when FINER records pass this logger's effective level, for example after createLogger
     * sets FINER for the debug flag.
     */
    public boolean isVerbose() {
        return isLoggable(Level.FINER);
    }

    public void errorThrown(String msg, Throwable thrown) {
        log(Level.SEVERE, msg, thrown);
    }

    public void error(String msg, Object... params) {
        if (params == null) {
            log(Level.SEVERE, msg);
        } else {
            log(Level.SEVERE, msg, params);
        }
    }

    public void information(Object obj, Object... args) {
        String msg = String.valueOf(obj);
        if (args == null) {
            log(Level.INFO, msg);
        } else {
            log(Level.INFO, msg, args);
        }
    }

    public void verbose(Object obj, Object... args) {
        String msg = String.valueOf(obj);
        if (args == null) {
            log(Level.FINER, msg);
        } else {
            log(Level.FINER, msg, args);
        }
    }

    public void warnThrown(String msg, Throwable thrown) {
        log(Level.WARNING, msg, thrown);
    }

    public void warn(String msg, Object... params) {
        if (params == null) {
            log(Level.WARNING, msg);
        } else {
            log(Level.WARNING, msg, params);
        }
    }

    // Other names the callers use for the members above.
    public void d(Object obj, Object... args) { debugObj(obj, args); }
    public void debug(Object obj, Object... args) { debugObj(obj, args); }
    public void f(Object obj, Object... args) { verbose(obj, args); }
    public void log(String msg, Object... args) { verbose(msg, args); }
    public void printf(Object obj, Object... args) { verbose(obj, args); }
    public void e(String msg, Object... params) { error(msg, params); }
    public void logErrorFormat(String msg, Object... params) { error(msg, params); }
    public void onError(String msg) { error(msg); }
    public void info(String msg, Object... args) { information(msg, args); }
    public void forceLogMessage(Object obj, Object... args) { information(obj, args); }
    public boolean isDebugEnabled() { return isVerbose(); }
}
