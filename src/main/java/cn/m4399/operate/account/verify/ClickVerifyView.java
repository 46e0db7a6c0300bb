/*
 * An ImageView that records taps on the captcha image and marks each with a numbered circle. Each
 * down event adds a ClickPoint until four exist. The fourth tap converts all four points to a 544
 * x 306 coordinate space and sends them to PointsListener once. Later taps are ignored until
 * clearPoints empties the list and restarts numbering at 1.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class ClickVerifyView extends ImageView {
    private final List<ClickPoint> points = new ArrayList<>();
    private final Paint paint = new Paint();
    /**
     * Label for the next tap; starts at 1 and advances on each accepted tap.
     */
    int pointIndex = 1;
    /**
     * Field initializers run after the ImageView constructor returns, so getResources is available
     * here.
     */
    final float dpUnit =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
    final float spUnit =
            TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
    private PointsListener listener;

    public ClickVerifyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextSize(spUnit * 14);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawPoint(Canvas canvas, int originCircleX, int originCircleY, int index) {
        float outCircleRadius = dpUnit * 10;
        // The inner disc is 1.5 dp smaller than the outer one, leaving a white ring around it.
        float insideCircleRadius = dpUnit * 8.5f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(originCircleX, originCircleY, outCircleRadius, paint);

        paint.setColor(Color.parseColor("#" + "27c089"));
        canvas.drawCircle(originCircleX, originCircleY, insideCircleRadius, paint);

        paint.setColor(Color.WHITE);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float top = fontMetrics.ascent;
        float bottom = fontMetrics.descent;
        // Ascent is negative and descent positive, so this centres the digit on the circle: ascent
        // -13 and descent 3 put the baseline at the centre + 5.
        float baseLineY = originCircleY - (top + bottom) / 2;
        canvas.drawText(String.valueOf(index), originCircleX, baseLineY, paint);
    }

    public void clearPoints() {
        points.clear();
        pointIndex = 1;
        invalidate();
    }

    public void addPoint(int x, int y, int i) {
        points.add(new ClickPoint(x, y, i));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (ClickPoint p : points) {
            drawPoint(canvas, p.pointX, p.pointY, p.label);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Taps after the fourth are consumed but ignored.
            if (points.size() >= 4) {
                return true;
            }
            System.out.println(event.getX() + "," + (int) event.getY());
            addPoint((int) event.getX(), (int) event.getY(), pointIndex++);
            if (points.size() == 4) {
                if (listener != null) {
                    final List<Pair<Integer, Integer>> rpcPoints = new ArrayList<>();
                    for (ClickPoint p : points) {
                        // Scale the points to a 544 x 306 captcha.
                        int x = p.pointX * 544 / getWidth();
                        int y = p.pointY * 306 / getHeight();
                        rpcPoints.add(new Pair<>(x, y));
                    }
                    listener.onPointsSelected(rpcPoints);
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Up events trigger click handling so the view behaves like a clickable control.
            performClick();
        }

        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(PointsListener listener) {
        this.listener = listener;
    }

    /**
     * One tap, stored in view pixels together with its displayed number.
     */
    static class ClickPoint {
        int pointX;
        int pointY;
        int label;

        ClickPoint(int x, int y, int label) {
            this.pointX = x;
            this.pointY = y;
            this.label = label;
        }
    }

    public interface PointsListener {
        void onPointsSelected(List<Pair<Integer, Integer>> points);
    }
}
