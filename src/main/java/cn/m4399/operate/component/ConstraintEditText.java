/*
 * EditText that checks typed and pasted text against TextFilter constraints before accepting it.
 * Keyboard commits go through ConstraintInputConnection, which is used only when filters existed
 * when the connection was created. A paste from the context menu is checked using the first
 * clipboard item. constraintLength is only stored and returned here.
 */
package cn.m4399.operate.component;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;

public class ConstraintEditText extends EditText implements TextView.OnEditorActionListener {

    private TextFilter[] filters;
    private int constraintLength;

    public ConstraintEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public ConstraintEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOnEditorActionListener(this);
    }

    /**
     * With no filters everything is accepted. Otherwise the selection start is taken as the
     * insertion point. Each filter whose accept returns true may return an error from filter, and
     * the first non-empty error is shown as a toast and rejects the input.
     */
    private boolean acceptInput(CharSequence content) {
        if (filters == null) {
            return true;
        }

        Editable current = getText();
        int curStart = getSelectionStart();

        for (TextFilter filter : filters) {
            if (filter.accept(current, curStart, content.toString())) {
                String error = filter.filter(current, curStart, content.toString());
                if (!TextUtils.isEmpty(error)) {
                    UiHelper.showToastText(error);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads only the first item of the primary clip; an item without text gives null.
     */
    @Nullable
    private String getCopied() {
        ClipboardManager cm = (ClipboardManager) SdkCore.getAppContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.getPrimaryClip() != null) {
            ClipData.Item item = cm.getPrimaryClip().getItemAt(0);
            CharSequence copied = item.getText();
            return copied != null ? copied.toString() : null;
        }

        return null;
    }

    public int getConstraintLength() {
        return constraintLength;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // The choice is made when the connection is created, so filters set later apply to typed
        // text only once a new connection is made.
        return (filters != null && filters.length > 0)
                ? new ConstraintInputConnection(connection, true)
                : connection;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // A rejected paste returns true, which consumes the menu action so nothing is inserted. An
        // empty clipboard goes straight to the default paste.
        if (id == android.R.id.paste) {
            String copiedClip = getCopied();
            if (!TextUtils.isEmpty(copiedClip)) {
                if (!acceptInput(copiedClip)) {
                    return true;
                }
            }
        }

        return super.onTextContextMenuItem(id);
    }

    public void setConstraintLength(int constraintLength) {
        this.constraintLength = constraintLength;
    }

    public void setConstraints(TextFilter... filters) {
        this.filters = filters;
    }

    private class ConstraintInputConnection extends InputConnectionWrapper implements InputConnection {
        ConstraintInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean commitText(CharSequence content, int newCursorPosition) {
            // acceptInput runs first and short-circuits, so rejected text never reaches the
            // wrapped connection.
            return acceptInput(content) && super.commitText(content, newCursorPosition);
        }
    }
}
