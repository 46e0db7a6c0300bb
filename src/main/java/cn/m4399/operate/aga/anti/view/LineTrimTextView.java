/*
 * Text view that reduces its measured height by the blank strip between the last visible line's
 * descent and that line's bottom, so the view ends at the glyphs rather than at line spacing.
 * onMeasure lets TextView measure first and then subtracts the trim from getTrailingBlankHeight.
 * The trim is computed with two rects that every constructor allocates once and that are reused on
 * each measure.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

public class LineTrimTextView extends TextView {
    private Rect visibleLineRect;
    private Rect lastLineRect;

    public LineTrimTextView(Context context) {
        super(context);
        initRects();
    }

    public LineTrimTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public LineTrimTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRects();
    }

    /**
     * Returns 0 below API 16, where getMaxLines is unavailable, and when there are no lines. The
     * last visible line index is min(maxLines, lineCount) - 1.
     */
    private int getTrailingBlankHeight() {
        if (Build.VERSION.SDK_INT < 16) return 0;
        if (getLineCount() <= 0) return 0;

        int lastLine = getLineCount() - 1;
        int index = Math.min(getMaxLines(), getLineCount()) - 1;
        if (index < 0) return 0;

        Layout layout = getLayout();
        // Get the rect of visible last line
        int baseline = getLineBounds(index, visibleLineRect);
        int visibleLastLineBottom = visibleLineRect.bottom;
        // Get the rect of really last line
        getLineBounds(lastLine, lastLineRect);
        // Removes the extent of the hidden lines from the layout height. Example: a layout height
        // of 300, a real last line ending at 300 and a visible last line ending at 200 give 300 -
        // (300 - 200) = 200.
        int visibleLayoutHeight = layout.getHeight() - (lastLineRect.bottom - visibleLastLineBottom);

        int height = 0;
        // Only when the measured height equals exactly the visible layout height is anything
        // trimmed; any other measured height, for example one that includes padding, leaves the
        // height as measured.
        if (getMeasuredHeight() == visibleLayoutHeight) {
            // Trim the space below the descent of the last visible line.
            int contentBottom = baseline + layout.getPaint().getFontMetricsInt().descent;
            height = visibleLineRect.bottom - contentBottom;
        }
        return height;
    }

    private void initRects() {
        visibleLineRect = new Rect();
        lastLineRect = new Rect();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Runs after super.onMeasure because the trim depends on the measured height and layout
        // that TextView has just produced.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() - getTrailingBlankHeight());
    }
}
