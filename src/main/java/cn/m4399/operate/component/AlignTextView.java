/*
 * Draws rich text written in a few HTML-like tags (font color, bold, link, font size, br) as
 * separately positioned characters, and justifies each wrapped line to fill the available width.
 * setText runs parseText to turn the string into a flat list of styled TextChars. onMeasure then
 * runs layoutLines, which splits those chars into TextLines with extra spacing per char. onDraw
 * paints each line and records every char's hit box, and onTouchEvent tests a quick tap against
 * those boxes to hand a link's href to the listener set by setOnALabelClick. Color and size must
 * be set before the text, because parsing copies them into each char.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import cn.m4399.operate.support.ResUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlignTextView extends View {

    /**
     * Groups by alternative: 1-2 font color and text, 3-4 bold around font color, 5 bold text, 6-7
     * link href and text, 8-10 link href, style color and text, 11 self-closing font size, and br
     * with no group. Tag contents use \S, so a tag whose text contains whitespace never matches
     * and is drawn literally. A link with a style attribute fails alternative 6-7 because only
     * whitespace may follow its href quote, so it falls to 8-10.
     */
    private static final String TAG_PATTERN = "<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>" +
            "|<b\\s*?>\\s*?<font\\s+?color=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</font\\s*?>\\s*?</b\\s*?>|" +
            "<b\\s*?>(\\S*?)</b\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<a\\s+?href=[\"'](\\S+?)[\"']\\s+?style=[\"']color:(\\S+?)[\"']\\s*?>(\\S+?)</a\\s*?>|" +
            "<font\\s+?size=[\"'](\\S+?)[\"']\\s*?/>|<br\\s*?/\\s*?>";
    /**
     * One paint serves both measuring and drawing; typeface and color are set again for each char.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * Baselines recorded by the latest onDraw; drawLine reads the previous line's entry to build
     * each char's vertical anchor.
     */
    private final ArrayList<Float> lineBaselines = new ArrayList<>();
    private final List<TextLine> lines = new ArrayList<>();
    private final List<TextChar> chars = new ArrayList<>();
    /**
     * Pixels per sp and per dp for this display, fixed when the view is constructed.
     */
    private final float spUnit =
            (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    1, getResources().getDisplayMetrics());
    private final float dpUnit =
            (float) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, getResources().getDisplayMetrics());
    private String text = "";
    private float textSize;
    private float lineSpacing;    // 行距
    private int textColor;
    private float lineHeight;
    private float verticalPadding;
    private float horizontalPadding;
    private cn.m4399.operate.support.ResultCallback<String> labelClickListener;
    /**
     * Time of the last ACTION_DOWN; the following ACTION_UP counts as a tap only within 500 ms.
     */
    private long lastClickTime;

    public AlignTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    /**
     * Copies chars from beginIndex up to but not including endIndex. This leaves out the break
     * char or overflowing char at endIndex. extraSpacing is added after every char of the line
     * when it is measured and drawn.
     */
    private TextLine buildLine(int beginIndex, int endIndex, float extraSpacing) {
        TextLine line = new TextLine();
        line.chars = new TextChar[endIndex - beginIndex];
        line.spacing = extraSpacing;     // 额外的间距
        for (int i = beginIndex; i < endIndex; i++) {
            line.chars[i - beginIndex] = chars.get(i);
        }
        return line;
    }

    /**
     * Rebuilds chars in two passes. The first collects each tag match with its resolved style. The
     * second walks the text again, emitting plain chars in textColor and expanding each match into
     * styled chars. Colors are fixed here, so a later setTextColor does not recolor text that is
     * already parsed.
     */
    private void parseText() {
        chars.clear();
        final Pattern pattern = Pattern.compile(TAG_PATTERN);
        List<TextMatch> matches = new ArrayList<>();
        final Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            TextMatch match = new TextMatch();
            match.raw = matcher.group(0);
            if (matcher.group(1) != null) {
                // An unknown color falls back to textColor.
                match.color = parseColorOr(matcher.group(1));
                match.text = matcher.group(2);
            } else if (matcher.group(3) != null) {
                match.color = parseColorOr(matcher.group(3));
                match.text = matcher.group(4);
                match.bold = true;
            } else if (matcher.group(5) != null) {
                match.text = matcher.group(5);
                match.bold = true;
                match.color = textColor;
            } else if (matcher.group(6) != null) {
                match.link = matcher.group(6);
                match.text = matcher.group(7);
                match.color = textColor;
            } else if (matcher.group(8) != null) {
                match.link = matcher.group(8);
                match.color = parseColorOr(matcher.group(9));
                match.text = matcher.group(10);
            } else if (matcher.group(11) != null) {  // font size.
                float size;
                try {
                    size = Float.parseFloat(matcher.group(11));
                } catch (Throwable e) {
                    e.printStackTrace();
                    size = 13;
                }
                setTextSizeSp(size);
                match.text = "";
            } else {
                // Only br reaches this branch. It becomes a line-break char below.
                match.text = "enter";
                match.lineBreak = true;
            }

            matches.add(match);
        }

        int prev = 0;
        for (TextMatch match : matches) {
            // Each match is found again from the end of the previous one, so matches are placed in
            // text order. The loop below emits every untagged char before the match in textColor.
            final int matchIndex = text.indexOf(match.raw, prev);
            for (int i = prev; i < matchIndex; i++, prev++) {
                final TextChar c = new TextChar(textColor);
                c.text = String.valueOf(text.charAt(prev));
                chars.add(c);
            }

            // This test comes before lineBreak. Size tags and empty bold tags become one
            // zero-width empty char. A br reaches the next branch because its marker text is not
            // empty.
            if (match.text.isEmpty()) {
                TextChar c = new TextChar(textColor);
                c.text = "";
                chars.add(c);
            } else if (match.lineBreak) {
                TextChar c = new TextChar(textColor);
                c.text = "";
                c.lineBreak = true;
                chars.add(c);
            } else {
                // Each UTF-16 char becomes its own TextChar carrying the match's color, bold flag
                // and link, so every char of a link is clickable.
                final char[] arr = match.text.toCharArray();
                for (char aArr : arr) {
                    String s = String.valueOf(aArr);
                    final TextChar c = new TextChar(textColor);

                    c.text = s;
                    c.color = match.color;
                    c.bold = match.bold;
                    c.link = match.link;

                    chars.add(c);
                }
            }
            prev = matchIndex + match.raw.length();
        }

        // Any text after the last match is emitted as plain chars in textColor.
        for (int i = prev; i < text.length(); i++) {
            final TextChar c = new TextChar(textColor);
            c.text = String.valueOf(text.charAt(i));
            chars.add(c);
        }
    }

    private void setLineSpacing(float dp) {
        lineSpacing = dp * dpUnit;
    }

    private void setTextColor(int color) {
        textColor = color;
        paint.setColor(color);
    }

    /**
     * Returns the current textColor for any string that Color.parseColor rejects, so the fallback
     * depends on the color set before parsing.
     */
    private int parseColorOr(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return textColor;
        }
    }

    /**
     * Draws left to right starting at horizontalPadding, moving by each char's measured width plus
     * the line's spacing. It stores each char's horizontal bounds, which include the trailing
     * spacing, and a vertical anchor running from the previous line's baseline (0 for the first
     * line) to this one. Because it reads lineBaselines at lineIndex - 1, onDraw must append each
     * baseline after drawing its line.
     */
    private void drawLine(Canvas canvas, TextLine line, float baseline, int lineIndex) {
        int charNums = line.chars.length;
        float x = horizontalPadding;
        for (int i = 0; i < charNums; i++) {
            TextChar aChar = line.chars[i];
            Typeface typeface = (aChar.bold) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            paint.setColor(aChar.color);
            canvas.drawText(aChar.text, x, baseline, paint);

            aChar.bounds = new float[]{x, x + aChar.width + line.spacing};
            aChar.anchor = (lineIndex == 0) ? new float[]{0, baseline} :
                    new float[]{lineBaselines.get(lineIndex - 1), baseline};

            x += aChar.width + line.spacing;
        }
    }

    /**
     * A null text is ignored and the previous content stays. Otherwise the text is reparsed,
     * lineHeight is recomputed from textSize (which a size tag may have changed), and a new
     * measure is requested; layout happens there.
     */
    private void setText(String text) {
        if (text == null) {
            return;
        }
        this.text = text;
        parseText();
        updateFontMetrics();
        requestLayout();
    }

    /**
     * Fills lines greedily and returns the total height; char widths are measured here, and
     * drawLine relies on them. When a char would overflow, the line ends before it and the
     * leftover space is shared by that line's chars. Example: with a width of 100 and chars 30
     * wide, the fourth char makes x 120, so spaceLength = 100 - 120 + 30 = 10 and each of the
     * three chars gets 3.33 extra, which fills the line exactly.
     */
    private float layoutLines(float widthSize) {
        lines.clear();
        float lineWidth = widthSize - horizontalPadding * 2;
        int startIndex = 0;
        int lineAccount = 0;
        float x = 0;
        for (int i = 0; i < chars.size(); i++) {
            TextChar aChar = chars.get(i);
            // A break char closes its line without justification. It belongs to no line, so it is
            // never drawn and its bounds stay null.
            if (aChar.lineBreak) {
                lines.add(buildLine(startIndex, i, 0));
                startIndex = i + 1;
                lineAccount++;
                x = 0;
                continue;
            }

            Typeface typeface = (aChar.bold) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            paint.setTypeface(typeface);
            aChar.width = paint.measureText(aChar.text);
            x += aChar.width;
            if (x > lineWidth) {
                float spaceLength = lineWidth - x + aChar.width;
                float appendingSpacing = spaceLength / (i - startIndex);
                lines.add(buildLine(startIndex, i, appendingSpacing));
                startIndex = i;
                lineAccount++;
                // The overflowing char opens the next line, so x restarts at its width.
                x = aChar.width;
            }
        }
        // The last line is always added, even when empty, and is not justified, so lines is never
        // empty after this method.
        lines.add(buildLine(startIndex, chars.size(), 0));

        // lineAccount counts breaks, giving lineAccount + 1 lines and lineAccount gaps. Example: 3
        // lines of height 20 with 2 px spacing and no padding give 60 + 4 = 64.
        float measuredHeight = lineHeight * (lineAccount + 1);
        measuredHeight += lineSpacing * lineAccount + verticalPadding * 2;

        return measuredHeight;
    }

    /**
     * Defaults are 13 sp black text, no padding, and a line spacing of a tenth of the text size in
     * pixels.
     */
    private void init() {
        textSize = 13 * spUnit;
        verticalPadding = horizontalPadding = 0 * dpUnit;
        lineSpacing = textSize * 0.1F;
        textColor = Color.BLACK;
        text = "";

        parseText();
        updateFontMetrics();

        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * Line height is the top-to-bottom extent of the bold typeface, so lines containing bold chars
     * fit. The paint is left bold, but every measure and draw sets the typeface again per char.
     */
    private void updateFontMetrics() {
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        lineHeight = fontMetrics.bottom - fontMetrics.top;
    }

    /**
     * Adds padding, char widths and per-char spacing for each line. A justified line sums to
     * exactly the available width, so the result equals that width whenever any line wrapped.
     * Collections.max needs a non-empty list, which layoutLines provides by always adding a final
     * line.
     */
    private float maxLineWidth() {
        final List<Float> widths = new ArrayList<>();
        for (TextLine line : lines) {
            float lineWidth = horizontalPadding * 2;
            for (TextChar aChar : line.chars) {
                lineWidth += aChar.width + line.spacing;
            }
            widths.add(lineWidth);
        }

        return Collections.max(widths);
    }

    /**
     * Updates only the paint; lineHeight follows later, in setText's updateFontMetrics.
     */
    private void setTextSizeSp(float textSizeSp) {
        textSize = textSizeSp * spUnit;
        paint.setTextSize(textSize);
    }

    /**
     * Order matters: color and size come before setText, because parseText copies textColor into
     * each char and a size tag in msg must be able to override textSizeSp. An empty or null msg
     * hides the view, and a null msg keeps the old text. extraSpacing is in dp.
     */
    public void bind(String msg,
                     int textColor,
                     float extraSpacing,
                     int textSizeSp) {
        setVisibility(TextUtils.isEmpty(msg) ? GONE : VISIBLE);
        setTextColor(ResUtils.getColor2(textColor));
        setLineSpacing(extraSpacing);
        setTextSizeSp(textSizeSp);
        setText(msg);
    }
    /**
     * True when pos lies in the closed range from x1 to x2, since only then do max(x1, pos) and
     * min(pos, x2) both equal pos. Example: pos 5 in 3 to 8 gives 5 and 5, while pos 2 gives 3 and
     * 2.
     */
    public boolean sameValue(float pos, float x1, float x2) {
        return Math.max(x1, pos) == Math.min(pos, x2);
    }

    /**
     * Same steps as bind, followed by invalidate to force a redraw even when the measured size is
     * unchanged.
     */
    public void bindAndRefresh(String msg,
                               int textColor,
                               float extraSpacing,            //行间距
                               int textSizeSp) {
        setVisibility(TextUtils.isEmpty(msg) ? GONE : VISIBLE);
        setTextColor(ResUtils.getColor2(textColor));
        setLineSpacing(extraSpacing);
        setTextSizeSp(textSizeSp);
        setText(msg);
        invalidate();
    }

    /**
     * Takes effect at the next measure and draw; no layout is requested here.
     */
    public void setHorizontalPadding(float paddingDp) {
        this.horizontalPadding = paddingDp * dpUnit;
    }

    public void setVerticalPadding(float paddingDp) {
        this.verticalPadding = paddingDp * dpUnit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        lineBaselines.clear();
        // The first baseline sits textSize below the top padding, and each later one moves down by
        // lineHeight plus lineSpacing.
        float baseline = verticalPadding + textSize;
        for (int i = 0; i < lines.size(); i++) {
            TextLine line = lines.get(i);
            drawLine(canvas, line, baseline, i);
            lineBaselines.add(baseline);
            baseline += lineHeight + lineSpacing;
        }
    }

    // The width is the widest laid-out line rather than the given width.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given size is the wrap limit whatever the spec mode; both results are forced EXACTLY
        // and truncated to int.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        float measuredHeightSize = layoutLines(widthSize);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec((int) maxLineWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) measuredHeightSize, MeasureSpec.EXACTLY));
    }

    private static class TextMatch {
        int color;
        boolean bold;
        boolean lineBreak;
        String link;
        String raw;
        String text;
    }

    /**
     * bounds and anchor stay null until the char is drawn, and touch handling skips such chars.
     */
    private static class TextChar {
        float width;
        int color;
        boolean bold;
        String text;
        String link;
        float[] bounds;
        float[] anchor;   // Vertical range: previous line's baseline to this line's baseline.
        boolean lineBreak;

        TextChar(int color) {
            this.color = color;
        }
    }

    private static class TextLine {
        TextChar[] chars;
        float spacing;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN records the time and returns true, so the UP is delivered. On an UP within 500 ms,
        // the first drawn char with a link whose box contains the point sends that link to the
        // listener as a SUCCESS Result, and the event returns false. Every other case returns
        // true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastClickTime = System.currentTimeMillis();
                performClick();
                break;
            }
            case MotionEvent.ACTION_UP:
                if (System.currentTimeMillis() - lastClickTime <= 500) {
                    float touchX = event.getX();
                    float touchY = event.getY();
                    for (TextChar aChar : chars) {
                        float[] charBounds = aChar.bounds;
                        float[] charAnchor = aChar.anchor;
                        if (charBounds == null || charAnchor == null) {
                            continue;
                        }
                        if (sameValue(touchX, charBounds[0], charBounds[1]) &&
                                sameValue(touchY, charAnchor[0], charAnchor[1]) &&
                                (!TextUtils.isEmpty(aChar.link))) {
                            if (labelClickListener != null) {
                                labelClickListener.onResult(new cn.m4399.operate.support.Result<>(
                                        cn.m4399.operate.support.Result.SUCCESS,
                                        aChar.link));
                                return false;
                            }
                        }
                    }
                }
                break;
        }
        return true;
    }

    public void setOnALabelClick(cn.m4399.operate.support.ResultCallback<String> listener) {
        labelClickListener = listener;
    }
}
