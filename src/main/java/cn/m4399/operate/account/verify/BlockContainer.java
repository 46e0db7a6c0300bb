/*
 * Draws a slider puzzle as an ImageView: the background bitmap is the view's image, and the piece
 * bitmap is painted over it in onDraw at a horizontal offset. setBlocks installs a new pair of
 * bitmaps and resets the offset. setOffset clamps and stores drag positions. animateReset slides
 * the piece back to zero with a ValueAnimator whose update listener writes offset and redraws.
 * Width and height come from the layout's declared size, so they are known from construction,
 * before measurement.
 */
package cn.m4399.operate.account.verify;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Draw the puzzle captcha.
 */
public class BlockContainer extends ImageView {
    private final ValueAnimator animator = ValueAnimator.ofInt();

    private final int blockWidth;
    private final int blockHeight;
    private int minOffset;
    /**
     * Draw position of the piece in pixels, already shifted down by minOffset, so 0 draws the
     * piece at the view's left edge.
     */
    private int offset;
    private CaptchaData blocks;

    public BlockContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlockContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Get view width and height in layout.
        final TypedArray ta = context.obtainStyledAttributes(
                attrs, new int[]{android.R.attr.layout_width, android.R.attr.layout_height});
        blockWidth = ta.getDimensionPixelSize(0, -1);
        blockHeight = ta.getDimensionPixelSize(1, -1);
        ta.recycle();

        animator.addUpdateListener(
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        offset = (int) animation.getAnimatedValue();
                        invalidate();
                    }
                });
        animator.setDuration(300);
    }

    public void setMinOffset(int offset) {
        this.minOffset = offset;
    }

    /**
     * Translate the block back.
     */
    public void animateReset(final ResetListener listener) {
        // Listeners are removed before cancelling so that cancelling an unfinished reset does not
        // fire its old ResetListener; the update listener added in the constructor is kept.
        animator.removeAllListeners();
        animator.cancel();
        animator.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onResetFinished();
                        }
                    }
                });

        animator.setIntValues(offset, 0);
        animator.start();
    }

    /**
     * Clamps the request to the range from minOffset to blockWidth minus a twelfth, then subtracts
     * minOffset. With blockWidth 300 and minOffset 25, input 10 stores 0, 140 stores 115, and 290
     * is capped to 275 and stores 250.
     */
    public void setOffset(int offset) {
        if (offset < minOffset) {
            offset = minOffset;
        } else if (offset > blockWidth - blockWidth / 12) {
            offset = blockWidth - blockWidth / 12;
        }
        this.offset = offset - minOffset;
        invalidate();
    }

    public int getH() {
        return blockHeight;
    }

    public int getOffset() {
        return offset;
    }

    public int getW() {
        return blockWidth;
    }

    @Override
    protected void onDetachedFromWindow() {
        animator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(blocks.pieceBitmap, offset, 0, null);
    }

    public void setBlocks(CaptchaData blocks) {
        // Release memory
        if (this.blocks != null) {
            this.blocks.pieceBitmap.recycle();
            this.blocks.backgroundBitmap.recycle();
        }
        setImageBitmap(blocks.backgroundBitmap);

        // Init the block
        this.blocks = blocks;
        offset = 0;

        // Load the new captcha pictures.
        invalidate();
    }

    public interface ResetListener {
        void onResetFinished();
    }
}
