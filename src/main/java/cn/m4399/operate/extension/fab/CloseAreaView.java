/*
 * Draws a translucent rounded bar near the bottom of the screen in its own overlay window and
 * swaps its text, icon and text colour while a reported drag point falls inside it. The owner
 * calls show() to add the window the first time or make it visible again, checkHighlight() for
 * each drag position, hide() to make it GONE and transparent, updateScreenSize() when the screen
 * changes, and removeView() to detach it. The added, visible and firstShow flags carry window
 * state between these calls. isHighlighted() reports the result of the last hit test, and hide()
 * does not reset it.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.support.ResUtils;

@SuppressLint("ViewConstructor")
class CloseAreaView extends View {

    /**
     * Shared by the background and text drawing: alignment and text size are set once in the
     * constructor, while colour and alpha are reset on every onDraw pass.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF rect = new RectF();
    private final WindowManager windowManager;
    private final CloseAreaStyle style = new CloseAreaStyle();
    private final WindowManager.LayoutParams layoutParams;
    /**
     * Screen size drives both the window's y position and the hit test; updateScreenSize()
     * replaces these values.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Set before addView runs, so it stays true even when addView throws; removeView() clears it
     * so a later show() adds the window again.
     */
    private boolean added;
    private boolean visible;
    /**
     * Starts true so the first hide() still sets GONE and alpha 0 although visible starts false.
     */
    private boolean firstShow;
    private boolean highlighted;

    CloseAreaView(Context context) {
        super(context);
        // initStyle() must run before the text size is applied below, because that size comes from
        // the style.
        initStyle();
        firstShow = true;
        layoutParams = WindowUtils.createLayoutParams(context);
        // Touches pass through this overlay to the windows beneath it, so the drag gesture is
        // never taken over by the bar.
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Pair pair = WindowUtils.getScreenSize(context);
        screenWidth = (Integer)pair.first;
        screenHeight = (Integer)pair.second;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(style.dimens.textSize);
    }

    /**
     * Does nothing once the window is attached unless the screen changed. Otherwise it puts the
     * bar's bottom edge bottomMargin above the screen bottom: at density 2, y = 1920 − 120 − 46 =
     * 1754.
     */
    private void addOrUpdateView(boolean isScreenChanged) {
        if (added && !isScreenChanged)
            return;

        layoutParams.x = 0;
        layoutParams.y = screenHeight - style.dimens.height - style.dimens.bottomMargin;
        // The first call adds the window and returns; later calls reach the update below only when
        // the screen changed.
        if (!added) {
            added = true;
            try {
                windowManager.addView(this, layoutParams);
            } catch (Exception e) {
                FabController.LOG.error("add gc view failed {0}", new Object[] { e.getMessage() });
                e.printStackTrace();
            }
            return;
        }

        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            FabController.LOG.error("update gc view failed {0}", new Object[] { e.getMessage() });
            e.printStackTrace();
        }
    }

    private void initStyle() {
        // Pixels per dp and per sp, so every dimension scales with the display: at density 3 the
        // bar is 840 px wide and 180 px high.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0F, getResources().getDisplayMetrics());
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, getResources().getDisplayMetrics());

        style.colors.textColor = Color.WHITE;
        style.colors.highlightTextColor = ResUtils.getColor2(ResUtils.getColorId("m4399_color_primary"));
        style.dimens.height = (int)(dp * 60.0F);
        style.dimens.width = (int)(dp * 280.0F);
        style.dimens.bottomMargin = (int)(dp * 23.0F);
        style.dimens.textSize = (int)(sp * 14.0F);
        style.dimens.touchOffset = (int)(dp * 30.0F);
        style.contents.text = ResUtils.getString2(ResUtils.getStringId("m4399_ope_fab_close_area_content"));
        style.contents.highlightText = ResUtils.getString2(ResUtils.getStringId("m4399_ope_fab_close_area_content_in"));
        style.contents.icon = ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_ball_rubbish"));
        style.contents.highlightIcon = ResUtils.getDrawable2(ResUtils.getDrawableId("m4399_ope_ball_rubbish_in"));
    }

    /**
     * When the window is attached but hidden, this restores VISIBLE and full alpha. In every other
     * case it defers to addOrUpdateView(false), which adds the window on first use and otherwise
     * does nothing. The first add leaves visible false.
     */
    void show() {
        if (added && !visible) {
            visible = true;
            setVisibility(View.VISIBLE);
            layoutParams.alpha = 1.0F;
            try {
                windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                FabController.LOG.error("update visible gc view failed {0}", new Object[] { e.getMessage() });
                e.printStackTrace();
            }
        } else {
            addOrUpdateView(false);
        }
    }

    /**
     * Shifts the point by touchOffset on both axes, then tests it strictly inside the centred bar.
     * With screen width 1080 and bar width 840, x must lie in (120, 960). The top edge uses the
     * measured height and the bottom edge uses bottomMargin. Redraws only when the result flips,
     * not on every move.
     */
    void checkHighlight(int x, int y) {
        x += style.dimens.touchOffset;
        y += style.dimens.touchOffset;
        boolean hit = x > (screenWidth - style.dimens.width) / 2 &&
                x < (screenWidth + style.dimens.width) / 2 &&
                y > (screenHeight - getHeight()) - style.dimens.bottomMargin &&
                y < screenHeight - style.dimens.bottomMargin;
        if (hit != highlighted) {
            highlighted = hit;
            invalidate();
        }
    }

    /**
     * Clears added before removing the window, so the next show() goes through addView again.
     */
    void removeView() {
        if (added) {
            added = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                FabController.LOG.error("remove gc view failed {0}", new Object[] { e.getMessage() });
                e.printStackTrace();
            }
        }
    }

    void updateScreenSize(int w, int h) {
        screenWidth = w;
        screenHeight = h;
        if (added) {
            addOrUpdateView(true);
        }
        // The attached window keeps added set, so the next show() or removeView() acts on it.
    }

    /**
     * Runs only when visible or on the very first call. It updates the window layout only while
     * attached, so before the first add just the local state changes.
     */
    void hide() {
        if (visible || firstShow) {
            firstShow = false;
            visible = false;
            setVisibility(View.GONE);
            layoutParams.alpha = 0.0F;
            try {
                if (added)
                    windowManager.updateViewLayout(this, layoutParams);
            } catch (Exception e) {
                FabController.LOG.error("update invisible gc view failed {0}", new Object[] { e.getMessage() });
                e.printStackTrace();
                return;
            }
        }
    }

    boolean isHighlighted() {
        return highlighted;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Background colour comes from a resource, drawn at alpha 179 of 255. The corner radius is
        // height / 8, e.g. 180 → 22 px. The rectangle has the style width and is centred in a view
        // that onMeasure makes screen-wide.
        paint.setColor(ResUtils.getColor2(ResUtils.getColorId("m4399_ope_color_fab_gc_black")));
        paint.setAlpha(179);
        float r = (style.dimens.height >> 3);
        float left = (getWidth() - style.dimens.width) / 2.0F;
        float right = (getWidth() + style.dimens.width) / 2.0F;
        rect.set(left, 0.0F, right, getHeight());
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setAlpha(255);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        int hx = getHeight() / 2;
        int padding = style.dimens.textSize;
        // Vertically centres the text: ascent is negative, so subtracting (descent + ascent) / 2
        // moves the baseline below the middle line.
        int textY = (int)((float)hx - (fontMetrics.descent + fontMetrics.ascent) / 2.0F);
        Drawable icon = highlighted ? style.contents.highlightIcon : style.contents.icon;
        String content = highlighted ? style.contents.highlightText : style.contents.text;
        int color = highlighted ? style.colors.highlightTextColor : style.colors.textColor;
        paint.setColor(color);
        // Because + binds before >>, the x position is (textSize + width) / 2. With width 1080 and
        // textSize 42, the text centre lands at 561.
        canvas.drawText(content, padding + getWidth() >> 1, textY, paint);
        // The icon's right edge sits at the left edge of text assumed centred at width / 2. The
        // icon is 20 dp wide and 20 dp high, vertically centred.
        int txtLeft = getWidth() / 2 - (int)paint.measureText(content) / 2;
        int iconLeft = txtLeft - ResUtils.dpToPx(20.0F);
        icon.setBounds(iconLeft, hx - ResUtils.dpToPx(10.0F), txtLeft, hx + ResUtils.dpToPx(10.0F));
        icon.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's sizes and forces a screen-wide, style-height view, reusing the
        // width spec's mode for both dimensions.
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int _widthMeasureSpec = MeasureSpec.makeMeasureSpec(screenWidth, mode);
        int _heightMeasureSpec = MeasureSpec.makeMeasureSpec(style.dimens.height, mode);
        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
    }

    private static class CloseAreaStyle {

        final CloseAreaStyle.Colors colors = new CloseAreaStyle.Colors();
        final CloseAreaStyle.Dimens dimens = new CloseAreaStyle.Dimens();
        final CloseAreaStyle.Contents contents = new CloseAreaStyle.Contents();

        class Contents {
            String text;
            String highlightText;
            Drawable icon;
            Drawable highlightIcon;
        }

        class Colors {
            int textColor;
            int highlightTextColor;
        }

        class Dimens {
            int height;
            int width;
            int textSize;
            int bottomMargin;
            int touchOffset;
        }
    }
}
