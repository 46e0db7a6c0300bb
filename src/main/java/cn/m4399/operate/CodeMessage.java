/*
 * Value holder that pairs a numeric code and a timestamp with an optional message, all set once in
 * the constructor.
 */
package cn.m4399.operate;

import androidx.annotation.Nullable;

public class CodeMessage {
    public final int code;
    public final long timestamp;
    public final String message;

    public CodeMessage(int code, long timestamp, @Nullable String message) {
        this.code = code;
        this.timestamp = timestamp;
        this.message = message;
    }
}
