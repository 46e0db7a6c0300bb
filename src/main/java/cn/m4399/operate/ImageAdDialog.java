/*
 * Shows the startup ads queued in StartupAdManager.ads one at a time, always the head of the list:
 * a GIF in the web view or a PNG bitmap in an image view. Touching an ad runs its action and
 * reports an event. Closing, an unusable image, or losing window focus after a touch moves to the
 * next ad. Once the last ad is used up, the dialog dismisses itself and leaves the list empty.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.io.File;

import org.json.JSONObject;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.WebDialog;

class ImageAdDialog extends WebDialog {
    /**
     * Set by a touch that ran the ad's action, so the next focus loss moves on; reset each time
     * the queue moves on.
     */
    private boolean touchedAd;

    public ImageAdDialog(@NonNull Activity owner, String url, int relWidthDp,
                         BaseDialog.Params options) {
        super(owner, url, relWidthDp, options);
        setOwnerActivity(owner);
    }

    @Override
    protected void initBody() {
        super.initBody();
        // Needs at least one ad in the list, since the head is read without a check.
        showImage(StartupAdManager.ads.get(0).localPath);
    }

    /**
     * Called each time an image is shown. Setting the touch listener again replaces the previous
     * one on the same view.
     */
    private void setupCloseAndTouch(int touchId) {
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_special_shaped_iv_close"),
                true);

        // Close button.
        bindClick(ResUtils.getIdId("m4399_ope_special_shaped_iv_close"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // stat close event.
                        reportEvent(71);
                        showNextOrDismiss();
                    }
                });

        // Run the action defined in the current ad.
        findViewById(touchId).setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Only ACTION_DOWN acts. Returning false leaves the rest of the gesture to the
                // view itself.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // An empty list has no action to run, so the dialog moves on, which clears the
                    // list and dismisses.
                    if (StartupAdManager.ads.size() == 0) {
                        showNextOrDismiss();
                        return false;
                    }
                    final ActionLauncher.ActionConfig action = new ActionLauncher.ActionConfig();
                    action.parse(StartupAdManager.ads.get(0).enterJson);
                    ActionLauncher.execute(getOwnerActivity(), action);

                    // Event 69 or 70 depends on AppChecker.isGameCenterInstalled at touch time;
                    // the close button reports 71.
                    if (AppChecker.isGameCenterInstalled()) {
                        reportEvent(69);
                    } else {
                        reportEvent(70);
                    }

                    touchedAd = true;
                }
                return false;
            }
        });
    }

    /**
     * The extend JSON carries the head ad's id. If reading it throws, an empty object is still
     * reported.
     */
    private void reportEvent(int event) {
        JSONObject jb = new JSONObject();
        try {
            jb.put("id", StartupAdManager.ads.get(0).id);
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventReporter.reportWithExtend(event, jb.toString());
    }

    /**
     * The path's ending picks the view. gif needs an existing non-empty file, png needs a bitmap
     * from the image loader, and anything else skips to the next ad. Example: a missing .gif file
     * or a .jpg path both call showNextOrDismiss.
     */
    private void showImage(String img) {
        if (TextUtils.isEmpty(img)) return;

        if (img.endsWith("gif") && new File(img).exists() &&
                new File(img).length() > 0) {
            webView.setVisibility(View.VISIBLE);
            webView.makeTransparent();
            webView.findViewById(ResUtils.getIdId("m4399_smooth_progress_bar"))
                    .setVisibility(View.GONE);

            // WebView
            WebView webViewNative =
                    (WebView) webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
            webViewNative.loadDataWithBaseURL(null,
                    buildHtml("file://" + img), null, null, null);

            findViewById(ResUtils.getIdId("m4399_ope_special_shaped_iv_pic")).
                    setVisibility(View.GONE);

            // Setup pressing listeners.
            setupCloseAndTouch(ResUtils.getIdId("m4399_native_webview"));
        } else if (img.endsWith("png")
                && StartupAdManager.imageLoader.getBitmap(img) != null) {
            webView.setVisibility(View.GONE);
            // PNG
            ImageView ivLaunch =
                    findViewById(ResUtils.getIdId("m4399_ope_special_shaped_iv_pic"));
            ivLaunch.setVisibility(View.VISIBLE);
            ivLaunch.setImageBitmap(StartupAdManager.imageLoader.getBitmap(img));

            // Setup pressing listeners.
            setupCloseAndTouch(ResUtils.getIdId("m4399_ope_special_shaped_iv_pic"));
        } else {
            showNextOrDismiss();
        }
    }

    @Override
    public void onError2(String descriptor, String failedUrl) {
        // Load errors are ignored.
    }

    private String buildHtml(String gifPath) {
        return "<!DOCTYPE html><html><head>" +
                "    <meta charset=\"UTF-8\">" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                "    <title>img</title></head><body>" +
                "    <img src=\"" + gifPath + "\" style=\"width: 100%;height: 100%;\"/>" +
                "</body></html>";
    }

    /**
     * With more than one ad, the head is dropped and the new head shown; this can recurse through
     * showImage while images are unusable. With one or none, the list is cleared and dismiss is
     * posted to the main looper, so it runs on the UI thread after the current callback returns.
     */
    private void showNextOrDismiss() {
        touchedAd = false;
        if (StartupAdManager.ads.size() > 1) {
            StartupAdManager.ads.remove(0);
            showImage(StartupAdManager.ads.get(0).localPath);
        } else {
            StartupAdManager.ads.clear();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus loss moves on only after a touch on the ad. touchedAd is reset there, so a second
        // loss does not skip another ad.
        if (!hasFocus && touchedAd) {
            showNextOrDismiss();
        }
    }

}
