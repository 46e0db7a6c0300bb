/*
 * Single-line real-name input whose length limit is weighted: each char matching the pattern
 * counts 2 and every other char counts 1. The filter is rebuilt whenever an input method connects.
 * It compares the weighted length of the whole current text plus the incoming text against twice
 * getConstraintLength(), and returns a message formatted with both the limit and its double when
 * the total is too large.
 */
package cn.m4399.operate.aga.anti.view;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import cn.m4399.operate.component.ConstraintEditText;
import cn.m4399.operate.component.TextFilter;
import cn.m4399.operate.support.ResUtils;

public class RealNameEditText extends ConstraintEditText {
    private static final String CHINESE_CHAR_PATTERN = "[\u0391-\uffe5]"; // characters counted as double width

    public RealNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Example: with a limit of 4 the cap is 8 units. Two double-width chars already present weigh
     * 4, and typing "ab" adds 2, so the total of 6 is accepted. Adding a fifth double-width char
     * to four of them would give 10 > 8, which returns the message formatted with "4" and "8".
     */
    private TextFilter[] createConstraints() {
        return new TextFilter[] {
                new TextFilter() {
                    @Override
                    public String filter(Editable editable, int start, String input) {
                        return getConstraintLength() > 0
                                && (getWeightedLength(editable.toString()) + getWeightedLength(input))
                                > (getConstraintLength() * 2)
                                ? ResUtils.getStringFormat(
                                        ResUtils.getStringId("m4399_ope_bind_id_real_name_max"),
                                        getConstraintLength() + "",
                                        (getConstraintLength() * 2) + "")
                                : "";
                    }
                },
        };
    }

    /**
     * Tests each UTF-16 char on its own as a one-char substring against the pattern, adding 2 on a
     * match and 1 otherwise. An empty string weighs 0.
     */
    private static int getWeightedLength(String content) {
        int weightedLength = 0;
        for (int i = 0; i < content.length(); i++) {
            weightedLength +=
                    content.substring(i, i + 1).matches(CHINESE_CHAR_PATTERN)
                            ? 2
                            : 1;
        }
        return weightedLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public RealNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor sets TYPE_CLASS_TEXT; the two-argument constructor keeps the type
        // from the attributes.
        setInputType(InputType.TYPE_CLASS_TEXT);
    }
}
