package cn.m4399.operate.support.network;

/**
 * The error detail.
 */
public class ErrorDetail {

    /**
     * Values for the code field, which marks the kind of message rather than an error number.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_CODE = 1;

    final int code;
    final String message;

    /**
     * Constructor for parsing message of errors.
     *
     * @param code    The type of the error message.
     * @param message The error message.
     */
    public ErrorDetail(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Constructor for customized message of errors.
     *
     * @param message the customized message.
     */
    public ErrorDetail(String message) {
        // The single-argument form always tags the message as TYPE_CODE.
        this.code = TYPE_CODE;
        this.message = message;
    }
}
