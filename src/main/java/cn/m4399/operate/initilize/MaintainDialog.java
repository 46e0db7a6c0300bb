/*
 * A web dialog that shows the server's maintenance page. Whether the user may close it is fixed at
 * construction and applied in three ways: the dialog's cancelable flag, a visible close icon, and
 * a cancelable() query the page can make through the opeNativeApi JavaScript bridge. The page can
 * also close the dialog or run actions through that bridge. On a load error the error view's close
 * button is bound and hidden unless the dialog is closable. retry swaps back to the web view and
 * reloads.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;

class MaintainDialog extends WebDialog {
    private final boolean closable;
    private ImageView closeButton;

    MaintainDialog(@NonNull Activity host, String maintainUrl, String title, boolean closable) {
        super(
                host,
                maintainUrl,
                2,
                new BaseDialog.Params()
                        .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                        .setLayout(ResUtils.getLayoutId("m4399_ope_maintain_dialog"))
                        .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                        .setTitle2(title)
                        .setCancelable2(closable));
        this.closable = closable;
        // The owner activity must be set, because initBody and the bridge both read it through
        // getOwnerActivity.
        setOwnerActivity(host);
    }

    @Override
    public void onError2(String url, String description) {
        super.onError2(url, description);

        // Bind the close button of the error view once.
        if (closeButton == null) {
            closeButton = findViewById(ResUtils.getIdId("m4399_ope_id_net_error_iv_close"));
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        // Checked on every error, so a non-closable dialog never offers the error view's close
        // button.
        if (!closable) {
            closeButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initBody() {
        super.initBody();

        // Register the user center interface
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "") {

            @JavascriptInterface
            @Keep
            public boolean cancelable() {
                return MaintainDialog.this.closable;
            }

            @Override
            public void dismiss() {
                super.dismiss();
                MaintainDialog.this.dismiss();
            }

            @JavascriptInterface
            @Keep
            public void dismissDialog() {
                dismiss();
            }

            // Lift the dim while the action runs and restore it a second later.
            @JavascriptInterface
            @Override
            public void performAction(String behavior) {
                // Bridge methods are called from the WebView's own thread, not the UI thread. So
                // the flag change is posted to the UI thread, and the restore is posted to the
                // main looper one second (1000 ms) after the action starts, however long the
                // action runs.
                MaintainDialog.this.getOwnerActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        MaintainDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    }
                });
                super.performAction(behavior);
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                MaintainDialog.this.getWindow().addFlags(
                                        WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                        }, 1000L);
            }
        }, "opeNativeApi");

        if (closable) {
            setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_id_iv_close"), true);
            bindClick(ResUtils.getIdId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        // Bound here regardless of closable. onError2 hides this button when the dialog is not
        // closable.
        bindClick(ResUtils.getIdId("m4399_ope_id_net_error_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Loading starts only after the bridge is registered, so the page can call it as soon as
        // it runs.
        webView.startLoading();
    }

    @Override
    protected void retry() {
        // Shows the web view again and hides the error view, then reloads the current page in the
        // web view found by id.
        webView.setVisibility(View.VISIBLE);

        errorView.setVisibility(View.GONE);
        ((WebView) findViewById(ResUtils.getIdId("m4399_native_webview"))).reload();
    }
}
