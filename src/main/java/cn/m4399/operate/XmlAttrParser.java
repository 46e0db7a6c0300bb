/*
 * Base for classes that read a view's XML attributes. parseAttributes hands each attribute's name,
 * raw text and resource id to onAttribute, with an id of 0 when the attribute isn't a reference.
 * The static helpers turn either literal text or "@" plus a decimal resource id into a value. They
 * return the given default when parsing throws, including on null text.
 */
package cn.m4399.operate;

import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.m4399.operate.support.ResUtils;

abstract class XmlAttrParser {

    /**
     * Screen height in dp, computed once when the class loads: 2340 px at density 3.0 gives 780.
     */
    protected static int screenHeight = computeScreenHeight();

    static int computeScreenHeight() {
        DisplayMetrics dm = ResUtils.getResources2().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    static int parseColor(String value, int defaultValue) {
        try {
            // Every "@" is removed and the rest is parsed as a decimal id. Any other text goes to
            // Color.parseColor, for example "#FF0000".
            if (value.startsWith("@")) {
                int resId = Integer.parseInt(value.replace("@", ""));
                return ResUtils.getResources2().getColor(resId);
            }
            return Color.parseColor(value);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    static String getResourceName(int resId, String defaultValue) {
        try {
            // An unknown id throws and yields defaultValue.
            return ResUtils.getResources2().getResourceEntryName(resId);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * "12dip" gives 12 and "12.7dip" also gives 12, since the cast truncates. "@" plus an id reads
     * a pixel offset and converts it with px2dp; every other form returns defaultValue.
     */
    static int parseDimen(String value, int defaultValue) {
        try {
            if (value.endsWith("dip")) {
                return (int) Float.parseFloat(value.replace("dip", ""));
            }
            if (value.startsWith("@")) {
                return DensityUtils.px2dp(ResUtils.getDimensionPixelOffset2(Integer.parseInt(value.replace("@", ""))));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * Literal text is returned as is. On failure, defaultValue is a string resource id resolved
     * through ResUtils, not the text itself.
     */
    static String parseString(String value, int defaultValue) {
        try {
            return value.startsWith("@") ?
                    ResUtils.getString2(Integer.parseInt(value.replace("@", ""))) : value;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ResUtils.getString2(defaultValue);
    }

    /**
     * Works like parseDimen with an sp suffix: "14sp" gives 14, "@" plus an id converts a pixel
     * offset with px2sp, and other forms give defaultValue.
     */
    static int parseSp(String value, int defaultValue) {
        try {
            if (value.endsWith("sp")) {
                return (int) Float.parseFloat(value.replace("sp", ""));
            }
            if (value.startsWith("@")) {
                return DensityUtils.px2sp(ResUtils.getDimensionPixelOffset2(Integer.parseInt(value.replace("@", ""))));
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    void parseAttributes(XmlResourceParser parser) {
        int count = parser.getAttributeCount();
        for (int i = 0; i < count; i++) {
            onAttribute(parser.getAttributeName(i), parser.getAttributeValue(i),
                    parser.getAttributeResourceValue(i, 0));
        }
    }

    abstract boolean acceptsAttribute(int resId);

    abstract void onAttribute(String name, String value, int resId);
}
