/*
 * Collects the attributes of the login text view (ct_account_login_text) from an XML layout into
 * fields, passing a fallback value to each parse helper.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;

/**
 * Attributes of a `TextView`.
 */
final class TextAttrs extends XmlAttrParser {
    int marginLeft;
    int marginRight;
    String text;
    int textSize;
    int textColor;

    /**
     * Keys other than the five listed are ignored. A field whose key never appears keeps its Java
     * default of 0 or null.
     */
    @Override
    void onAttribute(String key, String value, int resId) {
        if ("layout_marginLeft".equals(key)) {
            marginLeft = parseDimen(value, 10);
        } else if ("layout_marginRight".equals(key)) {
            marginRight = parseDimen(value, 10);
        } else if ("text".equals(key)) {
            text = parseString(value, ResUtils.getStringId("ct_account_label_login_one_tap"));
        } else if ("textSize".equals(key)) {
            textSize = parseSp(value, 16);
        } else if ("textColor".equals(key)) {
            textColor = parseColor(value, 0xffffffff);
        }
    }

    /**
     * Accepts only the one view id, looked up by name on each call.
     */
    @Override
    public boolean acceptsAttribute(int id) {
        return ResUtils.getIdId("ct_account_login_text") == id;
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{"
                + ", marginLeft="
                + marginLeft
                + ", marginRight="
                + marginRight
                + ", text='"
                + text
                + '\''
                + ", textColor="
                + textColor
                + '}';
    }
}
