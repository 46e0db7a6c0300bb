/*
 * Walks an XML resource through ResUtils and hands each start tag whose id attribute holds a
 * resource reference to each XmlAttrParser that accepts that id.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import cn.m4399.operate.support.ResUtils;

public class XmlIdParser {

    static int findIdAttribute(XmlResourceParser parser) {
        int size = parser.getAttributeCount();
        for (int i = 0; i < size; i++) {
            String attName = parser.getAttributeName(i);
            if (attName.equals("id")) {
                // Returns 0 when the id value is not a resource reference, which parseXml treats
                // the same as having no id.
                return parser.getAttributeResourceValue(i, 0);
            }
        }
        return 0;
    }

    private void parseXml(int resId, XmlAttrParser... parsers) throws XmlPullParserException, IOException {
        XmlResourceParser parser = ResUtils.getResources2().getXml(resId);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // One tag can reach several parsers, and one parser can be given several tags with
                // the same id.
                eventType = parser.getEventType();
                if (eventType == XmlPullParser.START_TAG) {
                    int attrId = findIdAttribute(parser);
                    if (attrId != 0) {
                        for (XmlAttrParser attrParser : parsers) {
                            if (attrParser.acceptsAttribute(attrId)) {
                                attrParser.parseAttributes(parser);
                            }
                        }
                    }
                }
                // Advances before the loop condition is checked again, so the END_DOCUMENT event
                // ends the loop without being processed.
                eventType = parser.next();
            }
        } finally {
            parser.close();
        }
    }

    public void parse(int resId, XmlAttrParser... parsers) {
        try {
            parseXml(resId, parsers);
        } catch (XmlPullParserException e) {
            // Parsing stops at the first error, which is only printed; work that parsers did on
            // earlier tags is kept.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
