/*
 * Full-screen web page for identity verification that learns about completion from the page
 * through two JavaScript bridges. Either bridge sets shouldFinish. When the fragment is destroyed
 * with that flag set, it re-queries the user and re-runs anti-addiction verification. On a result
 * without an auth error it broadcasts the close action, checks phone binding when the code is OK,
 * and releases the anti-addiction manager. A failed query or an auth error only shows the result
 * message as a toast.
 */
package cn.m4399.operate.aga.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.account.LoginChecks;
import cn.m4399.operate.aga.anti.CloseReceiverDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ForeignFragment extends HtmlFullScreenFragment {
    /**
     * Written from bridge calls, which WebView runs off the main thread, and read in onDestroy.
     */
    private boolean shouldFinish;

    private void refreshUserAndExit() {
        SdkProvider.getInstance().queryUser(new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
                if (result.isSuccess()) {
                    SdkProvider.getInstance().getAntiAddictionManager().verifyUser(result.getData(), false, true, new ResultCallback<PopupConfig3>() {
                        @Override
                        public void onResult(Result<PopupConfig3> result) {
                            // On an auth error only the toast is shown: no close broadcast is
                            // sent, phone binding is not checked, and the manager is not released.
                            if (LoginChecks.isAuthError(result)) {
                                UiHelper.showToastText(result.getMessage());
                            } else {
                                // The activity may already be gone by the time this callback runs,
                                // so the broadcast is skipped when getActivity() is null; the
                                // binding check and the release still happen.
                                Intent intent = new Intent(CloseReceiverDialog.ACTION_CLOSE);
                                if (getActivity() != null) {
                                    getActivity().sendBroadcast(intent);
                                }
                                if (LoginChecks.isCodeOk(result)) {
                                    LoginChecks.checkPhoneBinding();
                                }
                                SdkProvider.getInstance().getAntiAddictionManager().release();
                            }
                        }
                    });
                } else {
                    UiHelper.showToastText(result.getMessage());
                }
            }
        });

        // Runs right after the query is issued rather than inside its callback, so the pending
        // callback receives SUCCESS whatever the query later returns.
        if (SdkProvider.getInstance().getPendingCallback() != null) {
            SdkProvider.getInstance().getPendingCallback().onResult(Result.SUCCESS);
        }
    }

    @Override
    public void onDestroy() {
        // The refresh is started before super.onDestroy, while getActivity() can still return the
        // host.
        if (shouldFinish) {
            refreshUserAndExit();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Interfaces are added before super.onViewCreated so they already exist for anything the
        // superclass does there; a WebView exposes newly added objects only to pages loaded
        // afterwards.
        this.webView.addJavascriptInterface(new ForeignJsInterface(), "android");
        // Exposes the fragment itself as AppBridge, so the page can reach only its
        // @JavascriptInterface method, send.
        this.webView.addJavascriptInterface(this, "AppBridge");
        super.onViewCreated(view, savedInstanceState);
    }

    @JavascriptInterface
    @Keep
    public void send(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            String event = jsonObject.optString("name", "");
            if ("sec:abroad/realname/success".equals(event) || "sec:guardian/updated".equals(event) || "sec:realname/updated".equals(event)) {
                shouldFinish = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Keep
    private class ForeignJsInterface {
        @JavascriptInterface
        public String device() {
            return SdkProvider.getInstance().getDeviceSummary();
        }

        @JavascriptInterface
        public void finishActivity(String jsonString) {
            shouldFinish = true;
            finishActivity2();
        }
    }
}
