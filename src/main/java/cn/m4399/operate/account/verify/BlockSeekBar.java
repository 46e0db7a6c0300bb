/*
 * Draws a horizontal slider: a filled segment up to the thumb, an empty track after it, a hint
 * text while the thumb rests at its start, and a thumb bitmap that changes with the state. A touch
 * that lands on the thumb starts a drag. Moves set progress in pixels and report it through
 * SeekListener multiplied by scale, which setMax derives from the slider width. setProgress and
 * resetProgress convert from those reported units back to pixels. animateProgress tweens the thumb
 * toward a target, showing the fail colours until the tween ends.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cn.m4399.operate.support.ResUtils;

/**
 * The seek bar used to verify captcha.
 */
public class BlockSeekBar extends View {
    private static final int STATE_NORMAL = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_FAIL = 2;
    private static final int STATE_SUCCESS = 3;
    private final int margin; // Margin between thumb and border, both thumb and track.
    private final Bitmap thumbBitmap;
    /**
     * Half the declared layout height, so the thumb bitmaps are squares as tall as the slider.
     */
    private final int thumbRadius;
    private final int trackColor;
    /**
     * Gap kept at the right end; the empty track stops at viewWidth minus this value.
     */
    private final int trackEndInset;
    private final String tipText;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final int failFillColor;
    private final int failStrokeColor;
    private final Bitmap successBitmap;
    private final Bitmap failBitmap;
    private final int normalFillColor;
    private final int strokeWidth;
    private final int cornerRadius;
    private final int normalStrokeColor;
    private final int viewHeight;
    private final int textColor;
    private final ValueAnimator animator = ValueAnimator.ofInt();
    private SeekListener listener;
    /**
     * Holds the declared layout_width; onDraw uses this field, while onTouchEvent uses the
     * measured width instead.
     */
    private int viewWidth;
    /**
     * Thumb position in pixels from the left margin, not in the caller's units.
     */
    private int progress = 0;
    /**
     * Pixel progress from the first setProgress call that yields a non-zero value; the hint text
     * shows only while progress equals it.
     */
    private int startX;
    /**
     * Caller units per pixel; stays 1 until setMax is called.
     */
    private float scale = 1.0f;
    /**
     * STATE_DRAGGING is drawn like STATE_NORMAL; onDraw only treats the fail and success states
     * differently.
     */
    private int state;
    private boolean touchable = true;
    /**
     * True only between a down event that hit the thumb and the next up or cancel.
     */
    private boolean dragging = false;

    public BlockSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public BlockSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        state = STATE_NORMAL;

        float density = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        margin = (int) (density * 3);

        // Get view width and height in XML layout.
        final TypedArray ta = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        viewWidth = ta.getDimensionPixelSize(0, -1);
        viewHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        normalFillColor = Color.parseColor("#" + "DFF6ED");
        failFillColor = Color.parseColor("#" + "FFDEDA");
        trackColor = Color.parseColor("#" + "F5F5F5");
        textColor = Color.parseColor("#" + "42000000");
        normalStrokeColor = Color.parseColor("#" + "27c089");
        failStrokeColor = Color.parseColor("#" + "FF5B45");
        trackEndInset = (int) (density * 9);
        tipText = context.getString(ResUtils.getStringId("m4399_ope_verify_seek_tip"));
        strokeWidth = ResUtils.dpToPx(1);
        cornerRadius = ResUtils.dpToPx(4);

        Drawable bitmap = ContextCompat.getDrawable(context, ResUtils.getDrawableId("m4399_ope_block_captcha_bar_start"));
        Drawable successImage = ContextCompat.getDrawable(context,
                ResUtils.getDrawableId("m4399_ope_block_captcha_bar_success"));
        Drawable failImage = ContextCompat.getDrawable(context,
                ResUtils.getDrawableId("m4399_ope_block_captcha_bar_fail"));

