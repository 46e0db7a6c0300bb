package cn.m4399.operate;

import androidx.annotation.Nullable;

/**
 * A result the SDK hands back to the game: a code and an optional message.
 */
public interface OperateCallback {
    void onResult(int code, @Nullable String message);
}
