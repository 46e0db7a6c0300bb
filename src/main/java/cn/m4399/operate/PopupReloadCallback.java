/*
 * Receives the refreshed face-verify status after a credential check and reopens the status dialog
 * through the controller. It uses the activity, dialog info and callback that VerifyCallback
 * carries.
 */
package cn.m4399.operate;

import cn.m4399.operate.fv.FaceVerifyInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;

class PopupReloadCallback implements ResultCallback<FaceVerifyInfo> {
    final int code;
    final VerifyCallback verifyCallback;

    PopupReloadCallback(VerifyCallback verifyCallback, int code) {
        this.verifyCallback = verifyCallback;
        this.code = code;
    }

    @Override
    public void onResult(Result<FaceVerifyInfo> result) {
        // passCallback is true only for code 200, so a later exit_popup with an OK user check
        // reports success only after a passed check.
        verifyCallback.controller.showFvDialog(
                verifyCallback.activity,
                result.getData(),
                verifyCallback.info,
                code == 200, verifyCallback.callback
        );
    }
}
