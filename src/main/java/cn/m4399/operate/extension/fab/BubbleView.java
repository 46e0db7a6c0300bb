/*
 * Draws a rounded white card with a triangular pointer on one edge, holding an optional title,
 * wrapped body text with an optional highlighted hint, a corner icon and a counter. The static
 * measureTitle and measureBody fill a TipConfig's lines and heights ahead of time. onMeasure and
 * measureHeight turn those values into a view size, and onDraw paints the parts in a fixed order
 * that advances the shared cursorY baseline. Drawing also records the icon, hint and counter touch
 * rectangles that onTouchEvent tests on a press. Subclasses supply count, pending and collapse
 * behaviour through overridable hooks, which here return zero or false.
 */
package cn.m4399.operate.extension.fab;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.extension.fab.FabFactory.TipActionListener;
import cn.m4399.operate.extension.fab.FabFactory.TipConfig;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Define a rounded card which has a arrow to another view.
 */
@SuppressLint("ViewConstructor")
class BubbleView extends View {
    /**
     * Shared by every instance and reloaded by each constructor; the static splitWithHint reads
     * clickHint, so a BubbleView must exist before measureBody is called for a tip with a hint.
     */
    private static String countFormat;
    private static String clickHint;
    final Style style;
    final Paint paint;
    final Arrow arrow;
    /**
     * Tip being shown; while null, onMeasure gives a zero size, onDraw paints nothing and touches
     * are not consumed.
     */
    TipConfig model;
    private TipActionListener listener;
    /**
     * Baseline moving down the card during one onDraw pass; drawTitle, drawBody and drawCount each
     * read and advance it, so their call order matters.
     */
    private int cursorY;
    private final RectF bounds = new RectF();
    private final Path arrowPath = new Path();
    /**
     * Press target around the corner icon, set in drawIcon; until the first draw it is empty and
     * no press falls inside it.
     */
    private final Rect bodyRect = new Rect();
    /**
     * Press target of the click hint, set only when drawBody draws a hint.
     */
    private final Rect moreRect = new Rect();
    /**
     * Press target of the counter, set in drawCount.
     */
    private final Rect countRect = new Rect();

    BubbleView(Context context, Style style) {
        super(context);

        this.style = style;
        arrow = new Arrow();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        countFormat =
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_fab_next"));
        clickHint =
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_fab_click_look"));
    }

    static StyleBuilder newBuilder(Context context) {
        return new StyleBuilder(context);
    }

