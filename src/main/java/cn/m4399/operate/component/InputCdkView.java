/*
 * EditText for entering a CDK that offers to paste one from the clipboard. A long press, or a call
 * to pasteFromClipboard, reads the first clipboard item and checks it with
 * CdkActivator.isValidCdk. A valid value shows a floating tip centered above the field. Tapping
 * the tip writes the value into the field, and touching outside hides it. The tip is its own
 * WindowManager window, placed from its measured size and the field's screen location, and moved
 * again on each layout pass while shown.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.CdkActivator;
import cn.m4399.operate.support.ResUtils;

public class InputCdkView extends EditText {
    private final ClipboardPopup popup;

    public InputCdkView(Context context) {
        this(context, null);
    }

    public InputCdkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The popup is built once per view and reused for every display, so its layout is inflated
        // only here.
        popup = new ClipboardPopup(context, this);
    }

    @Nullable
    private String getClipboardText() {
        ClipboardManager clipboard = (ClipboardManager) getContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboard != null) {
            ClipData clipData = clipboard.getPrimaryClip();
            // Only the first item's text is used. A non-text item yields null.
            if (clipData != null && clipData.getItemCount() > 0) {
                CharSequence text = clipData.getItemAt(0).getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    /**
     * Show a tip for pasting when the clipboard holds a valid CDK.
     *
     * @return {@code true} if the tip is shown or {@code false} otherwise.
     */
    public boolean pasteFromClipboard() {
        String clipText = getClipboardText();
        // clipText may be null here when the clipboard has no text.
        if (CdkActivator.isValidCdk(clipText)) {
            popup.display(clipText);
            return true;
        }
        return false;
    }

    @Override
    public boolean performLongClick() {
        // Always reports the long click as handled, whether or not a tip was shown.
        pasteFromClipboard();
        return true;
    }

    /**
     * A tips displayed for whether display to paste CDK from clipboard.
     */
    private static class ClipboardPopup {
        private final Context context;
        private final EditText editText;
        private final View view;
        private final WindowManager.LayoutParams params;

        /**
         * pendingText is what a tap writes into the field. bounds is the tip's last computed
         * screen rectangle. showing keeps the view from being added or removed twice.
         */
        private String pendingText = "";
        private Rect bounds = new Rect();
        private boolean showing = false;

        public ClipboardPopup(@NonNull Context context, @NonNull EditText text) {
            this.context = context;
            this.editText = text;

            view = View.inflate(
                    context, ResUtils.getLayoutId("m4399_ea_activation_view_paste_cdk_tool_tip"),
                    null);

            params = new WindowManager.LayoutParams();
            params.format = PixelFormat.TRANSLUCENT;
            params.gravity = Gravity.START | Gravity.TOP;
            // FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside the tip window to the touch
            // listener below as ACTION_OUTSIDE events.
            params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                @SuppressLint("ClickableViewAccessibility")
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw screen coordinates are compared with bounds, which is also in screen
                    // coordinates. Returning false lets taps inside still reach the click
                    // listener.
                    if (!bounds.contains(Math.round(event.getRawX()),
                            Math.round(event.getRawY()))) {
                        hide();
                    }
                    return false;
                }
            });
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Replaces the whole field content with the clipboard text and puts the cursor
                    // at its end.
                    editText.setText(pendingText);
                    editText.setSelection(pendingText.length());
                    hide();
                }
            });
        }

        /**
         * Display the tips
         *
         * @param text The text to paste to the editor when clicking on this tips.
         */
        public void display(@NonNull String text) {
            // Hiding first means a second display while shown removes the window and adds it again
            // with the new text, instead of adding the same view twice.
            hide();

            showText(text);
            show();
        }

        private void show() {
            measureView();
            updateLayoutParams();

            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .addView(view, params);

                // The listener is attached after the view is added, so later relayouts of the tip
                // move the window through updatePosition.
                view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } catch (Exception ignore) {
            }
            showing = true;
        }

        /**
         * Measures the tip again and moves the window. This does nothing while hidden.
         */
        private void updatePosition() {
            if (!showing) {
                return;
            }

            measureView();
            updateLayoutParams();

            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .updateViewLayout(view, params);
            } catch (Exception ignore) {
            }
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * show registers it.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        updatePosition();
                    }
                };

        private void hide() {
            if (!showing) {
                return;
            }

            try {
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                        .removeView(view);
                // removeOnGlobalLayoutListener needs API 16. Below that, the listener stays on the
                // removed view's observer.
                if (Build.VERSION.SDK_INT >= 16) {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            } catch (Exception ignore) {
            }
            showing = false;
        }

        /**
         * With START|TOP gravity, x and y are absolute offsets from the screen's top-left corner.
         */
        private void updateLayoutParams() {
            params.width = bounds.width();
            params.height = bounds.height();
            params.x = bounds.left;
            params.y = bounds.top;
        }

        @SuppressLint("SetTextI18n")
        private void showText(@NonNull String text) {
            pendingText = text;

            TextView textView = view.findViewById(ResUtils.getIdId("m4399_ea_id_paste_cdk_text"));
            // The tip shows the localized prefix followed by the CDK itself.
            textView.setText(context.getString(ResUtils.getStringId("m4399_ea_activation_paste_cdk"))
                    + text);
        }

        /**
         * Measures the tip at its natural size and centers it horizontally on the field, directly
         * above it. For example, a field at x=100 and y=500 that is 600 wide, with a tip of w=200
         * and h=80, gives x=100+(600-200)/2=300 and y=420, so bounds are (300,420,500,500).
         */
        private void measureView() {
            int width = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            int height = View.MeasureSpec.makeMeasureSpec(0,
                    View.MeasureSpec.UNSPECIFIED);
            view.measure(width, height);
            int w = view.getMeasuredWidth();
            int h = view.getMeasuredHeight();

            int[] off = new int[2];
            editText.getLocationOnScreen(off);
            int x = off[0] + (editText.getWidth() - w) / 2;
            int y = off[1] - h;

            bounds = new Rect(x, y, x + w, y + h);
        }
    }
}
