/*
 * Serializes a map of log fields into a single-line JSON object. toJson walks the top-level
 * entries, appendEntry recurses into nested Map values to write them as nested objects, and
 * appendPair writes every other value: strings are quoted and escaped, other values are written
 * through their string form. Entries are joined by appending a comma after each one and then
 * cutting the last character. The class holds no instance fields, so one instance serves every
 * caller.
 */
package cn.m4399.operate.support.log;

import java.util.Map;

/**
 * A simple json builder.
 */
class JsonBuilder {
    private static final String QUOTE = "\"";
    private static final String COLON = ":";
    private static final String COMMA = ",";
    private static final String OPEN_BRACE = "{";
    private static final String CLOSE_BRACE = "}";

    /**
     * Parallel arrays: the character at index i of ESCAPED_CHARS is written as the sequence at the
     * same index of ESCAPE_SEQUENCES, so both arrays must keep the same length and order.
     */
    private static final char[] ESCAPED_CHARS = new char[]{'\\', '\n', '\r', '"'};
    private static final String[] ESCAPE_SEQUENCES = new String[]{"\\\\", "\\n", "\\r", "\\\""};

    private static final String LINE_SEPARATOR;

    static {
        LINE_SEPARATOR = System.getProperty("line.separator");
    }

    /**
     * Scans each char once. For example, the input a, quote, b, tab, c becomes a, backslash-quote,
     * b, space, c: the quote has an escape sequence, and the tab (0x09) is below 0x20.
     */
    private static String escape(final String value) {
        final StringBuilder result = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            boolean escaped = false;
            for (int i = 0; i < ESCAPED_CHARS.length; i++) {
                if (ch == ESCAPED_CHARS[i]) {
                    result.append(ESCAPE_SEQUENCES[i]);
                    escaped = true;
                    break;
                }
            }

            if (!escaped) {
                // Other control characters (below 0x20) are replaced with a space.
                final boolean isAcceptableCharacter = 0x0020 <= ch;
                if (isAcceptableCharacter) {
                    result.append(ch);
                } else {
                    result.append(' ');
                }
            }
        }

        return result.toString();
    }

    private void appendPair(Object key, Object value, StringBuilder builder) {
        builder.append(QUOTE).append(key).append(QUOTE);

        builder.append(COLON);

        // Only String values are quoted and escaped; a Long timestamp such as 1700 is written
        // unquoted as :1700, and booleans are written the same way.
        if (value instanceof String) {
            builder.append(QUOTE).append(escape((String)value)).append(QUOTE);
        } else {
            builder.append(value);
        }
    }

    @SuppressWarnings("unchecked")
    private void appendEntry(Object key, Object value, StringBuilder builder) {
        if (value instanceof Map<?, ?>) {
            builder.append(QUOTE).append(key).append(QUOTE);
            builder.append(COLON);
            builder.append(OPEN_BRACE);
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>)value).entrySet()) {
                appendEntry(entry.getKey(), entry.getValue(), builder);
                builder.append(COMMA);
            }
            // Drop the trailing comma.
            builder.replace(builder.length() - 1, builder.length(), "");
            builder.append(CLOSE_BRACE);
        } else {
            appendPair(key, value, builder);
        }
    }

    /**
     * Build json from map
     *
     * @param map map values to be built.
     * @return json-ed string with 'new-line'.
     */
    public String toJson(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        builder.append(OPEN_BRACE);
        for (final Map.Entry<String, Object> entry : map.entrySet()) {
            appendEntry(entry.getKey(), entry.getValue(), builder);
            builder.append(COMMA);
        }
        builder.replace(builder.length() - 1, builder.length(), "");
        // The platform line separator ends each object, so every formatted record occupies its own
        // line of output.
        return builder.append(CLOSE_BRACE).append(LINE_SEPARATOR).toString();
    }
}
