/*
 * Passes a record when no pattern is configured, or when its raw message, before parameter
 * substitution, matches the whole pattern read once from LogManager and then cached.
 */
package cn.m4399.operate.support.log;

import androidx.annotation.Keep;

import java.util.logging.Filter;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

@Keep
public class RegexFilter implements Filter {
    private static final String KEY_REGEX_PATTERN = "cn.m4399.support.log.RegexFilter.pattern";

    String rule;

    @Override
    public boolean isLoggable(LogRecord record) {
        if (rule == null) {
            rule = LogManager.getLogManager().getProperty(KEY_REGEX_PATTERN);
        }
        return rule == null || record.getMessage().matches(rule);
    }
}
