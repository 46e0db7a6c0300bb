/*
 * Hosts a web-page verification in a fullscreen HTML dialog and reports the outcome through
 * callback. initBody injects SmJsInterface under that same name so the page can call onError and
 * onSuccess. Any dismiss through this class reports a cancelled result with code 3. A passing
 * result from the page is reported as a success and closes the dialog through the superclass
 * dismiss, so the cancel report is not sent as well.
 */
package cn.m4399.operate.account.verify;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class SmVerifyDialog extends FullscreenHtmlDialog {
    private final String abId;
    protected final ResultCallback<VerifyResult> callback;

    public SmVerifyDialog(@NonNull Activity activity, String url, String abId,
                          ResultCallback<VerifyResult> callback) {
        super(activity, url, new BaseDialog.Params().setTitleRes(ResUtils.getStringId("m4399_ope_verify_dialog_title")));
        this.abId = abId;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        callback.onResult(new Result<>(3, false, ResUtils.getStringId("m4399_ope_verify_cancelled")));
    }

    @Override
    protected void initBody() {
        super.initBody();
        // 给 H5 注入与 App 通信的类
        addJsBridge(new SmJsInterface(), "SmJsInterface");
    }

    @Keep
    private class SmJsInterface {
        /**
         * Sent as the "type" entry of the VerifyResult.
         */
        private static final String VERIFY_TYPE = "2";


        /**
         * Called from the page's script. It only logs and toasts, leaving the dialog open.
         */
        @JavascriptInterface
        public void onError(String errorCode, String errorMsg) {
            // 显示验证失败信息
            AccountFacade.LOG.log("******> validate failed: {0}, {1}", errorCode, errorMsg);
            UiHelper.showToastText(errorMsg);
        }

        @JavascriptInterface
        public void onSuccess(String data) {
            // 图片验证通过后关闭窗口
            try {
                JSONObject json = new JSONObject(data);
                // A result whose pass flag is false or missing is ignored, and the dialog stays
                // open.
                if (json.optBoolean("pass")) {
                    VerifyResult result = new VerifyResult()
                            .putItem("rid", json.optString("rid"))
                            .putItem("pass", String.valueOf(json.optBoolean("pass")))
                            .putItem("ab_id", abId)
                            .putItem("type", VERIFY_TYPE);
                    callback.onResult(new Result<>(Result.SUCCESS, result));
                    // Calling the superclass dismiss directly skips the override above, which
                    // would otherwise also report a cancellation.
                    SmVerifyDialog.super.dismiss();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                UiHelper.showToastResource(ResUtils.getStringId("m4399_network_error_parse"));
            }
        }
    }
}
