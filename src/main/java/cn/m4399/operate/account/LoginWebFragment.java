/*
 * Hosts the web login page and turns its OAuth callback into a login result for LoginManager.
 * onViewCreated registers a JavaScript bridge and a download handler, then setupWebView loads url
 * with two interceptors: callback URLs on four hosts lead to fetchLoginResult, and URLs containing
 * "sdk_54kf" open in a full-screen page. fetchLoginResult fetches the callback URL as an
 * OauthModel and sends failures to onLoginCallback and successes to handleLoginResponse.
 * handleLoginResponse either finishes through handleLoginResult or shows a captcha dialog and
 * retries through retryWithCaptcha, which loops back. isReady sets oauthAction and oauthHelper,
 * which the bridge and onActivityResult use later.
 */
package cn.m4399.operate.account;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.webview.UrlInterceptor;
import cn.m4399.operate.support.component.webview.WebErrorListener;
import cn.m4399.operate.support.download.DownloadTask;
import cn.m4399.operate.support.download.DownloadTracker;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.io.File;

/**
 * Fragment of web login.
 */
public class LoginWebFragment extends HtmlFragment {
    /**
     * The callback URLs are matched as prefixes, so a URL with query parameters after the path
     * still matches.
     */
    private static final String OAUTH_CALLBACK_URL =
            "https://m.sdkapi.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_OT =
            "https://ot-m.sdkapi.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_LCT =
            "https://lct-m.sdkapi.example/openapi/oauth-callback.html";
    private static final String OAUTH_CALLBACK_URL_EXT =
            "https://ext-sdk.sdkapi2.example/openapi/oauth-callback.html";

    /**
     * The action passed to the helper when the page asks for OAuth login; it comes from the
     * fragment arguments or a fixed default.
     */
    private String oauthAction;
    private GameBoxOauthHelper oauthHelper;
    private ProgressDialog loadingDialog;

    /**
     * Exposed to the page as "javaWechatLoginSupport"; JavascriptInterface methods are called on a
     * WebView background thread, not the UI thread.
     */
    @Keep
    public class WechatSupport {
        @JavascriptInterface
        public void doOauthLogin() {
            oauthHelper.launchGameBox(LoginWebFragment.this, oauthAction);
        }

