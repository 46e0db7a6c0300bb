package cn.m4399.operate;

import androidx.annotation.NonNull;

/**
 * The error and success values are annotated as non-null.
 */
public interface ProgressCallback<T> {
  void onStart();

  void onProgress(float fraction);

  void onError(@NonNull Throwable e);

  void onSuccess(@NonNull T v);
}
