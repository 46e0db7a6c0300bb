/*
 * Detects the soft keyboard by comparing the window's visible display height across global
 * layouts. A shrink of more than 200 px from the recorded height counts as shown, and a growth of
 * more than 200 px counts as hidden. The first layout, or the startHeight constructor, sets the
 * baseline. setListener stores the listener and registers the layout observer, so monitoring
 * starts only once it is called. release removes the observer and reports a final hide when the
 * last change was a shrink.
 */
package cn.m4399.operate;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;

public class KeyboardMonitor {
    private static final int KEYBOARD_MIN_HEIGHT_DIFF = 200;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private final View decorView;
    private int visibleHeight;
    private int keyboardHeight;
    private boolean keyboardShown;
    private int maxHeight;
    private KeyboardListener listener;

    public interface KeyboardListener {
        void onKeyboardChanged(boolean isShown, int keyboardHeight);
    }

    public KeyboardMonitor(@NonNull final Window window, final boolean forAd) {
        decorView = window.getDecorView();
        final int fixm = hashCode();
        SdkLog.debugLogFormat("[FAB-KB] keyboard monitor id %s", fixm);

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                int visibleHeightNow = r.height();

                int screenHeight = ResUtils.getScreenHeight();
                // A zero visibleHeight means there is no baseline yet, so this layout only records
                // one and reports nothing.
                if (visibleHeight == 0) {
                    // 初始化时记录
                    visibleHeight = visibleHeightNow;
                    return;
                }

                boolean forAdOrLandscape = forAd || OperateCenter.getInstance().getConfig().isLandscape();

                // The status bar height is subtracted only for ads or landscape on supported
                // devices; otherwise it is 0 and the check below compares raw heights.
                int statusBarHeight = StatusBarInsetHelper.isSupported() && forAdOrLandscape
                        ? StatusBarInsetHelper.getStatusBarHeight(window.getContext()) : 0;

                // 非广告的竖屏游戏，仅在可视高度不超过屏幕高度时处理
                if ((forAdOrLandscape || visibleHeight - statusBarHeight <= screenHeight)
                        && visibleHeight != visibleHeightNow) {
                    // For example, a baseline of 1920 with 1100 now gives 820, which is over 200,
                    // so the keyboard is shown with height 820. A change of 150 is ignored and the
                    // baseline is kept, so later layouts are still measured against the old
                    // height.
                    keyboardHeight = visibleHeight - visibleHeightNow;
                    if (keyboardHeight > KEYBOARD_MIN_HEIGHT_DIFF) {
                        // 变小就是键盘出现
                        if (listener != null) {
                            // keyboardShown only changes when a listener is set, but the baseline
                            // and maxHeight update regardless.
                            keyboardShown = true;
                            listener.onKeyboardChanged(true, keyboardHeight);
                        }
                        visibleHeight = visibleHeightNow;
                        if (maxHeight < visibleHeight) {
                            // 记录可视最大高度
                            maxHeight = visibleHeight;
                        }
                    } else if (visibleHeightNow - visibleHeight > KEYBOARD_MIN_HEIGHT_DIFF) {
                        // 变大就是键盘收回
                        if (listener != null) {
                            keyboardShown = false;
                            // The reported hide height is the growth in visible height, not the
                            // stored keyboardHeight.
                            listener.onKeyboardChanged(false, visibleHeightNow - visibleHeight);
                        }
                        visibleHeight = visibleHeightNow;
                        if (maxHeight < visibleHeight) {
                            maxHeight = visibleHeight;
                        }
                    }
                }
            }
        };
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    /**
     * Presetting the baseline makes the first layout be compared against startHeight instead of
     * just being recorded.
     */
    public KeyboardMonitor(@NonNull final Window window, int startHeight) {
        this(window, false);

        visibleHeight = startHeight;
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    public void release() {
        // 当前销毁
        decorView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        // keyboardHeight is positive after a shrink and negative after a growth, so release
        // reports a hide only when the last measured change shrank the view.
        if (listener != null && keyboardHeight > 0) {
            // 键盘消失
            listener.onKeyboardChanged(false, keyboardHeight);
        }
    }
}