        @JavascriptInterface
        @Deprecated
        public void startDownloadGameBox() {
            // The download is started on the UI thread, and only while the activity is still
            // alive.
            if (AppChecker.isActivityAlive(getActivity())) {
                getActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                new DownloadTracker()
                                        .downloadWithName(
                                                SdkProvider.getInstance().getServerConfig().gameBox.downloadUrl,
                                                "com.m4399.gamecenter");
                            }
                        }
                );
            }
        }

        @JavascriptInterface
        @Deprecated
        public boolean isGameBoxInstalled() {
            return AppChecker.isGameCenterInstalled();
        }

        @JavascriptInterface
        public int getUrlStatus(String url) {
            // Looks up the task under the same fixed name that GameBoxDownloader uses, so the page
            // sees the status of that same download.
            return DownloadTracker.obtainNamedTask(url, "com.m4399.gamecenter").refreshStatus();
        }

        @JavascriptInterface
        @Deprecated
        public boolean isWechatInstalled() {
            return AppChecker.isWeChatInstalled();
        }
    }

    private static class GameBoxDownloader extends DownloadTracker {
        @Override
        protected void handleDownloadRequest(final DownloadTask task) {
            switch (DownloadTracker.obtainNamedTask(
                    task.getUrl(), "com.m4399.gamecenter").refreshStatus()) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    File apk = new File(task.getFilePath());
                    // If the target file is gone, download it again.
                    if (!apk.exists()) {
                        UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_pending"));
                        task.start();
                    } else {
                        if (AppUtils.installApkPath(task.getFilePath())) {
                            UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_success"));
                        } else {
                            UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_open_file"));
                        }
                    }
                    break;
                case DownloadManager.STATUS_RUNNING:
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_running"));
                    break;
                // A status of 0 is only logged, and no download or toast follows.
                case 0:
                    AccountFacade.LOG.info("game box already download and use it");
                    break;
                // Every other status, such as pending, paused or failed, restarts the task.
                default:
                    // Reset status and start download
                    task.start();
                    UiHelper.showToastResource(ResUtils.getStringId("m4399_download_toast_pending"));
                    break;
            }
        }

        @Override
        public void onDownloadRequest(String url) {
            // Every download requested by the web view is filed under the same fixed package name.
            super.downloadWithName(url, "com.m4399.gamecenter");
        }
    }

    @Override
    protected boolean isReady() {
        // Needs non-null arguments; when the key is absent the default action string is used.
        oauthAction = getArguments().getString(
                "LoginRelayFragment.KEY_ACTION_OAUTH",
                "com.m4399.gamecenter.action.OAUTH");
        oauthHelper = new GameBoxOauthHelper();

        // The fields are assigned before delegating, so they exist whatever super.isReady returns.
        return super.isReady();
    }

    @Override
    public boolean consumeBackPressed() {
        // Back is always consumed; only while the login page has not finished loading does it
        // close the screen and report code 18, user cancelled.
        if (!webView.isUrlLoaded(url)) {
            finishActivity2();
            LoginManager.getInstance().handleLoginResponse(
                    new Result<>(18, false, ResUtils.getStringId(
                            "m4399_ope_account_login_user_cancelled")));
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        oauthHelper.onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The bridge and downloader are registered before the page loads, so its scripts can use
        // them at once.
        webView.addJsInterface(new WechatSupport(), "javaWechatLoginSupport");
        webView.setDownloader(new GameBoxDownloader());
        setupWebView();
        StatusBarInsetHelper.adjustActivity(getActivity());
    }

    private void setupWebView() {
        webView.load(
                url,
                new WebErrorListener() {
                    @Override
                    public void onError2(String url, String desc) {
                        // Keeps the parent's error handling and also sends a report with the URL,
                        // user agent and error text.
                        LoginWebFragment.super.onError2(url, desc);
                        new ErrorReporter()
                                .withAction("login.web.load_url")
                                .withUrl(url)
                                .withUserAgent(webView.getUserAgent())
                                .withErrorResponse(desc)
                                .send();
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.startsWith(
                                OAUTH_CALLBACK_URL) || url.startsWith(
                                OAUTH_CALLBACK_URL_LCT) || url.startsWith(
                                OAUTH_CALLBACK_URL_OT) || url.startsWith(
                                OAUTH_CALLBACK_URL_EXT);
                    }

                    @Override
                    public boolean intercept(final WebView view, final String url) {
                        // Returning true stops the web view from navigating to the callback; the
                        // login result is fetched natively instead.
                        fetchLoginResult(url);

                        return true;
                    }
                },
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.contains("sdk_54kf");
                    }

                    @Override
                    public boolean intercept(WebView view, String url) {
                        HtmlFullScreenFragment54.launcher()
                                .setUrl(url)
                                .startFullscreen(getActivity(), OperateActivity.class);

                        return false;
                    }
                });
    }

    private void fetchLoginResult(final String url) {
        // A new progress dialog replaces the field on each fetch, and every later exit path
        // dismisses this one.
        loadingDialog = new ProgressDialog(getActivity(), ResUtils.getStringId("m4399_ope_loading"));
        loadingDialog.show();
        Request.get()
                .setUrl(url)
                .executeTyped(
                        OauthModel.class,
                        new ResultCallback<OauthModel>() {
                            @Override
                            public void onResult(Result<OauthModel> result) {
                                if (!result.isSuccess()) {
                                    onLoginCallback(url, result);
                                } else {
                                    handleLoginResponse(url, result);
                                }
                            }
                        });
    }

    /**
     * Used for failed requests: it reports the code and message, passes the result unchanged to
     * LoginManager, then closes the screen.
     */
    private void onLoginCallback(String url, Result<OauthModel> oauthModel) {
        loadingDialog.dismiss();
        new ErrorReporter()
                .withAction("login.web.calllback")
                .withUrl(url)
                .withStatusCode(oauthModel.getCode())
                .withErrorResponse(oauthModel.getMessage())
                .send();

        LoginManager.getInstance().handleLoginResponse(oauthModel);
        finishActivity2();
    }

    private void handleLoginResponse(final String url, Result<OauthModel> result) {
        final OauthModel oauthModel = result.getData();
        // With no verification needed, the screen is finished first and quick login is disabled
        // afterwards.
        if (!oauthModel.isVerifyRequired()) {
            handleLoginResult(result);
            LoginManager.getInstance().disableQuickLogin();
            return;
        }

        // When the activity is gone no dialog can be shown, so a result built from the current one
        // is passed on directly.
        if (!AppChecker.isActivityAlive(getActivity())) {
            handleLoginResult(new Result<>(result));
        } else {
            // If captcha is needed, ask the user to verify.
            new VerifyDialogLauncher()
                    .showVerify(
                            getActivity(),
                            oauthModel.verifyModel,
                            "",
                            new ResultCallback<VerifyResult>() {
                                @Override
                                public void onResult(Result<VerifyResult> verifyModel) {
                                    // There are three outcomes: success retries with the captcha;
                                    // a message equal to the verify-cancelled string reloads the
                                    // page and drops the spinner without sending any result;
                                    // anything else is passed on as the login result.
                                    if (verifyModel.isSuccess()) {
                                        retryWithCaptcha(url, verifyModel.getData());
                                    } else if (ResUtils.getString2(
                                            ResUtils.getStringId("m4399_ope_verify_cancelled"))
                                            .equals(verifyModel.getMessage())) {
                                        setupWebView();
                                        loadingDialog.dismiss();
                                    } else {
                                        handleLoginResult(new Result<>(verifyModel));
                                    }
                                }
                            });
        }
    }

    private void retryWithCaptcha(final String url, VerifyResult verify) {
        // Requests the same callback URL with a captcha query parameter and dispatches as in
        // fetchLoginResult, so another verification demand shows the dialog again.
        Request.get()
                .setUrl(url)
                .addQueryParam("captcha", verify.getCaptcha())
                .executeTyped(OauthModel.class, new ResultCallback<OauthModel>() {
                    @Override
                    public void onResult(Result<OauthModel> result) {
                        if (!result.isSuccess()) {
                            onLoginCallback(url, result);
                        } else {
                            handleLoginResponse(url, result);
                        }
                    }
                });
    }

    private void handleLoginResult(final Result<OauthModel> result) {
        loadingDialog.dismiss();

        // When a user is present, its account type is stored under two keys before the screen
        // closes.
        if (result.getData() != null) {
            final UserModel user = result.getData().user;
            if (user != null) {
                EncryptedPrefs.writeString("key_login_type", user.accountType);
                EncryptedPrefs.writeString("key_abnormal_check_login_type",
                        user.accountType);
            }
        }

        // The screen is closed before LoginManager is notified.
        finishActivity2();
        LoginManager.getInstance().handleLoginResponse(result);
    }
}
