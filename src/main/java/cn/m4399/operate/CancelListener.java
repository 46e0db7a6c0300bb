package cn.m4399.operate;

import android.content.DialogInterface;

/**
 * Closes only the warning. The download dialog behind it stays open.
 */
class CancelListener implements DialogInterface.OnClickListener {
  final DownloadClickListener owner;

  CancelListener(DownloadClickListener listener) {
    this.owner = listener;
  }

  @Override
  public void onClick(DialogInterface dialogParam, int whichParam) {
    dialogParam.dismiss();
  }
}
