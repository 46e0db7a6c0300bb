package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.download.DownloadTask;

/**
 * Confirm handler. Off mobile data it tries the upgrade dialog at once. On mobile data it first
 * asks for consent.
 */
class DownloadClickListener implements DialogInterface.OnClickListener {
  final String trace;
  final boolean isUpgrade;
  final DownloadTask task;
  final Activity activity;
  final ResultCallback callback;
  final DialogInterface.OnDismissListener dismissListener;

  DownloadClickListener(String trace, boolean isUpgrade, DownloadTask task, Activity activity,
      ResultCallback callback, DialogInterface.OnDismissListener dismissListener) {
    this.trace = trace;
    this.isUpgrade = isUpgrade;
    this.task = task;
    this.activity = activity;
    this.callback = callback;
    this.dismissListener = dismissListener;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Uses the same label rule as the button in DownloadDialog, so the report names the text the
    // user saw. Keep the two in step.
    DownloadDialog.reportElements(trace, isUpgrade ? GameBoxDownloader.getBoxInfo().upgrade.confirmText
        : (task.refreshStatus() == 4
        || task.refreshStatus() == 8)
        ? ResUtils
        .getString2(ResUtils.getStringId("m4399_ope_game_box_download_action_continue"))
        : GameBoxDownloader.getBoxInfo().download.confirmText);
    // This branch also covers having no network. tryShow then returns false and this dialog stays
    // open.
    if (!DeviceInfo.isMobileNetwork()) {
      if (DownloadDialog.tryShow(activity, task, trace, callback, dismissListener)) {
        dialog.dismiss();
      }
    } else {
      // Ask before downloading over mobile data
      new ConfirmDialog(activity, new BaseDialog.Params()
          .titleRes(ResUtils.getStringId("m4399_ope_warning"))
          .negativeRes(ResUtils.getStringId("m4399_action_cancel"), new CancelListener(this))
          .positiveRes(ResUtils.getStringId("m4399_action_goon"),
              new ConfirmListener(this, dialog)), ResUtils
          .getStringId("m4399_ope_box_upgrade_traffic_tip")).show();
    }
  }
}
