/*
 * Plays one video URL in a full-screen dialog by embedding it in a generated HTML page shown in a
 * WebView. setupContent builds the WebView, lets media start without a user gesture where the
 * platform allows it, loads the page and adds the view to the container. onStop detaches and
 * destroys the WebView and clears the field. pauseVideo and resumeVideo forward to the WebView and
 * do nothing once it is gone, so callers may invoke them at any point in the dialog's life.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.UiHelper;

/**
 * Play video fullscreen.
 */
public class FullscreenVideoDialog extends FullScreenDialog {

    /**
     * Fixed at construction and read only when setupContent builds the page.
     */
    private final String videoUrl;

    /**
     * Null until setupContent runs and again after the dialog stops, which is why pauseVideo and resumeVideo check it first.
     */
    public WebView webView;

    public FullscreenVideoDialog(@NonNull Context context, @NonNull String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    @NonNull
    private String buildHtml(@NonNull String videoUrl) {
        // The page centres the video vertically in a black, full-height flex container and scales
        // it to full width with contain fitting; the video element has controls and autoplay set.
        // String.valueOf turns a null URL into the text null before encoding.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                // 转义后再放入属性值，防止地址中的引号等字符破坏页面结构
                "        <video class=\"video\" controls autoplay src=\"" + TextUtils.htmlEncode(String.valueOf(videoUrl)) + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turns on hardware acceleration for the window that hosts the WebView video.
        UiHelper.enableWindowHardwareAcceleration(getWindow());
    }

    @Override
    protected void setupContent(@NonNull FrameLayout container) {
        setCancelable(true);

        webView = new WebView(container.getContext());
        WebSettings settings = webView.getSettings();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The setter exists only from API 17. Without it the WebView's default requires a user
            // gesture, so the page's autoplay would not start.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        String html = buildHtml(videoUrl);
        // A null MIME type makes the WebView treat the data as text/html, and a null base URL
        // leaves the page at about:blank.
        webView.loadDataWithBaseURL(null, html, null, null, null);

        container.addView(webView);
    }

    @Override
    protected void onBackClicked() {
        // Back closes the dialog outright, and the dismissal then leads to onStop, which tears
        // down the WebView.
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (null != webView) {
            // The WebView is removed from its parent before destroy, because it has to be out of
            // the view hierarchy first. Clearing the field afterwards turns later pause and resume
            // calls into no-ops and makes a repeated onStop skip this block.
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
    }

    /**
     * 暂停视频播放
     */
    public void pauseVideo() {
        if (null != webView) {
            webView.onPause();
        }
    }

    /**
     * 恢复视频播放
     */
    public void resumeVideo() {
        if (null != webView) {
            webView.onResume();
        }
    }
}