    /**
     * Fills the card rectangle, shrunk by the arrow insets, and then a triangle whose tip lies on
     * the view edge given by arrow.side and whose base lies arrowSize inside that edge, centred on
     * the anchor. Example at density 2: arrowSize 16 and arrowDiagonal 22, so for side 1 on a 200
     * px tall view with anchorY 0.5 the points are tip (0,100) and base (16,111) and (16,89).
     */
    private void drawBubble(Canvas canvas) {
        resetPaint();
        bounds.set(arrow.insetLeft,
                arrow.insetTop,
                getWidth() - arrow.insetRight,
                getHeight() - arrow.insetBottom);
        // The corner radius reuses arrowSize.
        canvas.drawRoundRect(bounds, style.dimens.arrowSize, style.dimens.arrowSize, paint);
        // 3 points of a arrow for placement.
        float ax, ay, bx, by, cx, cy;
        ax = arrow.anchorX * getWidth();
        ay = arrow.anchorY * getHeight();

        if (arrow.side == 1) {
            // Left arrow for right side.
            cx = 0 + style.dimens.arrowSize;
            by = (ay + (style.dimens.arrowDiagonal >> 1));
            bx = cx;
            cy = (ay - (style.dimens.arrowDiagonal >> 1));
            ax = 0;
        } else if (arrow.side == 2) {
            // Right arrow for left side.
            ax = getWidth();
            by = (ay + (style.dimens.arrowDiagonal >> 1));
            cx = ax - style.dimens.arrowSize;
            bx = cx;
            cy = (ay - (style.dimens.arrowDiagonal >> 1));
        } else if (arrow.side == 3) {
            // Top arrow for bottom side.
            ay = 0 + style.dimens.arrowSize;
            bx = (ax + (style.dimens.arrowDiagonal >> 1));
            by = ay;
            cy = ay;
            cx = (ax - (style.dimens.arrowDiagonal >> 1));
            ay = 0;
        } else {
            // Default bottom arrow for top side.
            ay = getHeight();
            bx = (ax + (style.dimens.arrowDiagonal >> 1));
            by = ay - style.dimens.arrowSize;
            cy = by;
            cx = (ax - (style.dimens.arrowDiagonal >> 1));
        }

        // The path object is reused between draws, so it must be reset before the new triangle is
        // added.
        arrowPath.reset();
        arrowPath.moveTo(ax, ay);
        arrowPath.lineTo(cx, cy);
        arrowPath.lineTo(bx, by);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);
    }

    /**
     * The base bubble never collapses; FloatingBubble overrides this to drop the counter row.
     */
    boolean isCollapsed() {
        return false;
    }

    /**
     * Places the icon as an innerPadding-sized square, innerPadding in from the top-right content
     * corner. It then widens that box by touchSlop on every side to form the press target that
     * onTouchEvent tests.
     */
    private void drawIcon(Canvas canvas) {
        // Draw icon
        int left =
                getWidth() - (style.dimens.innerPadding << 1) - arrow.insetRight;
        int top = style.dimens.innerPadding + arrow.insetTop;
        int right = getWidth() - style.dimens.innerPadding - arrow.insetRight;
        int bottom = (style.dimens.innerPadding << 1) + arrow.insetTop;
        Drawable drawable = style.icon.drawable;
        drawable.setBounds(left, top, right, bottom);

        bodyRect.set(left - style.dimens.touchSlop,
                top - style.dimens.touchSlop,
                right + style.dimens.touchSlop,
                bottom + style.dimens.touchSlop);

        drawable.draw(canvas);
    }

    /**
     * Empty titles leave cursorY unchanged. Otherwise the text size is added first because
     * drawText takes a baseline, and titleGap is added after the text.
     */
    private void drawTitle(Canvas canvas) {
        if (!StringUtils.areAllNotEmpty(model.title)) {
            return;
        }

        setupTitlePaint();
        cursorY += style.dimens.titleTextSize;
        canvas.drawText(model.title,
                style.dimens.padding + arrow.insetLeft,
                cursorY,
                paint);
        cursorY += style.dimens.titleGap;
    }

    /**
     * Must match drawTitle's advance: titleTextSize plus titleGap, or zero when there is no title.
     */
    static void measureTitle(TipConfig tip, Style.DimenSet dimens) {
        tip.titleHeight = StringUtils.areAllNotEmpty(tip.title)
                ? dimens.titleTextSize + dimens.titleGap
                : 0;
    }

    /**
     * The extra lineHeight reserves a row for the counter drawn by drawCount, which is also
     * skipped when collapsed.
     */
    private float contentHeight() {
        return isCollapsed()
                ? model.textHeight + model.titleHeight
                : model.textHeight + model.titleHeight + model.lineHeight;
    }

    /**
     * Lays out text from cursorY using the lines measureBody stored, so the model must have been
     * measured with the same dimens.
     */
    private void drawBody(Canvas canvas) {
        if (!StringUtils.areAllNotEmpty(model.title)) {
            // Without a title the first line starts lower; for example, a padding of 32 with no
            // top inset moves the start from 32 to 48.
            cursorY = (int) (cursorY * 1.5);
        }

        setupBodyPaint();

        // Draw all lines of text body except the last line.
        int lastIndex = model.lines.length - 1;
        String line;
        // All lines but the last are drawn here; with no lines lastIndex is -1, so the loop is
        // skipped and the early return below follows.
        for (int i = 0; i < lastIndex; i++) {
            line = model.lines[i];
            cursorY += style.dimens.bodyTextSize;
            canvas.drawText(line,
                    style.dimens.padding + arrow.insetLeft,
                    cursorY,
                    paint);
            // Line spacing.
            cursorY += style.dimens.lineSpacing;
        }

        if (model.lines.length == 0) {
            return;
        }

        // The last line is handled separately because it may carry the hint.
        line = model.lines[lastIndex];

        // Draw the last line of text body and hint if necessary.
        int baseline = cursorY + style.dimens.bodyTextSize;
        if (model.showClickHint) {
            // Drops the last four characters of the line, then draws the hint in the accent colour
            // right after the measured width of what remains.
            line = line.substring(0, line.length() - 4);
            float bodyTextWidth = paint.measureText(line);
            setupHintPaint();
            canvas.drawText(clickHint,
                    style.dimens.padding + bodyTextWidth + arrow.insetLeft,
                    baseline,
                    paint);
            // Touch area of the click hint.
            int moreLeft =
                    (int) (style.dimens.padding + bodyTextWidth + arrow.insetLeft);
            // The hint's press area runs from the top of its line to touchSlop below the baseline,
            // widened by touchSlop to the left and right.
            int moreTop = cursorY;
            int moreRight = (int) (moreLeft + paint.measureText(clickHint));
            int moreBottom = baseline + style.dimens.touchSlop;
            moreRect.set(moreLeft - style.dimens.touchSlop,
                    moreTop,
                    moreRight + style.dimens.touchSlop,
                    moreBottom);
        }
        // The hint paint changed colour and alpha, so the body paint is restored before the last
        // line is drawn.
        setupBodyPaint();
        canvas.drawText(line,
                style.dimens.padding + arrow.insetLeft,
                baseline,
                paint);
        // Line spacing.
        cursorY = baseline + style.dimens.lineSpacing;
    }

    /**
     * Stores the wrapped lines and their total height in the tip. The paint must already hold the
     * body text size, because widths are measured with it. Example at density 2: three lines with
     * bodyTextSize 24 and lineSpacing 16 give 3·24 + 2·16 = 104.
     */
    static void measureBody(TipConfig tip, Paint paint, Style.DimenSet dimens) {
        String[] lines;
        if (tip.showClickHint) {
            lines = splitWithHint(tip, paint, dimens.textWidth);
        } else {
            lines = splitLines(tip, paint, dimens.textWidth);
        }

        tip.lines = lines;
        tip.textHeight = lines.length * dimens.bodyTextSize
                + (lines.length - 1) * dimens.lineSpacing;
        // Height of one extra row, which contentHeight adds for the counter.
        tip.lineHeight = dimens.bodyTextSize + dimens.lineSpacing;
    }

    /**
     * Wraps the text, then appends the hint to the last line when both together stay narrower than
     * textWidth; otherwise the hint becomes a line of its own.
     */
    private static String[] splitWithHint(TipConfig tip,
                                     Paint paint,
                                     int textWidth) {
        String[] lines = splitLines(tip, paint, textWidth);
        if (lines.length == 0) {
            return lines;
        }

        String last = lines[lines.length - 1];
        if (paint.measureText(last + clickHint) < textWidth) {
            // Append the click hint to previous line.
            lines[lines.length - 1] = last + clickHint;
        } else {
            // Not enough room, so put the click hint on a new line.
            String[] extended = new String[lines.length + 1];
            System.arraycopy(lines, 0, extended, 0, lines.length);
            extended[lines.length] = clickHint;
            lines = extended;
        }
        return lines;
    }

    /**
     * Greedy wrap: for each line it starts from all the remaining text and drops one character
     * from the end until the piece fits textWidth. Example: if the first 6 of 10 characters fit,
     * [0,6) is kept and end is set to 11, which the loop step turns into 10, so [6,10) is tried
     * next. Every attempt is a full width measurement.
     */
    private static String[] splitLines(TipConfig tip,
                                     Paint paint,
                                     int textWidth) {
        List<String> lines = new ArrayList<>();
        int end = tip.text.length();
        for (int start = 0; start < end; end--) {
            if (paint.measureText(tip.text, start, end) <= textWidth) {
                lines.add(tip.text.substring(start, end));
                start = end;
                // The loop step brings it back to the end of the text.
                end = tip.text.length() + 1;
            }
        }
        String[] strs = new String[lines.size()];
        for (int i = 0, size = lines.size(); i < size; i++) {
            strs[i] = lines.get(i);
        }
        lines.clear();
        return strs;
    }

    /**
     * Draws the formatted count near the right edge, countInset in from the content edge, one body
     * text size below cursorY. It records the press area from cursorY down to touchSlop below the
     * baseline.
     */
    private void drawCount(Canvas canvas) {
        if (isCollapsed()) {
            return;
        }

        // Draw count of tips after paragraph.
        String count = String.format(countFormat, count());
        setupCountPaint();
        int countLeft = (int) (getWidth() - arrow.insetRight -
                style.dimens.countInset - paint.measureText(countFormat));
        int countTop = cursorY;
        countTop += style.dimens.bodyTextSize;
        // At the minimum height, keep the counter above the bottom padding.
        if (getHeight() == style.dimens.minHeight) {
            countTop = getHeight() - style.dimens.padding;
        }
        canvas.drawText(count, countLeft, countTop, paint);
        // Click area to report event.
        int countRight = (int) (countLeft + paint.measureText(count));
        int countBottom = countTop + style.dimens.touchSlop;
        countRect.set(countLeft - style.dimens.touchSlop,
                cursorY,
                countRight + style.dimens.touchSlop,
                countBottom);
    }

    /**
     * Hooks that report no pending tips and a zero count; FloatingBubble overrides both with its
     * queue.
     */
    boolean hasPending() {
        return false;
    }

    int count() {
        return 0;
    }

    /**
     * Sets white at full opacity for the card fill. Each setup method sets its own size, colour
     * and alpha because all parts share one paint.
     */
    private void resetPaint() {
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);
    }

    void setupBodyPaint() {
        paint.setColor(style.colors.bodyColor);
        paint.setAlpha(128);
        paint.setTextSize(style.dimens.bodyTextSize);
    }

    void setupTitlePaint() {
        paint.setTextSize(style.dimens.titleTextSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    void setupCountPaint() {
        paint.setColor(style.colors.countColor);
        paint.setAlpha(66);
        paint.setTextSize(style.dimens.bodyTextSize);
    }

    private void setupHintPaint() {
        paint.setTextSize(style.dimens.bodyTextSize);
        paint.setColor(style.colors.accentColor);
        paint.setAlpha(255);
    }

    void setListener(TipActionListener listener) {
        this.listener = listener;
    }

    /**
     * The card is painted first so the text lies on top of it. cursorY starts at the top padding
     * plus any top arrow inset before the title and body advance it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (model == null) {
            return;
        }
        drawBubble(canvas);
        cursorY = style.dimens.padding + arrow.insetTop;
        drawTitle(canvas);
        drawBody(canvas);
        drawIcon(canvas);
        drawCount(canvas);
    }

    /**
     * Width is always maxWidth and height comes from measureHeight, both passed with the incoming
     * width mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        int measureModel = MeasureSpec.getMode(widthMeasureSpec);
        if (model == null) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(0, measureModel),
                    MeasureSpec.makeMeasureSpec(0, measureModel));
            return;
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(style.dimens.maxWidth, measureModel),
                MeasureSpec.makeMeasureSpec(measureHeight(), measureModel));
    }

    /**
     * Returns the content height plus top and bottom padding. Below minHeight, a titled card is
     * raised to minHeight, while an untitled one only gains one more padding. Example at density 2
     * with one untitled line: 24 + 40 + 64 = 128, below 170, so 160 is returned. For side 3 the
     * arrow height is added because the top inset pushes the content down.
     */
    int measureHeight() {
        if (model == null) {
            return 0;
        }
        int height = (int) (contentHeight() + 2 * style.dimens.padding);
        if (height < style.dimens.minHeight) {
            if (!StringUtils.areAllNotEmpty(model.title)) {
                height += style.dimens.padding;
            } else {
                height = style.dimens.minHeight;
            }
        }
        return (arrow.side == 3)
                ? height + style.dimens.arrowSize
                : height;
    }

    /**
     * Only a press is acted on, tested in the order icon, hint, then counter; every event is
     * consumed while a model is set. The rectangles come from the last draw.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (model == null) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            float x = ev.getX();
            float y = ev.getY();

            if (isInside(bodyRect, x, y)) {
                // Body
                onBodyClick(true);
            } else if (model.showClickHint && isInside(moreRect, x, y)) {
                // Click hint
                onMore();
            } else if (hasPending() && isInside(countRect, x, y)) {
                // Count of messages.
                showNext(true);
            }
        }
        return true;
    }

    /**
     * Bounds are strict, so points on an edge and any empty rectangle never match.
     */
    private boolean isInside(Rect inner, float x, float y) {
        return x > inner.left && x < inner.right
                && y > inner.top && y < inner.bottom;
    }

    /**
     * Has no behaviour here; FloatingBubble overrides it.
     */
    void onBodyClick(boolean explicit) {
    }

    void onMore() {
        if (listener != null) {
            listener.onAction();
        }
    }

    /**
     * Has no behaviour here; FloatingBubble overrides it to advance the queue.
     */
    void showNext(boolean explicit) {
    }

    /**
     * Groups pixel dimensions, colours and the icon used for measuring and drawing.
     */
    static class Style {
        final DimenSet dimens = new DimenSet();
        final ColorSet colors = new ColorSet();
        final Icon icon = new Icon();

        static class ColorSet {
            int accentColor;
            int bodyColor;
            int countColor;
        }

        static class Icon {
            Drawable drawable;
            boolean tintIcon;
        }

        static class DimenSet {
            int padding;
            int titleGap;
            int lineSpacing;
            int innerPadding;
            int countInset;
            int titleTextSize;
            int bodyTextSize;
            int arrowSize;
            int arrowDiagonal;
            int maxWidth;
            int minHeight;
            int textWidth;
            int touchSlop;
        }
    }

    /**
     * Builds a Style filled with defaults scaled to the display density.
     */
    static class StyleBuilder {
        private final Context context;
        private final Style style;

        private StyleBuilder(Context context) {
            this.context = context;
            style = new Style();
            applyDefaults();
        }

        private void applyDefaults() {
            // For scaling.
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            // Dimensions are given in dp, and text sizes and titleGap in sp, each truncated to
            // whole pixels.
            float oneDp = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
            float oneSp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, metrics);

            style.dimens.padding = (int) (oneDp * 16);
            style.dimens.titleGap = (int) (oneSp * 10);
            style.dimens.lineSpacing = (int) (oneDp * 8);
            style.dimens.innerPadding = (int) (oneDp * 8);
            style.dimens.countInset = (int) (oneDp * 22);
            style.dimens.titleTextSize = (int) (oneSp * 14);
            style.dimens.bodyTextSize = (int) (oneSp * 12);
            style.dimens.arrowSize = (int) (oneDp * 8);
            // The diagonal of a square with side arrowSize; at density 2, 16 gives 22.
            style.dimens.arrowDiagonal = (int) (style.dimens.arrowSize * 1.4142135F);
            style.dimens.minHeight = (int) (oneDp * 85);
            style.dimens.maxWidth = (int) (oneDp * 200);
            // Leaves padding on both sides and room for one arrow; at density 2 this is 400 − 64 −
            // 16 = 320.
            style.dimens.textWidth =
                    style.dimens.maxWidth - 2 * style.dimens.padding - style.dimens.arrowSize;
            style.dimens.touchSlop = (int) (oneDp * 10);

            int accentColor = Color.parseColor("#ff9515");
            style.colors.accentColor = accentColor;
            style.colors.bodyColor = Color.BLACK;
            style.colors.countColor = Color.BLACK;

            style.icon.drawable = ResUtils.getDrawable2(
                    ResUtils.getDrawableId("m4399_ope_ball_pop_delete"));

            // True only on one device model; FloatingBubble reads it to push the bubble an extra
            // arrowSize away from the trigger.
            style.icon.tintIcon = Build.MODEL.equals("LGE-AN00");
        }

        Style getStyle() {
            return style;
        }
    }

    /**
     * Edge and position of the pointer; anchorX and anchorY are fractions of the view's width and
     * height.
     */
    static class Arrow {
        int side;
        float anchorX;
        float anchorY;

        /* Padding of arrow used for dynamic width/height.  */
        int insetLeft;
        int insetTop;
        int insetRight;
        int insetBottom;

        void setAnchor(float x, float y) {
            anchorX = x;
            anchorY = y;
        }

        /**
         * Side 1 reserves space on the left, 3 on top, 4 at the bottom, and any other value,
         * including 2, on the right. The inset shrinks the card so the pointer fits outside it.
         */
        void setSide(int side, int size) {
            this.side = side;

            insetLeft = insetTop = insetRight = insetBottom = 0;
            if (side == 1) {
                insetLeft = size;
            } else if (side == 3) {
                insetTop = size;
            } else if (side == 4) {
                insetBottom = size;
            } else {
                insetRight = size;
            }
        }
    }
}
