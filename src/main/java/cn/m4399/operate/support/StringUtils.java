package cn.m4399.operate.support;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {
    public final static String EMPTY = "";

    // Apply the styles of each pair to the first occurrence of its placeholder text.
    @SafeVarargs
    private static CharSequence applySpans(String message, Pair<String, CharacterStyle[]>... spans) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(message);

        try {
            for (Pair<String, CharacterStyle[]> span : spans) {
                String holder = span.first;
                // A missing placeholder gives -1 and setSpan throws; the remaining pairs are then
                // skipped, but the text is still returned.
                int start = message.indexOf(holder);
                CharacterStyle[] styles = span.second;
                for (CharacterStyle characterStyle : styles) {
                    // With EXCLUSIVE_INCLUSIVE, text inserted right after the span takes on its
                    // style.
                    ssb.setSpan(characterStyle, start, start + holder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ssb;
    }

    public static CharSequence getHtmlFromResource(int resId, Object... args) {
        String htmlFormat = ResUtils.getResources2().getString(resId);
        return fromHtmlFormat(htmlFormat, args);
    }

    // Return the string filled with provided html-formatted arguments, like
    // "red<b>small</b>", "<big><big>something</big></big>" and "new<br>line".
    public static CharSequence fromHtmlFormat(String format, Object... args) {
        // Arguments are substituted before parsing, so markup inside them is rendered too; numbers
        // use Chinese-locale formatting.
        String html = String.format(Locale.CHINA, format, args);
        return Html.fromHtml(html);
    }

    /**
     * The whole string must match, not just a part; null gives false.
     */
    public static boolean matchesRegex(String string, String regex) {
        return string != null && string.matches(regex);
    }

    /**
     * False for a null array; true for an empty one.
     */
    public static boolean areAllNotEmpty(CharSequence... tokens) {
        if (tokens == null) {
            return false;
        }
        for (CharSequence token : tokens) {
            if (TextUtils.isEmpty(token)) {
                return false;
            }
        }
        return true;
    }

    // Return a formatted string with provided, resolved tokens.
    // Params:
    //  resId: the string resource to be formatted.
    //  <pairs>: pairs with key-value
    //      key is the string placeholder,
    //      value is the spans for the string.
    @SafeVarargs
    public static CharSequence formatResourceWithSpans(int resId, Pair<String, CharacterStyle[]>... pairs) {
        // Each key fills the next format slot and is then searched for to be styled.
        String[] strings = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            strings[i] = pairs[i].first;
        }

        String message = ResUtils.getStringFormat(resId, strings);
        return applySpans(message, pairs);
    }

    // Return a formatted string with provided, resolved tokens.
    // Params:
    //  <message>: the string and it's placeholder.
    //  <pairs>: pairs with key-value
    //      key is the string placeholder,
    //      value is the spans for the string.
    @SafeVarargs
    public static CharSequence formatWithSpans(String message, Pair<String, CharacterStyle[]>... pairs) {
        // Each key fills the next %s and is then styled where first found, e.g. "Read %s" with key
        // "terms" gives "Read terms" with "terms" styled. The same text earlier in the message
        // would get the style instead.
        String[] strings = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            strings[i] = pairs[i].first;
        }

        message = String.format(message, strings);
        return applySpans(message, pairs);
    }

    // Return the time formatted with the given pattern in the default locale.
    public static String formatDate(long millis, String format) {
        SimpleDateFormat formater = new SimpleDateFormat(format,
                Locale.getDefault());
        return formater.format(new Date(millis));
    }

    /**
     * Null returns the default quietly; unparsable text prints a trace and returns the default.
     */
    public static double parseDoubleOr(String s, double defaultVal) {
       double or = defaultVal;
        if (s != null) {
            try {
                or = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return or;
    }

    public static int parseIntOr(String s, int defaultVal) {
        int or = defaultVal;
        if (s != null) {
            try {
                or = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return or;
    }

    public static long parseLongOr(String s, long defaultVal) {
        long or = defaultVal;
        if (s != null) {
            try {
                or = Long.parseLong(s);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return or;
    }

    /**
     * On a parse failure this returns the current time, not an error value.
     */
    public static long parseDateToMillis(String string, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        try {
            Date date = formatter.parse(string);
            if (date != null) {
                return date.getTime();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return new Date().getTime();
    }

    /**
     * Copies the specified text to the clipboard.
     *
     * @param text The text to copy.
     */
    public static void copyToClipboard(String text) {
        // Requires SdkCore's app context to be set.
        ClipboardManager clipboard = (ClipboardManager) SdkCore.getAppContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clipData = ClipData.newPlainText(EMPTY, text);
            clipboard.setPrimaryClip(clipData);
        }
    }

    public @NonNull static String emptyIfNull(@Nullable String value) {
        return value != null ? value : EMPTY;
    }
}
