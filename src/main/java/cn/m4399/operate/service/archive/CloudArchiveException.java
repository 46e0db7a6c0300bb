package cn.m4399.operate.service.archive;

import androidx.annotation.NonNull;

/**
 * 云存档业务异常
 *
 * 由服务端返回的异常业务码所代表的异常信息，并非调用云存档过程中出现的生命周期异常。
 */
public class CloudArchiveException extends Exception {

    private final int code;

    /**
     * Instantiates a new Cloud archive exception.
     *
     * @param code    the code
     * @param message the message
     */
    public CloudArchiveException(int code, @NonNull String message) {
        super(message);
        this.code = code;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public int getCode() {
        return code;
    }

    /**
     * Puts the code between the class name and the message. For example, code 7 with message "x"
     * gives "...CloudArchiveException: 7: x".
     */
    @Override
    public @NonNull
    String toString() {
        return getClass().getName() + ": " + getCode() + ": " + getLocalizedMessage();
    }
}
