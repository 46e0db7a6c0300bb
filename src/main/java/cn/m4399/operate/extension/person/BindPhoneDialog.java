package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.BaseDialog;

/**
 * The phone-binding page (server H5) opened from the user centre. The page reports through the
 * `bindPhoneCallback.onResult(code, msg)` bridge: the code is kept in resultCode (1 and 2 mean the
 * phone is bound) and the page closes.
 */
public class BindPhoneDialog extends FullscreenHtmlDialog {
    public int resultCode;
    private final boolean cancelable;

    public BindPhoneDialog(Activity activity, String title, String url, boolean cancelable) {
        super(activity, url, new BaseDialog.Params().setTitle2(title));
        this.cancelable = cancelable;
    }

    @Override
    protected void initBody() {
        super.initBody();
        setCancelable(cancelable);
        addJsBridge(new JsInterface(), "bindPhoneCallback");
    }

    @Keep
    class JsInterface {
        @JavascriptInterface
        public void onResult(int code, String msg) {
            resultCode = code;
            if (code == 1 || code == 2) {
                SdkProvider.getInstance().getUser().phoneBound = 2;
            }
            dismiss();
        }
    }
}