        // The thumb bitmaps are 2 * thumbRadius square; for an odd height such as 41 px, that
        // makes them 40 px.
        thumbRadius = viewHeight / 2;
        //noinspection SuspiciousNameCombination
        thumbBitmap = drawableToBitmap(bitmap, thumbRadius * 2, thumbRadius * 2);
        // A missing success or fail drawable falls back to the normal thumb image.
        if (successImage == null) {
            successBitmap = thumbBitmap;
        } else {
            //noinspection SuspiciousNameCombination
            successBitmap = drawableToBitmap(successImage, thumbRadius * 2, thumbRadius * 2);
        }
        if (failImage == null) {
            failBitmap = thumbBitmap;
        } else {
            //noinspection SuspiciousNameCombination
            failBitmap = drawableToBitmap(failImage, thumbRadius * 2, thumbRadius * 2);
        }

        float scaledDensity = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 1, getResources().getDisplayMetrics());
        paint.setStrokeWidth(trackEndInset * 4);
        paint.setTextSize(12 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Every frame forces the fail state, so a tween started by animateProgress
                        // is drawn in the fail colours even if showSuccess changed the state in
                        // between.
                        state = STATE_FAIL;
                        progress = (int) animation.getAnimatedValue();
                        invalidate();
                    }
                });
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Runs when the tween finishes or a running tween is cancelled, returning
                        // the slider to the normal look.
                        state = STATE_NORMAL;
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        state = STATE_FAIL;
                    }
                });
        animator.setDuration(300);
    }

    private static Bitmap drawableToBitmap(Drawable d, int width, int height) {
        // Renders the drawable into a new ARGB_8888 bitmap by setting its bounds to fill the
        // bitmap exactly.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, width, height);
        d.draw(new Canvas(b));
        return b;
    }

    public void showSuccess() {
        state = STATE_SUCCESS;
        invalidate();
    }

    /**
     * Move the thumb to the given position at once.
     */
    public void resetProgress(int dest) {
        // Cancelling first stops a running tween from overwriting progress on its next frame, and
        // its end listener restores the normal state.
        animator.cancel();
        setProgress(dest);
    }

    /**
     * Move the thumb to the given position step by step.
     */
    public void animateProgress(int dest) {
        animator.cancel();
        // The tween starts from the current pixel progress; dest is used as pixels directly,
        // whereas setProgress divides by scale.
        animator.setIntValues(progress, dest);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerY = getHeight() / 2;

        canvas.save();
        // All drawing below is shifted right by margin, so x coordinates are measured from the
        // inner edge.
        canvas.translate((float) margin, 0);

        if (state == STATE_FAIL) {
            paint.setColor(failFillColor);
        } else {
            paint.setColor(normalFillColor);
        }
        paint.setStyle(Paint.Style.FILL);
        // The float-coordinate drawRoundRect overload needs API 21; older devices get square
        // corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(
                    startX, 0, startX + progress + startX, getHeight(), cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(startX, 0, startX + progress + startX, getHeight(), paint);
        }

        paint.setStyle(Paint.Style.STROKE);
        if (state == STATE_FAIL) {
            paint.setColor(failStrokeColor);
        } else {
            paint.setColor(normalStrokeColor);
        }
        paint.setStrokeWidth(strokeWidth);
        // Draw the border of the filled area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The border is inset by strokeWidth at the top and bottom so the line stays inside
            // the view.
            canvas.drawRoundRect(
                    startX,
                    strokeWidth,
                    startX + progress + startX,
                    getHeight() - strokeWidth,
                    cornerRadius,
                    cornerRadius,
                    paint);
        } else {
            canvas.drawRect(startX, 0, startX + progress + startX, getHeight(), paint);
        }

        // Draw empty track.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The empty track runs from startX + progress to trackEndInset short of the declared
            // width.
            canvas.drawRoundRect(
                    startX + progress,
                    0,
                    viewWidth - trackEndInset,
                    getHeight(),
                    cornerRadius,
                    cornerRadius,
                    paint);
        } else {
            canvas.drawRect(
                    startX + progress, 0, viewWidth - trackEndInset, getHeight(), paint);
        }

        // Draw tip if the thumb isn't dragged.
        if (progress == startX) {
            paint.setColor(textColor);
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            float top = fontMetrics.top;
            float bottom = fontMetrics.bottom;
            // Font top is negative and bottom positive, so subtracting their half-sum centres the
            // text on centerY. With top -14 and bottom 4, the baseline is centerY + 5.
            int baseLineY = (int) (centerY - top / 2 - bottom / 2);
            canvas.drawText(tipText, viewWidth >> 1, baseLineY, paint);
        }

        int offset = progress;
        Bitmap stateMap = thumbBitmap;
        if (state == STATE_FAIL) {
            stateMap = failBitmap;
        } else if (state == STATE_SUCCESS) {
            stateMap = successBitmap;
        }
        // The thumb's left edge sits at progress, and the thumb is vertically centred on the view.
        canvas.drawBitmap(stateMap, offset, centerY - thumbRadius, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled hands the event on to parent views, so no drag can start
        // during loading.
        if (!touchable) {
            return false;
        }

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();
        int viewWidth = getWidth();
        int centerY = getHeight() / 2;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // If the press didn't start from the thumb, then
                // ignore all motion events.
                if (eventX > progress + margin
                        && eventX < progress + thumbRadius * 2 + margin
                        && eventY > centerY - thumbRadius
                        && eventY < centerY + thumbRadius) {
                    dragging = true;
                    state = STATE_DRAGGING;
                    if (listener != null) {
                        listener.onStartTracking();
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Constrain the thumb hadn't move out of the track.
                    if (eventX >= thumbRadius + margin
                            && eventX <= viewWidth - thumbRadius - margin) {
                        // Centres the thumb under the finger. With margin 9 and thumbRadius 50,
                        // eventX 200 gives progress 141, which is reported as 141 * scale
                        // truncated.
                        progress = eventX - thumbRadius - margin;
                        if (listener != null) {
                            listener.onProgressChanged((int) (progress * scale));
                        }
                        invalidate();
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (dragging && listener != null) {
                    listener.onStopTracking();
                }
                dragging = false;

                // Runs on every up event, whether or not a drag happened, so click handling sees
                // the tap.
                performClick();

                break;

            case MotionEvent.ACTION_CANCEL:
                if (dragging && listener != null) {
                    listener.onStopTracking();
                }
                dragging = false;
                break;

            default:
                break;
        }

        // Every event is consumed while touchable, including presses that missed the thumb.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setListener(SeekListener listener) {
        this.listener = listener;
    }

    /**
     * Set the max progress.
     *
     * @param max max value
     */
    public void setMax(int max) {
        // Maps the thumb's travel, the declared width minus the thumb size, onto max. With
        // viewWidth 600, viewHeight 100 and max 450, scale is 0.9. Call this before setProgress,
        // which divides by it.
        scale = max / (float) (viewWidth - viewHeight);
    }

    /**
     * Set the progress to the view.
     *
     * @param progress current progress
     */
    public void setProgress(int progress) {
        // Converts caller units to pixels by dividing by scale; at scale 0.9, 180 becomes 200.
        this.progress = (int) (progress / scale);
        // Only the first non-zero result is kept, as the rest position for the hint text and the
        // filled segment.
        if (startX == 0) {
            startX = this.progress;
        }
        invalidate();
    }

    /**
     * Set the touchable value.
     *
     * @param value {@code true} if touchable {@code false} otherwise
     */
    public void setTouchable(boolean value) {
        touchable = value;
    }

    /**
     * Listener to notify the progress changing event and tracking events.
     */
    public interface SeekListener {
        /**
         * Notification that the progress level has changed by the user.
         *
         * @param progress The current progress level.
         */
        void onProgressChanged(int progress);

        /**
         * Notification that the user has started a touch gesture on the thumb.
         */
        void onStartTracking();

        /**
         * Notification that the user has finished a touch gesture.
         */
        void onStopTracking();
    }
}
