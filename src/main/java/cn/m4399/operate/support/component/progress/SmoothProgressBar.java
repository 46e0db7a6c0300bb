/*
 * Draws a thin bar whose filled width is in proportion to a value from 0 to 100. changeProgress
 * clamps the value and cancels any move in progress. It then jumps to the value or animates the
 * fill to it over 300 ms. Reaching 100 starts a 300 ms fade, after which the view is gone and its
 * value is reset to 0. A value below 100 stops a running fade and shows the bar again at full
 * opacity.
 */
package cn.m4399.operate.support.component.progress;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

/**
 * A thin horizontal page-load bar. It moves to each new value and fades out once it reaches 100.
 */
public class SmoothProgressBar extends View {
    private static final int MAX = 100;
    private static final long MOVE_MILLIS = 300;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The value currently drawn. It is a float, so animation frames between whole numbers draw
     * smoothly.
     */
    private float shown;
    private ValueAnimator animator;

    public SmoothProgressBar(Context context) {
        this(context, null);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmoothProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(ResUtils.getColor2(ResUtils.getColorId("m4399_color_primary")));
    }

    public void changeProgress(int progress, boolean smooth) {
        // Clamps into 0..100; for example, 120 becomes 100 and -5 becomes 0.
        final int target = Math.max(0, Math.min(MAX, progress));
        if (animator != null) {
            animator.cancel();
        }
        if (target < MAX) {
            // Cancels a fade left from an earlier 100. Otherwise its end action would hide the bar
            // and reset shown partway through the new load.
            animate().cancel();
            setAlpha(1f);
            setVisibility(VISIBLE);
        }
        if (!smooth) {
            shown = target;
            finishIfDone(target);
            invalidate();
            return;
        }
        // Starts from shown, so a new move continues from wherever the cancelled one stopped.
        animator = ValueAnimator.ofFloat(shown, target);
        animator.setDuration(MOVE_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shown = (Float) animation.getAnimatedValue();
                invalidate();
                // When moving up, only the final frame carries the end value, so the fade starts
                // after the bar is full. Targets below 100 do nothing in finishIfDone.
                if (shown >= target) {
                    finishIfDone(target);
                }
            }
        });
        animator.start();
    }

    private void finishIfDone(int target) {
        if (target >= MAX) {
            animate().alpha(0f).setDuration(MOVE_MILLIS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                    // Reset so that the next load animates from an empty bar.
                    shown = 0;
                }
            }).start();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a width of 1000 px and shown 37.5 fill 375 px from the left.
        canvas.drawRect(0, 0, getWidth() * shown / MAX, getHeight(), paint);
    }
}
