/*
 * Draws one dashed line across the whole view, either horizontal or vertical, set up entirely from
 * the view's tag string. The constructor parses the tag once into orientation, color and dash and
 * gap lengths, and builds the paint. onDraw then rebuilds the shared path from the view's current
 * size on every draw.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

public class DashedLineView extends View {
    private static final String TAG_HORIZONTAL = "h";

    private final Paint paint;
    private final boolean horizontal;
    private final Path path;

    public DashedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The tag must hold at least four comma-separated fields: orientation, color, dash length
        // in dp and gap length in dp. All whitespace is stripped first, so "h, #cccccc, 4, 2"
        // parses. A missing tag or fewer fields throws here, and so does a non-integer length.
        String[] settings = ((String) getTag()).replaceAll("\\s*", "")
                .split(",");
        // Any first field other than "h", compared without case, gives a vertical line.
        horizontal = TAG_HORIZONTAL.equalsIgnoreCase(settings[0]);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(parseColor(settings[1]));
        paint.setStyle(Paint.Style.STROKE);
        float[] intervals = new float[]{
                ResUtils.dpToPx(Integer.parseInt(settings[2])),
                ResUtils.dpToPx(Integer.parseInt(settings[3]))};
        paint.setPathEffect(new DashPathEffect(intervals, 0));

        path = new Path();
    }

    private int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
            // A color string that cannot be parsed falls back to transparent, so the line is
            // invisible instead of failing the inflation.
            return getResources().getColor(android.R.color.transparent);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();

        path.reset();
        if (horizontal) {
            // The stroke is as thick as the view. The horizontal line runs at half the
            // height, e.g. h=8 gives y=4.
            paint.setStrokeWidth(h);
            path.moveTo(0, h / 2f);
            path.lineTo(w, h / 2f);
        } else {
            // This mirrors the horizontal case. The stroke is as wide as the view and the line
            // runs down the middle, e.g. w=6 gives x=3.
            paint.setStrokeWidth(w);
            path.moveTo(w / 2f, 0);
            path.lineTo(w / 2f, h);
        }
        canvas.drawPath(path, paint);
    }
}
