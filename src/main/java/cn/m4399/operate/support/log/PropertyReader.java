/*
 * Reads typed logging properties named "prefix.name" from the global LogManager. Each getter
 * returns the caller's default when the property is missing or cannot be parsed or instantiated.
 * Filters and formatters are built by loading the configured class name and calling its no-arg
 * constructor.
 */
package cn.m4399.operate.support.log;

import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;

class PropertyReader {

    private final String prefix;

    public PropertyReader(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Tries the system class loader first, then the thread's context loader. It returns null when
     * there is no context loader. A ClassNotFoundException from the context loader propagates, and
     * the callers' catch blocks turn it into the default.
     */
    private static Class<?> loadClassSafely(final String className) throws ClassNotFoundException {
        try {
            //Resolve the custom class through system classloader first
            ClassLoader sysLoader = ClassLoader.getSystemClassLoader();
            return sysLoader.loadClass(className);
        } catch (ClassNotFoundException sysFallback) {
            //Resolve the custom class by context classloader
            ClassLoader ctxLoader = Thread.currentThread().getContextClassLoader();
            if (ctxLoader != null) {
                return ctxLoader.loadClass(className);
            } else {
                return null;
            }
        }
    }

    private LogManager logManager() {
        return LogManager.getLogManager();
    }

    int getInt(String name, int def) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return def;
        } else {
            try {
                // The value is trimmed first, so " 5 " gives 5, while "5x" falls back to def.
                return Integer.parseInt(val.trim());
            } catch (Exception ex) {
                return def;
            }
        }
    }

    String getString(String name, String def) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return def;
        } else {
            // A present but blank value returns "" rather than def.
            return val.trim();
        }
    }

    Filter getFilter(String name, Filter def) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val != null) {
            try {
                Class<?> clz = loadClassSafely(val);
                if (clz != null) {
                    // A failure to instantiate the class or to cast it to Filter is caught, and
                    // def is returned.
                    return (Filter) clz.newInstance();
                }
            } catch (Exception ignore) {
                // Returns default filter
            }
        }
        return def;
    }

    Formatter getFormatter(String name, Formatter def) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val != null) {
            try {
                Class<?> clz = loadClassSafely(val);
                if (clz != null) {
                    return (Formatter) clz.newInstance();
                }
            } catch (Exception ignore) {
                // Returns default Formatter
            }
        }
        return def;
    }

    Level getLevel(String name, Level defaultValue) {
        String val = logManager().getProperty(prefix + "." + name);
        if (val == null) {
            return defaultValue;
        } else {
            try {
                // Level.parse accepts names such as "FINER" or integer values such as "400";
                // anything else returns defaultValue.
                return Level.parse(val.trim());
            } catch (Exception ex) {
                return defaultValue;
            }
        }
    }

}
