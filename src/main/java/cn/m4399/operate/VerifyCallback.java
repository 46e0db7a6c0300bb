/*
 * Handles the result of the credential launch for a face-verify order. It closes the loading
 * dialog, shows a toast for code 184, and otherwise requests the face-verify status for the pay
 * scene and reopens the status dialog through PopupReloadCallback. Its fields carry what that
 * reopened dialog needs.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import cn.m4399.operate.fv.FaceVerifyDialogInfo;
import cn.m4399.operate.fv.FaceVerifyHelper;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyScene;
import cn.m4399.operate.fv.FaceVerifyHelper.FaceVerifyStatus2;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;

class VerifyCallback implements cn.m4399.operate.ResultCallback {
    final FvPopupController controller;
    /**
     * dialog is the loading dialog, closed on any result; dialogInterface is the face-verify
     * dialog handed to requestFaceVerify.
     */
    final Dialog dialog;
    final DialogInterface dialogInterface;
    final Activity activity;
    final FaceVerifyDialogInfo info;
    final ResultCallback callback;

    VerifyCallback(FvPopupController controller, Dialog dialog, DialogInterface dialogInterface, Activity activity, FaceVerifyDialogInfo info, ResultCallback callback) {
        this.controller = controller;
        this.dialog = dialog;
        this.dialogInterface = dialogInterface;
        this.activity = activity;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void onResult(int code, String message, String extra) {
        dialog.dismiss();
        // On 184 only the message shows: no dialog reopens and the caller's callback is not
        // called.
        if (code == 184) {
            UiHelper.showToastText(message);
        } else {
            // Code 200 maps to success, 201 to limit and any other code to fail; for example, 500
            // gives fail.
            String status = code == 200 ?
                    FaceVerifyStatus2.success.name() :
                    code == 201 ?
                            FaceVerifyStatus2.limit.name() :
                            FaceVerifyStatus2.fail.name();
            FaceVerifyHelper.requestFaceVerify(
                    dialogInterface,
                    status,
                    FaceVerifyScene.pay.value,
                    new PopupReloadCallback(this, code));
        }
    }
}
