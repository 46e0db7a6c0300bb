/*
 * Base class for text filters: accept returns true by default, and subclasses must implement
 * filter.
 */
package cn.m4399.operate.component;

import android.text.Editable;

public abstract class TextFilter {

    boolean accept(Editable text, int position, String input) {
        return true;
    }

    protected abstract String filter(Editable text, int position, String input);

}
