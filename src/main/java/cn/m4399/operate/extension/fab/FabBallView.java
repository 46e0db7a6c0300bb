/*
 * Draws the floating ball in a fixed square frame: a logo drawable, optionally a red dot near its
 * edge, both shifted and rotated toward the edge named by mode while scale is positive.
 * BallBuilder fills a BallConfig with density-scaled sizes and a pair of logo drawables,
 * setLogoStyle swaps that pair per style, and build() passes the config to the view. The setters
 * store pressed, dot, alpha and rotation/scale state and invalidate only when a value changes;
 * onDraw reads all of it on the next pass.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

@SuppressLint("ViewConstructor")
class FabBallView extends View {

    /**
     * √2/2 as a float, used to project the dot's offset along a 45° diagonal from the ball centre.
     */
    private static final float SQRT2_OVER_2 = 0.7071067690849304F;
    final BallConfig ballConfig;
    private final Paint paint;
    /**
     * Holds one of the MODE_* constants below and selects which edge branch onDraw uses; it is
     * package-visible so callers can set it directly.
     */
    int mode = MODE_LEFT;
    /**
     * Zero or less means onDraw applies no rotation or translation.
     */
    private float scale;
    private boolean pressed;
    private boolean showCloseIcon;
    /**
     * Recomputed in setRotation; when true, onDraw moves the dot to a mode- and style-specific
     * position.
     */
    private boolean sharp;
    private int rotation;
    private int alpha = 255;

    FabBallView(Context context, BallConfig config) {
        super(context);
        ballConfig = config;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(config.sizes.textSize);
    }

    static BallBuilder createBuilder(Context context) {
        return new BallBuilder(context);
    }

    /**
     * Returns early when scale is unchanged, so a new rotation paired with the same scale is
     * ignored. sharp is taken from the current alpha and is true only when that alpha is 178. A
     * redraw is requested only for a non-negative scale.
     */
    void setRotation(int rotation, float scale) {
        if (scale == this.scale)
            return;

        sharp = alpha == 178;
        this.scale = scale;
        if (rotation != this.rotation)
            this.rotation = rotation;
        if (scale >= 0.0F)
            invalidate();
    }

    /**
     * Changes the alpha given to the logo drawable (0–255) in onDraw, not the View's own alpha.
     */
    void setAlpha2(int alpha) {
        if (this.alpha != alpha) {
            this.alpha = alpha;
            invalidate();
        }
    }

    public int getBallSize() {
        return ballConfig.sizes.ballSize;
    }

    void setPressedState(boolean flag) {
        if (pressed != flag) {
            pressed = flag;
            invalidate();
        }
    }

    void setShowCloseIcon(boolean flag) {
        if (showCloseIcon != flag) {
            showCloseIcon = flag;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pressed state draws a smaller ball and uses the smaller dot sizes inside the same
        // measured frame.
        int ballSize = pressed ? ballConfig.sizes.pressedBallSize : ballConfig.sizes.ballSize;
        int radius = ballSize / 2;
        // normalize is 1 only for logo style 0. It picks the edge factors: style 0 gives offset
        // 1.15 and gap 1.35, other styles give 1.3 and 1.24, and the flagged device model forces
        // the offset to 1.4.
        int normalize = ballConfig.images.logoStyle != 0 ? 0 : 1;
        float logoToEdgeFactor_sqrt2_offset = ballConfig.images.isLgeModel ? 1.4F : normalize != 0 ? 1.15F : 1.3F;
        float logoToEdgeFactor_sqrt2_gap = normalize != 0 ? 1.35F : 1.24F;
        // At density 3 the radius is 78. With scale 0.5 in left mode, the canvas rotates about
        // (39, 78) and shifts left by 39. Right mode mirrors this on the y axis. Top mode first
        // drops by slideOffset. The bottom branch rotates only for non-zero logo styles.
        if (scale > ZERO_ANGLE) {
            if (mode == MODE_RIGHT) {
                canvas.rotate(rotation, radius, radius * (1.0F - scale));
                canvas.translate(0.0F, -radius * scale);
            } else if (mode == MODE_LEFT) {
                canvas.rotate(rotation, radius * (1.0F - scale), radius);
                canvas.translate(-radius * scale, 0.0F);
            } else if (mode == MODE_TOP) {
                canvas.translate(0.0F, ballConfig.sizes.slideOffset);
                canvas.rotate(rotation, radius * (1.0F + scale) * logoToEdgeFactor_sqrt2_offset, radius);
                canvas.translate(radius * scale * logoToEdgeFactor_sqrt2_offset, 0.0F);
            } else {
                if (normalize == 0)
                    canvas.rotate(rotation, radius, radius * (1.0F + scale) * logoToEdgeFactor_sqrt2_gap);
                canvas.translate(0.0F, radius * scale * logoToEdgeFactor_sqrt2_gap);
            }
        }
        // Slot 1 is drawn when pressed; the builder fills both slots with the same resource, so
        // only the size changes.
        Drawable drawable = ballConfig.images.drawables[pressed ? 1 : 0];
        drawable.setBounds(0, 0, ballSize, ballSize);
        drawable.setAlpha(alpha);
        drawable.draw(canvas);
        if (showCloseIcon) {
            // closeSize is half the dot-placement size. The default dot centre lies up and to the
            // right: at density 3, r = 78, closeSize = 66 and radius 10 give cx = 78 + 56·0.707 ≈
            // 117.6 and cy = 78 − 76·0.707 ≈ 24.3.
            int closeSize = (pressed ? ballConfig.sizes.pressedCloseIconSize : ballConfig.sizes.closeIconSize) / 2;
            int targetRadius = pressed ? ballConfig.sizes.pressedCloseRadius : ballConfig.sizes.closeRadius;
            paint.setColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_fab_red_color")));
            float cx = radius + (closeSize - targetRadius) * SQRT2_OVER_2;
            float cy = radius - (closeSize + targetRadius) * SQRT2_OVER_2;
            double targetX;
            double targetY;
            // Only when sharp does the dot move away from the default up-right spot, with separate
            // formulas per edge and logo style; any case not listed keeps the default.
            if (sharp && mode == MODE_LEFT) {
                if (normalize == 0) {
                    if (ballConfig.images.logoStyle == 1) {
                        cx = radius + (closeSize + targetRadius) * SQRT2_OVER_2;
                        cy = radius - (targetRadius - closeSize + 2 * (closeSize - targetRadius) * scale) * SQRT2_OVER_2;
                    } else {
                        targetY = radius;
                        double distFactor = (double)closeSize - (double)targetRadius * 1.8D;
                        double offsetY = (double)targetRadius - (double)closeSize + 3.0D * distFactor * (double)scale;
                        double offsetX = (double)closeSize / 2.0D - 4.0D * (double)targetRadius;
                        cy = (float)(targetY - offsetY * 0.7071067690849304D);
                        cx = (float)(radius - offsetX * 0.7071067690849304D);
                    }
                } else {
                    cx = radius - (closeSize - targetRadius) * SQRT2_OVER_2;
                }
            } else if (sharp && mode == MODE_RIGHT) {
                if (normalize != 0) {
                    cx = radius - (closeSize - targetRadius) * SQRT2_OVER_2;
                } else {
                    // At 160°, cos is negative and sin positive, so the dot lands left of and
                    // below the centre in canvas coordinates, where y grows downward.
                    targetY = (float) Math.toRadians(160.0F);
                    cx = (float)(radius + closeSize * Math.cos(targetY));
                    cy = (float)(radius + (closeSize + targetRadius) * Math.sin(targetY));
                }
            } else if (sharp && mode == MODE_BOTTOM && normalize == 0) {
                cx = radius - (closeSize - targetRadius * 2) * SQRT2_OVER_2;
            } else if (sharp && mode == MODE_TOP && normalize == 0) {
                // At 260°, sin ≈ −0.98, so the dot sits near the top, slightly left of centre.
                targetX = (float) Math.toRadians(260.0F);
                cx = (float)(radius + closeSize * Math.cos(targetX));
                cy = (float)(radius + closeSize * Math.sin(targetX));
            }

            canvas.drawCircle(cx, cy, targetRadius, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a square of frameSize, which is 4 dp larger than the normal ball, so the scaled
        // drawable fits inside without clipping at its bounds.
        int size = ballConfig.sizes.frameSize;
        setMeasuredDimension(size, size);
    }

    static class BallConfig {
        final Sizes sizes = new Sizes();
        final Images images = new Images();

        class Images {
            Drawable[] drawables;
            int logoStyle;
            boolean isLgeModel;
        }

        class Sizes {
            int frameSize;
            int ballSize;
            int pressedBallSize;
            int closeIconSize;
            int pressedCloseIconSize;
            int textSize;
            int closeRadius;
            int pressedCloseRadius;
            int bgColor;
            int slideOffset;
        }
    }

    static class BallBuilder {
        private final Context context;
        private final BallConfig config;

        private BallBuilder(Context context) {
            this.context = context;
            config = new BallConfig();
            initDefaults();
        }

        private void initDefaults() {
            // At density 3: frame 168, ball 156, pressed ball 135, dot placement sizes 132 and
            // 114, dot radii 10 and 8 after int truncation, slide offset 16.
            float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, context.getResources().getDisplayMetrics());
            float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, context.getResources().getDisplayMetrics());
            config.sizes.frameSize = (int)(dp * 56.0F);
            config.sizes.ballSize = (int)(dp * 52.0F);
            config.sizes.closeIconSize = (int)(dp * 44.0F);
            config.sizes.pressedBallSize = (int)(dp * 45.0F);
            config.sizes.pressedCloseIconSize = (int)(dp * 38.0F);
            config.sizes.textSize = (int)(sp * 9.0F);
            config.sizes.closeRadius = (int)(3.5D * dp);
            config.sizes.pressedCloseRadius = (int)(2.8D * dp);
            config.sizes.bgColor = Color.WHITE;
            config.sizes.slideOffset = (int)(5.5D * dp);
            Drawable[] drawables = new Drawable[] {
                    ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_one_normal")),
                    ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_one_normal"))};
            config.images.drawables = drawables;
            // Flags one specific device model so onDraw uses the larger 1.4 offset factor in top
            // mode.
            config.images.isLgeModel = Build.MODEL.equals("LGE-AN00");
        }

        BallBuilder setBgColor(int color) {
            config.sizes.bgColor = color;
            return this;
        }

        public FloatBallView build() {
            return new FloatBallView(context, config);
        }

        /**
         * Styles 0, 1 and 2 replace both drawable slots with that style's logo. Any other value
         * keeps the current drawables but still stores the number, so onDraw treats it as a
         * non-zero style.
         */
        BallBuilder setLogoStyle(int style) {
            Drawable[] drawables;
            if (style == 0){
                drawables = new Drawable[]{
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_one")),
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_one"))};
            } else if (style == 1){
                drawables = new Drawable[]{
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_two")),
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_two"))};
            } else if (style == 2){
                drawables = new Drawable[]{
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_three")),
                        ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_pop_logo_normal_three"))};
            } else {
                drawables = config.images.drawables;
            }
            config.images.drawables = drawables;
            config.images.logoStyle = style;
            return this;
        }
    }

    /**
     * Edge modes read by onDraw to choose the rotation pivot, translation and dot position.
     */
    static final int MODE_LEFT = 1;
    static final int MODE_TOP = 2;
    static final int MODE_RIGHT = 3;
    static final int MODE_BOTTOM = 4;
    static final float ZERO_ANGLE = 0.0F;
}
