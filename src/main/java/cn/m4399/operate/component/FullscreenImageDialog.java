/*
 * Shows a single image full screen on black by loading a generated HTML page into a WebView placed
 * in the FullScreenDialog container. baseUrl is passed through to the WebView so that relative
 * image sources resolve. Lifting a finger anywhere on the page dismisses the dialog, and so does
 * the back button.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 加载图片全屏显示的对话框。
 */
public class FullscreenImageDialog extends FullScreenDialog {
    private final String baseUrl;
    private final String imageUrl;

    /**
     * @param baseUrl  The base url for loading the page, may be {@code null}.
     * @param imageUrl The image source.
     */
    public FullscreenImageDialog(@NonNull Context context, @Nullable String baseUrl,
            @NonNull String imageUrl) {
        super(context);

        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @Override
    protected void setupContent(@NonNull FrameLayout container) {
        // Lets the dialog be cancelled again, e.g. by the system back key, after the base
        // constructor's setup.
        setCancelable(true);

        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch event is consumed, so the page can neither scroll nor zoom. Only the
                // finger-up event closes the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    dismiss();
                }
                return true;
            }
        };
        // baseUrl resolves relative image sources. The null mime type, encoding and history URL
        // leave the WebView defaults in place.
        webView.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl),
                null, null, null);

        container.addView(webView);
    }

    @NonNull
    private String buildHtml(@NonNull String url) {
        // The flex container centers the image vertically. The image spans the full width, its
        // height is capped at the viewport, and object-fit contain keeps its aspect ratio.
        // htmlEncode escapes quotes and angle brackets, so the URL stays inside the src attribute.
        return "" +
                "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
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
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + TextUtils.htmlEncode(url) + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onBackClicked() {
        // The back button just closes the dialog; no state has to be saved.
        dismiss();
    }
}
