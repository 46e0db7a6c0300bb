/*
 * Holds the outcome of an operation as a code, a success flag, a message and an optional typed
 * payload. Codes 0 to 9 are general states; 181 to 188 are server-side errors that isServerError
 * recognises. Because the payload is transient, serializing a Result drops it. The copy
 * constructor also leaves data unset, so a payload has to be passed explicitly.
 */
package cn.m4399.operate.support;

import androidx.annotation.NonNull;

import java.io.Serializable;

public class Result<Data> implements Serializable {
    public static final int CODE_OK = 0;
    public static final int CODE_PENDING = 1;
    public static final int CODE_RUNNING = 2;
    public static final int CODE_FAILED = 3;
    public static final int CODE_NETWORK_ERROR = 4;
    public static final int CODE_PARSE_ERROR = 5;
    public static final int CODE_IO_ERROR = 6;
    public static final int CODE_DATA_ERROR = 7;
    public static final int CODE_INVALID_PARAM = 8;
    public static final int CODE_CANCELLED = 9;
    /**
     * The base value itself is not a server error; the server range starts at base + 1, which is
     * 181.
     */
    public static final int CODE_ERROR_BASE = 180;
    public static final int CODE_ERROR_UNAUTHORIZED = CODE_ERROR_BASE + 1;
    public static final int CODE_ERROR_FORBIDDEN = CODE_ERROR_BASE + 2;
    public static final int CODE_ERROR_NOT_FOUND = CODE_ERROR_BASE + 3;
    public static final int CODE_ERROR_SERVER = CODE_ERROR_BASE + 4;
    public static final int CODE_ERROR_BAD_GATEWAY = CODE_ERROR_BASE + 5;
    public static final int CODE_ERROR_UNAVAILABLE = CODE_ERROR_BASE + 6;
    public static final int CODE_ERROR_TIMEOUT = CODE_ERROR_BASE + 7;
    public static final int CODE_ERROR_UNKNOWN = CODE_ERROR_BASE + 8;

    /**
     * Shared instances carrying no data, for callers that only need a plain success or failure.
     */
    public static final Result<Void> SUCCESS = new Result<Void>(CODE_OK, true, "success");
    public static final Result<Void> FAILURE = new Result<Void>(CODE_FAILED, false, "failed");

    private final int code;
    private final String message;
    private final boolean success;
    // In case of cannot transfer the data
    private transient Data data;

    public int getCode() {
        return code;
    }

    public final Data getData() {
        return data;
    }

    public boolean isServerError() {
        // Inclusive range 181..188: for example, 184 (server) gives true, while 180 (the base) and
        // 9 (cancelled) give false.
        return this.code >= Result.CODE_ERROR_UNAUTHORIZED && this.code <= Result.CODE_ERROR_UNKNOWN;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return success;
    }

    @NonNull
    @Override
    public String toString() {
        return "Result{" +
                "mCode=" + code +
                ", mMessage='" + message + '\'' +
                ", mSuccess=" + success +
                ", mData=" + data +
                '}';
    }

    public Result(int code, boolean success, String message) {
        this.code = code;
        this.message = message;
        this.success = success;
    }

    /**
     * Copies code, message and flag but not data, which lets a result of one payload type be
     * re-wrapped as another.
     */
    public Result(Result<?> other) {
        code = other.code;
        message = other.message;
        success = other.success;
    }

    public Result(Result<?> other, Data data) {
        this(other);
        this.data = data;
    }

    /**
     * The message text is looked up from the string resource once, at construction, through
     * ResUtils.
     */
    public Result(int code, boolean success, int resId) {
        this(code, success, ResUtils.getString2(resId));
    }

    public Result(int code, boolean success, int resId, Data data) {
        this(code, success, resId);
        this.data = data;
    }

    public Result(int code, boolean success, String message, Data data) {
        this(code, success, message);
        this.data = data;
    }
}
