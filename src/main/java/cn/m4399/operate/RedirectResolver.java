/*
 * Finds where a non-apk download URL redirects, working on a worker thread. The answer is written
 * back into the shared actionArgs, then ResolveCallback is posted to continue on the UI thread.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpMethod;
import cn.m4399.operate.support.network.Request;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Resolving apk file by redirecting link.
 */
class RedirectResolver implements Runnable {
    final String url;
    final JSONObject actionArgs;
    final Activity activity;
    final ProgressDialog dialog;
    final boolean direct;

    RedirectResolver(String url, JSONObject actionArgs, Activity activity,
                     ProgressDialog progressDialog, boolean direct) {
        this.url = url;
        this.actionArgs = actionArgs;
        this.activity = activity;
        this.dialog = progressDialog;
        this.direct = direct;
    }

    /**
     * Sends a HEAD request and reads the Location header without following it. Only a target
     * containing ".apk" replaces "url"; otherwise the original stays. Errors are only printed, and
     * the finally block posts ResolveCallback in every case, so the progress dialog is dismissed.
     */
    @Override
    public void run() {
        try {
            HttpURLConnection conn = HttpMethod.HEAD.open(Request.head().setUrl(url));
            conn.setInstanceFollowRedirects(false);
            String redirectUrl = conn.getHeaderField("Location");
            actionArgs.put("url", TextUtils.isEmpty(redirectUrl) || !redirectUrl.contains(".apk") ?
                    url : redirectUrl);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            activity.runOnUiThread(new ResolveCallback(this));
        }
    }
}
