/*
 * A WebView of the AlWebView type whose release does nothing, so calling release leaves it as it
 * is; both constructors only forward their arguments.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.util.AttributeSet;

import cn.m4399.operate.support.component.webview.AlWebView;

public class UCWebView extends AlWebView {
    public UCWebView(Context context) {
        super(context);
    }

    public UCWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Intentionally left empty.
    @Override
    public void release() {}
}
