package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

public class SdkFacade {

  public static void launchWithCredentials(Activity activity, String clientId, String workOrder,
      String tenant, ResultCallback cb) {
    // Initialization gets the application context rather than the activity, and runs before
    // verification starts.
    SdkFacade.report(activity.getApplicationContext(), new FvClient(clientId, "2"));
    SdkFacade.launchLogin(activity, new FvWorkOrder(workOrder, tenant), cb);
  }

  public static void launchLogin(Activity activity, FvWorkOrder workOrder, ResultCallback cb) {
    FaceVerifyManager2.startVerify(activity, workOrder, cb);
  }

  public static void report(Context context, FvClient fvClient) {
    FaceVerifyManager2.initialize(context, fvClient);
  }

  /**
   * The work order and interval are forwarded unchanged.
   */
  public static void requestWithCallback(String workOrder, int interval, ResultCallback cb) {
    FaceVerifyManager2.queryVerifyResult(workOrder, interval, cb);
  }

  public static String getChannel() {
    // Returns the verify manager's version string.
    return FaceVerifyManager.getInstance().getVersion();
  }
}
