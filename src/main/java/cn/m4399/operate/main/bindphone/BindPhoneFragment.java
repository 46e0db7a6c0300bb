/*
 * Hosts a full-screen web page for binding a phone number and turns the page's reported outcome
 * into a single host callback when the fragment is destroyed. The page reaches the fragment
 * through the JavaScript object bindPhoneCallback. result() only records a code and message, while
 * onResult() records them and closes the activity. onDestroy maps the last recorded code to the
 * host callback and restores the configured orientation, which onViewCreated had forced to
 * portrait.
 */
package cn.m4399.operate.main.bindphone;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.BindPhoneReporter;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SessionState;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;

public class BindPhoneFragment extends HtmlFullScreenFragment {
    static final int REQUEST_CODE = 201;
    private static final int RESULT_UNSET = -2;
    private static final int RESULT_BOUND = 1;
    private static final int RESULT_SKIPPED = 2;
    /**
     * Stays RESULT_UNSET until the page reports; in that case the host gets code 1 together with
     * the cancel message below.
     */
    private int resultCode = RESULT_UNSET;
    private String resultMessage =
            ResUtils.getString2(ResUtils.getStringId("m4399_ope_bind_phone_cancel_bind"));

    @Override
    public void onDestroy() {
        final OperateCallback callback = SdkProvider.getInstance().getHostCallback();
        // Bound and skipped both count as success: the success report is sent and the host gets 0.
        // Any other page code, e.g. -1, is passed to the host unchanged with the page's message.
        if (resultCode == RESULT_UNSET) {
            callback.onResult(1, resultMessage);
        } else if (resultCode == RESULT_BOUND || resultCode == RESULT_SKIPPED) {
            // 上报绑定成功/跳过
            BindPhoneReporter.reportSuccess();
            callback.onResult(0, resultMessage);
        } else {
            callback.onResult(resultCode, resultMessage);
        }
        // 恢复配置的屏幕方向
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Keep
    @JavascriptInterface
    public void result(int resultCode, String message) {
        this.resultCode = resultCode;
        this.resultMessage = message;
    }

    @Keep
    @JavascriptInterface
    public void onResult(int resultCode, String message) {
        this.resultCode = resultCode;
        this.resultMessage = message;
        finishActivity2();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJsInterface(this, "bindPhoneCallback");
        // 强制竖向
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        /// 设置上报数据
        SessionState.source = ResUtils.getStringId("m4399_ope_report_bind_phone_number_source_main");
        SessionState.functionState = ResUtils.getStringId("m4399_ope_report_bind_phone_number_state_not_strong");
        // 上报曝光
        BindPhoneReporter.reportExposure();

        super.onViewCreated(view, savedInstanceState);
    }
}
