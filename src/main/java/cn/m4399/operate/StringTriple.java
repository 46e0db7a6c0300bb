/*
 * Immutable holder of three strings (label, value, extra), each marked non-null.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

public class StringTriple {

    public final String label;
    public final String value;
    public final String extra;

    public StringTriple(@NonNull String label, @NonNull String value, @NonNull String extra) {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }
}
