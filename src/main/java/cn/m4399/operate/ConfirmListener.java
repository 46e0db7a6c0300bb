package cn.m4399.operate;

import android.content.DialogInterface;

/**
 * Closes the warning, then closes the download dialog only if tryShow returns true.
 */
class ConfirmListener implements DialogInterface.OnClickListener {
  final DownloadClickListener owner;
  final DialogInterface dialog;

  ConfirmListener(DownloadClickListener listener, DialogInterface dialog) {
    this.owner = listener;
    this.dialog = dialog;
  }

  @Override
  public void onClick(DialogInterface dialogParam, int whichParam) {
    dialogParam.dismiss();
    if (DownloadDialog.tryShow(owner.activity, owner.task, owner.trace, owner.callback,
        owner.dismissListener)) {
      dialog.dismiss();
    }
  }
}
