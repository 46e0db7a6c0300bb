/*
 * Completes a payment in a fullscreen WebView dialog whose URL comes from the server result and
 * whose title is the current channel's short name. The dialog watches loaded URLs: a
 * pay_info_display page reports failure, while an ac=display page queries the order and reports
 * that result. The back key and the close button ask the user before reporting a cancel. The two
 * URL paths and a confirmed exit report through onResult and then dismiss the dialog.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResUtils.getStringId;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog.Params;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

/**
 * 通过全屏 WebView 页面完成的支付。
 */
class WebPayImpl extends BasePayHandler {
    @Override
    protected void doPay(FragmentActivity activity, JSONObject result, ResultCallback<PayStatus> callback) {
        String channelName = getCurrentOrder().getChannel().shortName;
        // A missing url key yields an empty string for the dialog to load.
        new WebPayDialogImpl(this, activity, channelName, result.optString("url"), callback).show();
    }

    abstract class WebPayDialog extends FullscreenHtmlDialog {

        public WebPayDialog(@NonNull Activity activity, String title, String url) {
            super(activity, url, new Params()
                    .setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen)
                    .setTitle2(title));
        }

        abstract void onResult(Result<Void> result);

        /**
         * Confirming reports code 1 as cancelled and closes both dialogs, while the cancel button
         * closes only the prompt and leaves the payment page open.
         */
        private void confirmExit() {
            new ConfirmDialog(getOwnerActivity(), new Params()
                    .setTitleRes(getStringId("m4399_ope_pay_impl_web_retain_title"))
                    .setNegativeButton(getStringId("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            onResult(new Result<Void>(1, false, getStringId("m4399_ope_pay_status_cancelled_details")));
                            dismiss();
                        }
                    })
                    .setPositiveButton(getStringId("m4399_action_cancel"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setCancelable2(true), getStringId("m4399_ope_pay_impl_web_retain_message")
            ).show();
        }

        /**
         * The back key and the close button both go through the same confirmation instead of
         * closing at once.
         */
        @Override
        public void onBackPressed() {
            confirmExit();
        }

        @Override
        protected void close() {
            confirmExit();
        }

        @Override
        protected UrlInterceptor[] createWebPlugins() {
            // Runs whenever the plugin list is built, before any URL has been intercepted.
            handleStatus(2);

            return new UrlInterceptor[]{
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            // Matches the substring anywhere in the URL, query string included.
                            return url.contains("pay_info_display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // Reports failure with code 3, releases the WebView and dismisses
                            // the dialog.
                            onResult(new Result<Void>(3, false,
                                    getStringId("m4399_ope_pay_impl_web_pay_failed")));
                            webView.release();
                            dismiss();
                            return true;
                        }
                    },
                    new UrlInterceptor() {
                        @Override
                        public boolean test(String url) {
                            return url.contains("ac=display");
                        }

                        @Override
                        public boolean intercept(WebView view, String url) {
                            // The dialog stays open until the order query answers; its result,
                            // success or failure, is forwarded unchanged, and only then is the
                            // WebView released and the dialog dismissed.
                            fetchOrderInfo(new ResultCallback<Void>() {
                                @Override
                                public void onResult(Result<Void> result) {
                                    // The qualified call reaches the dialog's onResult, since the
                                    // plain name would resolve to this callback's own onResult.
                                    WebPayDialog.this.onResult(result);
                                    webView.release();
                                    dismiss();
                                }
                            });
                            return true;
                        }
                    }
            };
        }
    }
}
