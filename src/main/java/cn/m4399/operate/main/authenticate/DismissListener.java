/*
 * Hands a PhoneDialog's stored result code and message to its callback on dismissal; by default
 * that is 55 with an empty message if the page never reported.
 */
package cn.m4399.operate.main.authenticate;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnDismissListener {
    final PhoneDialog phoneDialog;

    DismissListener(PhoneDialog dialog) { phoneDialog = dialog; }

    @Override
    public void onDismiss(DialogInterface dialog) {
        phoneDialog.callback.onResult(
                phoneDialog.resultCode, phoneDialog.resultMessage
        );
    }
}
