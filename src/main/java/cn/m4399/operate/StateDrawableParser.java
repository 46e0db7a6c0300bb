/*
 * Reads a state-list XML resource and stores the drawable names for its checked and unchecked
 * states in two package-visible fields, which are only filled after loadDrawables runs. It walks
 * every parser event, and on each start tag whose state_checked is "true" or "false" it resolves
 * the drawable attribute through XmlAttrParser. The caller's names serve as fallbacks.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import cn.m4399.operate.support.ResUtils;

class StateDrawableParser {
    /**
     * This stays null if no tag has that state, and a later matching tag overwrites an earlier
     * one.
     */
    String checkedDrawable;
    String uncheckedDrawable;

    void loadDrawables(int default_drawable, String uncheck, String checked) {
        XmlResourceParser parser = null;
        try {
            parser = ResUtils.getResources2().getXml(default_drawable);

            // 判断是否结束
            while (parser.getEventType() != XmlResourceParser.END_DOCUMENT) {
                // 找到起始标签，如 <item
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    String state = readCheckedState(parser);
                    if ("false".equals(state)) {
                        uncheckedDrawable = readDrawable(parser, uncheck);
                    } else if ("true".equals(state)) {
                        checkedDrawable = readDrawable(parser, checked);
                    }
                }

                // 找下一个事件
                parser.next();
            }
        } catch (Throwable e) {
            // Any failure, including a missing resource, discards partial results and uses both
            // caller names.
            e.printStackTrace();

            uncheckedDrawable = uncheck;
            checkedDrawable = checked;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    private String readCheckedState(XmlResourceParser parser) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("state_checked".equals(parser.getAttributeName(i))) {
                // 找到状态值：true 或 false
                return parser.getAttributeValue(i);
            }
        }

        // An empty string matches neither "true" nor "false", so tags without the attribute are
        // skipped.
        return "";
    }

    private String readDrawable(XmlResourceParser parser, String fallback) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("drawable".equals(parser.getAttributeName(i))) {
                return XmlAttrParser.getResourceName(parser.getAttributeResourceValue(i, 0), fallback);
            }
        }

        // This is used when a matching tag has no drawable attribute.
        return fallback;
    }
}
