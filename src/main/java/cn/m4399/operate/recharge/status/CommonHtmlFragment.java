/*
 * Shows a generic web page reached from the payment-status flow. The page's error view gets a
 * close button that finishes the activity. A JavaScript bridge named opeNativeApi lets the page
 * close its own activity through dismiss. The bridge is an inner class, so it always reaches
 * whichever activity the fragment is attached to at call time.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.component.web.BasicJsProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.HtmlFragment;

public class CommonHtmlFragment extends HtmlFragment {

    @Override
    public void onError2(String errorCode, String description) {
        // The base class prepares errorView, so the close listener can only be attached after the
        // super call.
        super.onError2(errorCode, description);

        // Let the close button of the error view finish the page
        errorView.findViewById(ResUtils.findId("m4399_ope_webview_error_view_close"))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishActivity2();
                    }
                });
    }

    @Override
    protected int getLayoutId() {
        return ResUtils.findLayoutId("m4399_ope_pay_status_common_fragment");
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge is registered before the base view setup in super.onViewCreated runs.
        webView.addJsInterface(new CommonHtmlJsInterfaces(), CommonHtmlJsInterfaces.exposedName);
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private class CommonHtmlJsInterfaces extends BasicJsProvider {
        /**
         * This is the global name under which page scripts reach this object.
         */
        private static final String exposedName = "opeNativeApi";

        @Override
        @JavascriptInterface
        public void dismiss() {
            // JavascriptInterface methods are called off the UI thread, so finishing the activity
            // is posted to it. A detached fragment yields null, and the call then does nothing.
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.finish();
                    }
                });
            }
        }

        @Override
        protected Activity getActivity() {
            // Delegating to the outer fragment means the bridge never holds its own activity
            // reference.
            return CommonHtmlFragment.this.getActivity();
        }
    }
}
