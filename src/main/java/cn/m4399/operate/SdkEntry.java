package cn.m4399.operate;

import android.app.Activity;

public class SdkEntry {
  public static String getSdkVersion() {
    return OperateCenter.getVersion();
  }

  public static void initSdk(Activity activity, OperateConfig config, DoneCallback callback) {
    OperateCenter.getInstance().setConfig(config);
    // Runs whether init succeeds or fails. The success flag and user info are dropped.
    OperateCenter.getInstance().init(activity, new OperateListenerAdapter() {
      @Override
      public void onInitFinished(boolean success, UserInfo userInfo) {
        callback.onDone();
      }
    });
  }
}
