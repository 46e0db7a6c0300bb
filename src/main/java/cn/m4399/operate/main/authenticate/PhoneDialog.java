/*
 * Full-screen web dialog for binding a phone number; its page reports back through a JavaScript
 * bridge named bindPhoneCallback. The bridge stores a result code and message and then dismisses.
 * Dismissal clears the owning StPhone's busy flag, and DismissListener hands the stored result to
 * the callback.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.BaseDialog;

class PhoneDialog extends FullscreenHtmlDialog {
    final AuthStep.StPhone owner;
    final OperateCallback callback;
    /**
     * Starts at 55, so a dismissal before the page reports delivers 55.
     */
    int resultCode = 55;
    String resultMessage = "";

    PhoneDialog(
            AuthStep.StPhone step, Activity activity, String url, int timeout,
            BaseDialog.Params p, OperateCallback callback
    ) {
        super(activity, url, timeout, p);
        this.owner = step;
        this.callback = callback;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        owner.busy = false;
    }

    @Override
    protected void initBody() {
        super.initBody();

        // The name is the object the page script calls; the dismiss listener is attached here, so
        // each dismissal after initBody reports a result.
        addJsBridge(new JsInterface(), "bindPhoneCallback");
        setOnDismissListener(new DismissListener(this));
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String msg) {
            Authenticator.logger.verbose(
                    "///=== Authentication after phone: {0}, {1}", code, msg
            );
            // Code 1 leaves the dialog open.
            if (code == 1) {
                return;
            }

            // Code 2 becomes 50 and sets the user's phoneBound to 2, and -2 becomes 55. Any other
            // code except 1 keeps the current resultCode but still stores the message and closes
            // the dialog.
            if (code == 2) {
                resultCode = 50;
                SdkProvider.getInstance().getUser().phoneBound = 2;
            } else if (code == -2) {
                resultCode = 55;
            }
            resultMessage = msg;
            dismiss();
        }
    }
}
