/*
 * Reads the title text size and color from an XML resource. parseXml walks every start tag, and
 * for a tag whose id matches ct_account_webview_title it parses the attributes, which arrive in
 * onAttribute. textSize goes through parseSp with 16, and textColor through parseColor with
 * 0xff333333. parseXmlSafely prints parse and IO errors instead of throwing them.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import androidx.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import cn.m4399.operate.support.ResUtils;

class XmlTitleStyleParser extends XmlAttrParser {
    /**
     * Both stay 0 when no matching tag or attribute is found.
     */
    int titleTvSize;
    int titleTvColor;

    @Override
    void onAttribute(final String key, final String value, final int id) {
        if ("textSize".equals(key)) {
            titleTvSize = parseSp(value, 16);
        } else if ("textColor".equals(key)) {
            titleTvColor = parseColor(value, 0xff333333);
        }
    }

    @Override
    boolean acceptsAttribute(int rootId) {
        return ResUtils.getIdId("ct_account_webview_title") == rootId;
    }

    void parseXmlSafely(int xmlRes) {
        try {
            parseXml(xmlRes);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void parseXml(int xmlRes) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResUtils.getResources().getXml(xmlRes);
        try {
            // The current event is checked before next(), so the very first event counts too.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        // Find the start label id.

                        // An element tag starts here.
                        final int rootId = XmlIdParser.findIdAttribute(parser);

                        // A tag whose id resolves to 0 is skipped before acceptsAttribute is
                        // asked.
                        if (rootId != 0 && acceptsAttribute(rootId)) {
                            // Parse the attrs of the root.
                            parseAttributes(parser);
                        }
                        break;
                    default:
                        break;
                }

                parser.next();
            }
        } finally {
            // Closed in finally, so the parser is released even when an exception propagates.
            parser.close();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyActivity{" +
                "titleTvSize=" + titleTvSize +
                ", titleTvColor=" + titleTvColor +
                '}';
    }
}
