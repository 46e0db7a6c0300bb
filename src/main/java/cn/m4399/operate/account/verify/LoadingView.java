/*
 * Spins its image around the view centre while a loading state lasts. A very long linear
 * ValueAnimator drives it, and each update sets the rotation angle that onDraw applies.
 */
package cn.m4399.operate.account.verify;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class LoadingView extends ImageView implements ValueAnimator.AnimatorUpdateListener {
    private static final float ANGLE_SCALE = 5.0f;
    /**
     * Counting to Integer.MAX_VALUE / 10 over Integer.MAX_VALUE milliseconds raises the value by 1
     * every 10 ms. At 5 degrees per step, the image turns about 500 degrees a second.
     */
    private final ValueAnimator animator = ValueAnimator.ofInt(Integer.MAX_VALUE / 10);
    private int angle = 0;
    private boolean stopRequested = false;

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(this);
        animator.setDuration(Integer.MAX_VALUE);
    }

    public void start() {
        setEnabled(false);
        stopRequested = false;
        if (!animator.isRunning()) {
            animator.start();
        }
    }

    public void stop() {
        setEnabled(true);
        // Only sets a flag. The animation ends in onAnimationUpdate once the angle comes near
        // zero. A start call before then clears the flag, so the spin simply continues.
        stopRequested = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int val = (int) (ANGLE_SCALE * (int) animation.getAnimatedValue() % 360);
        angle = val;
        // stop only once the rotation is back near its starting position
        if (stopRequested && (val < 10 || val > 350)) {
            angle = 0;
            animation.cancel();
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.rotate(angle, getWidth() >> 1, getHeight() >> 1);
        super.onDraw(canvas);
        canvas.restore();
    }
}
