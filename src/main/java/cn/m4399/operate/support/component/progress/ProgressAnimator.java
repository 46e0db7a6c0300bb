/*
 * Draws an endless spinner in an ImageView without image resources. applyColor sets an ArcDrawable
 * showing three quarters of a circle in the given colour. animate adds a linear rotation about the
 * view's centre that turns once a second and never stops. start, both of its overloads, and
 * showIndicator all end in animate; start(view) uses the progress colour resource and the normal
 * style. hideIndicator removes both the animation and the drawable, so the spinner stays hidden
 * until animate runs again.
 */
package cn.m4399.operate.support.component.progress;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtils;

/**
 * An indeterminate spinner in an ImageView: an arc in the given colour, turning once a second.
 * Style 0 draws a normal stroke, 1 a thin one.
 */
public class ProgressAnimator {
    /**
     * The stroke is 3 dp for this style and 2 dp for STYLE_SMALL; any value other than 1 gets the
     * normal stroke.
     */
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_SMALL = 1;
    private static final long TURN_MILLIS = 1000;

    public static void animate(ImageView view, int color, int style) {
        if (view == null) {
            return;
        }
        applyColor(view, color, style);
        // Pivot values of 0.5 relative to the view turn the arc about its centre.
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(TURN_MILLIS);
        rotate.setRepeatCount(Animation.INFINITE);
        // A linear interpolator keeps the speed even across turns; easing would slow the spinner
        // at the start and end of each turn.
        rotate.setInterpolator(new LinearInterpolator());
        view.startAnimation(rotate);
    }

    public static void start(ImageView view) {
        start(view, ResUtils.getColor2(ResUtils.getColorId("m4399_color_progress")), STYLE_NORMAL);
    }

    public static void start(ImageView view, int color, int style) {
        animate(view, color, style);
    }

    public static void showIndicator(ImageView view, int color, int style) {
        animate(view, color, style);
    }

    public static void hideIndicator(ImageView view) {
        if (view != null) {
            view.clearAnimation();
            view.setImageDrawable(null);
        }
    }

    /**
     * Draws the arc in the colour without changing whether it turns.
     */
    public static void applyColor(ImageView view, int color, int style) {
        if (view != null) {
            float density = view.getResources().getDisplayMetrics().density;
            // Converts dp to pixels. For example, density 2 with STYLE_SMALL gives a 4 px stroke.
            view.setImageDrawable(new ArcDrawable(color, (style == STYLE_SMALL ? 2 : 3) * density));
        }
    }

    private static class ArcDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF oval = new RectF();

        ArcDrawable(int color, float stroke) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(stroke);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The stroke is centred on the oval's edge, so shrinking the oval by one stroke width
            // on each side keeps it within bounds. For example, 48x48 bounds and a 6 px stroke
            // give a 36 px oval whose stroke reaches 42 px.
            float inset = paint.getStrokeWidth();
            float size = Math.min(b.width(), b.height()) - 2 * inset;
            oval.set(b.centerX() - size / 2, b.centerY() - size / 2, b.centerX() + size / 2, b.centerY() + size / 2);
            // Starts at the 3 o'clock position and sweeps 270 degrees clockwise; the gap that is
            // left makes the rotation visible.
            canvas.drawArc(oval, 0, 270, false, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent, because only the arc is painted and the rest of the bounds stays clear.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
