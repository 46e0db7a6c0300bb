package cn.m4399.operate.extension.index;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

/**
 * Bridge object "CommitComplaintsSuccess": the complaint page calls onCommitSuccess() once the
 * complaint has been submitted, and the listener then runs on the main thread.
 */
@Keep
public class ComplaintsJSHandler {
    private SuccessListener listener;

    public void setListener(SuccessListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    @Keep
    public void onCommitSuccess() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        });
    }

    public interface SuccessListener {
        void onSuccess();
    }
}
