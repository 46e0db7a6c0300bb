/*
 * Bridge object exposed to the customer-service web page. Page calls arrive on a background
 * thread, so those that touch the UI post a Message whose what code picks the action on a
 * main-looper handler. Code 0 shows the keyboard, 1 fetches and opens the feedback page, 2
 * broadcasts close and finishes the activity, 3 opens a URL full screen, and 4 opens the dialer.
 * device, lookupUrl, reportDomain and forwardEvent answer directly on the calling thread.
 * CustomerServiceFragment also calls the two keyboard methods on the UI thread.
 */
package cn.m4399.operate.extension.ics;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.UrlUtils;
import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.network.NetworkManager;

/**
 * 描述：客服界面的js适配者
 */
@Keep
public class CustomerServiceJs {
    private final FragmentActivity fragmentActivity;
    private final EditText edtQuestion;
    /**
     * Each bridge call builds a new Message and sends it right away, so this field only holds the
     * most recent one.
     */
    private Message message;

    public CustomerServiceJs(FragmentActivity activity, EditText edtQuestion) {
        this.fragmentActivity = activity;
        this.edtQuestion = edtQuestion;
    }

    /**
     * reply.getData is read without a check because ComplaintHelper only calls back on success;
     * the SDK version is appended to the returned URL.
     */
    private void showFeedbackFullScreenDialog() {
        ComplaintHelper.requestComplaintPage(fragmentActivity,
                ComplaintHelper.TYPE_COMPLAINT_ADD,
                new ResultCallback<ComplaintHelper.ComplaintInfo>() {

                    @Override
                    public void onResult(Result<ComplaintHelper.ComplaintInfo> reply) {
                        ComplaintHelper.ComplaintInfo info = reply.getData();
                        HtmlFragment.builder().fragment(FeedbackFragment.class)
                                .title(info.title)
                                .url(UrlUtils.appendParam(info.url,
                                        "sdk_version=" + SdkProvider.getVersion()))
                                .start(fragmentActivity, OperateActivity.class);
                    }
                });
    }

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // With no activity or input box, every queued action is dropped.
            if (fragmentActivity == null || edtQuestion == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    showSoftInputFromWindow();
                    break;
                case 1:
                    showFeedbackFullScreenDialog();
                    break;
                case 2:
                    // Other screens are told to close before this activity finishes.
                    UserCenterHelper.sendCloseBroadcast(fragmentActivity);
                    fragmentActivity.finish();
                    break;
                case 3:
                    // msg.obj holds the URL passed to startPage.
                    HtmlFragment.builder().fragment(HtmlFullScreenFragment.class)
                            .url((String) msg.obj)
                            .start(fragmentActivity, OperateActivity.class);
                    break;
                case 4:
                    // ACTION_DIAL only opens the dialer with the number filled in, without placing
                    // the call; msg.obj holds the string from makePhone.
                    Intent intent = new Intent(Intent.ACTION_DIAL,
                            Uri.parse("tel:" + msg.obj));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    fragmentActivity.startActivity(intent);
                default:
                    break;
            }
        }
    };

    @JavascriptInterface
    public void backToGame() {
        message = new Message();
        message.what = 2;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String device() {
        return SdkProvider.getInstance().getDeviceSummary();
    }

    @JavascriptInterface
    public void forwardEvent(int evtId, String evtMsg) {
        EventReporter.postToastEvent(evtId, evtMsg);
    }

    void hideSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) edtQuestion.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(edtQuestion.getWindowToken(), 0);
        }
        // The cursor moves back to the start after the keyboard hides.
        edtQuestion.setSelection(0);
    }

    @JavascriptInterface
    public void inputQuestion() {
        message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public String lookupUrl(String host) {
        // The host resolver's answer is returned straight to the page as a string.
        return NetworkManager.getHostResolver().resolve(host);
    }

    @JavascriptInterface
    public void makePhone(String phone) {
        message = new Message();
        message.what = 4;
        message.obj = phone;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void reportDomain(String url, int errorCode) {
        // Lets the page tell the host resolver that a URL failed with the given error code.
        NetworkManager.getHostResolver().markFailed(url, errorCode);
    }

    void showSoftInputFromWindow() {
        if (edtQuestion == null) {
            return;
        }
        // The view is made focusable before requestFocus, which fails on a non-focusable view; the
        // cursor then goes to the end of the text.
        edtQuestion.setFocusable(true);
        edtQuestion.setFocusableInTouchMode(true);
        edtQuestion.requestFocus();
        edtQuestion.setSelection(edtQuestion.length());

        InputMethodManager imm =
                (InputMethodManager) edtQuestion.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(edtQuestion, 0);
        }
    }

    @JavascriptInterface
    public void startFeedback() {
        message = new Message();
        message.what = 1;
        handler.sendMessage(message);
    }

    @JavascriptInterface
    public void startPage(String url) {
        message = new Message();
        message.what = 3;
        message.obj = url;
        handler.sendMessage(message);
    }
}
