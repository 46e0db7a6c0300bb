package cn.m4399.operate;

public interface ResultCallback {
  /**
   * Gets an integer status code, a message and the result data as a string.
   */
  void onResult(int code, String message, String data);
}
