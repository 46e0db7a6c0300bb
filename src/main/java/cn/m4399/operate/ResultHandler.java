/*
 * Contract for handling a Result of type T and passing its outcome to a ResultCallback3.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.Result;

public interface ResultHandler<T> {
	void handle(@NonNull Result<T> result, @NonNull ResultCallback3<T> callback);
}
