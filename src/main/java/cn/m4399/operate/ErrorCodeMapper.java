/*
 * Remaps error codes: 103000 becomes 0, 200020 becomes 80200, 0 becomes the caller's default, and
 * any other code passes through unchanged.
 */
package cn.m4399.operate;

class ErrorCodeMapper {
    static final int CODE_CANCELED = 103000;
    static final int CODE_SDK_ERROR = 200020;

    static int mapCode(int code, int defaultCode) {
        if (code == CODE_CANCELED) {
            code = 0;
        } else if (code == CODE_SDK_ERROR) {
            code = 80200;
        } else if (code == 0) {
            code = defaultCode;
        }
        return code;
    }
}
