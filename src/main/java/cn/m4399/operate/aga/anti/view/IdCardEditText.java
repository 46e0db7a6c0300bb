/*
 * Single-line ID-card input that caps how many characters may be entered. Its filter returns an
 * empty string when the new text fits and a formatted limit message when it does not. The filter
 * array is rebuilt and installed every time an input method connects. The filter reads
 * getConstraintLength() on each call, so it always uses the current limit.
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

public class IdCardEditText extends ConstraintEditText {
    public IdCardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums the current length and the incoming length and compares the total with the limit; a
     * limit of zero or less turns the check off. Example: with a limit of 18 and 16 characters
     * present, pasting 3 gives 19 > 18, so the message formatted with "18" is returned, while
     * pasting 2 gives 18 and the empty string.
     */
    private TextFilter[] createConstraints() {
        return new TextFilter[] {
            new TextFilter() {
                @Override
                public String filter(Editable editable, int start, String input) {
                    return getConstraintLength() > 0
                                    && editable.length() + input.length() > getConstraintLength()
                            ? ResUtils.getStringFormat(
                                    ResUtils.getStringId("m4399_ope_bind_id_card_max"),
                                    getConstraintLength() + "")
                            : "";
                }
            },
        };
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Constraints are set before the superclass builds the connection, so a fresh filter is in
        // place for the input method that is connecting.
        setConstraints(createConstraints());
        return super.onCreateInputConnection(outAttrs);
    }

    public IdCardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor forces TYPE_NULL; the two-argument constructor keeps whatever
        // input type the attributes give.
        setInputType(InputType.TYPE_NULL);
    }
}
