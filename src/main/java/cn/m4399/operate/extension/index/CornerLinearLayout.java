/*
 * A LinearLayout that rounds its top corners: 12dp on both top corners in landscape, and 4dp on
 * the top-right corner only in portrait. On API 21 and above it installs an outline provider and
 * clips to the outline. Older versions clip the canvas to a rounded path that uses the cornerRadii
 * array and the size stored in onMeasure. Calling setClipDisabled(true) skips both clipping paths
 * at the next draw.
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtils;

public class CornerLinearLayout extends LinearLayout {
    private final boolean landscape;
    /**
     * Eight values, one x/y radius pair per corner in the order top-left, top-right, bottom-right,
     * bottom-left, which is the order Path.addRoundRect expects.
     */
    private final float[] cornerRadii = {0, 0, 0, 0, 0, 0, 0, 0};
    private final int cornerRadius;
    private boolean clipDisabled;
    private int measuredWidth;
    private int measuredHeight;

    public CornerLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        landscape = OperateCenter.getInstance().getConfig().isLandscape();
        // Converted from dp to pixels and truncated by the int cast; at density 2.0, landscape
        // gives 12dp → 24px and portrait gives 4dp → 8px.
        cornerRadius =
                (int)
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                landscape ? 12 : 4,
                                ResUtils.getResources2().getDisplayMetrics());
        // Portrait passes 0 for top-left, so the older-API path rounds only the top-right corner.
        setCornerRadii(landscape ? cornerRadius : 0, cornerRadius, 0, 0);
    }

    private void setCornerRadii(float topLeft, float topRight, float bottomRight, float bottomLeft) {
        cornerRadii[0] = cornerRadii[1] = topLeft;
        cornerRadii[2] = cornerRadii[3] = topRight;
        cornerRadii[4] = cornerRadii[5] = 0;
        cornerRadii[6] = cornerRadii[7] = bottomLeft;
    }

    /**
     * This only changes later onDraw calls. An outline clip already set on API 21 and above stays
     * in place, because clipToOutline is not switched back off.
     */
    public void setClipDisabled(boolean clipDisabled) {
        this.clipDisabled = clipDisabled;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!clipDisabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setOutlineProvider(
                        new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // A single radius cannot round only some corners, so the rectangle
                                // is pushed outward instead. The height grows by the radius, which
                                // moves the bottom corners out of view, and in portrait the left
                                // edge moves to -radius, which hides the top-left corner. For
                                // example, width 1080, height 600 and radius 8 give (-8, 0, 1080,
                                // 608).
                                int left = landscape ? 0 : -cornerRadius;

                                outline.setRoundRect(
                                        left,
                                        0,
                                        view.getWidth(),
                                        view.getHeight() + cornerRadius,
                                        cornerRadius);
                            }
                        });
                setClipToOutline(true);
            } else {
                // The clip rectangle is offset by the scroll position so it stays on the visible
                // area when the content is scrolled.
                int scrollX = getScrollX();
                int scrollY = getScrollY();
                Path path = new Path();
                path.addRoundRect(
                        new RectF(scrollX, scrollY, scrollX + measuredWidth, scrollY + measuredHeight),
                        cornerRadii,
                        Path.Direction.CW);
                canvas.clipPath(path);
            }
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Stored for the older-API clip path in onDraw, which builds its rectangle from these
        // values.
        measuredWidth = getMeasuredWidth();
        measuredHeight = getMeasuredHeight();
    }
}
