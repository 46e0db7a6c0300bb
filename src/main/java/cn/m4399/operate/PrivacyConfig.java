/*
 * Describes the agreements shown at login: a title resource or a name, plus an array of Privacy
 * entries. Each entry has a display name and color, and optionally a URL; an OperatorPrivacy
 * instead takes its name and agreement URL from the detected carrier. Constructors that take
 * resource ids resolve strings and colors once through ResUtils, while OperatorPrivacy resolves on
 * every getter call. getErrorRes reports an error resource when a custom list has no carrier
 * agreement.
 */
package cn.m4399.operate;

import static cn.m4399.operate.support.ResUtils.getColor2;
import static cn.m4399.operate.support.ResUtils.getStringFormat;
import static cn.m4399.operate.support.ResUtils.getStringId;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import cn.m4399.operate.account.onekey.main.Carrier;

public class PrivacyConfig {
    /**
     * Never null, because both constructors keep this empty default when passed a null array.
     */
    private Privacy[] privacies = new Privacy[0];

    /**
     * Only the resource constructor sets titleRes and only the name constructor sets name, so the
     * other one stays 0 or null.
     */
    private int titleRes;

    private String name;

    public PrivacyConfig(String name, Privacy... privacies) {
        this.name = name;
        if (privacies != null) {
            this.privacies = privacies;
        }
    }

    public static class Privacy {

        protected final String name;

        protected final int color;

        public Privacy(String name, int color) {
            this.name = name;
            this.color = color;
        }

        /**
         * The name resolves through getStringFormat with no format arguments, and a color id of 0
         * stays 0 instead of being looked up.
         */
        public Privacy(@StringRes int nameRes, @ColorRes int color) {
            this.name = formatString(nameRes);
            this.color = resolveColor(color);
        }

        public int getColor() {
            return color;
        }

        public String getName() {
            return name;
        }
    }

    public static class UrlPrivacy extends Privacy {

        protected final String url;

        public UrlPrivacy(String name, int color, String url) {
            super(name, color);
            this.url = url;
        }

        public UrlPrivacy(@StringRes int nameRes, @ColorRes int color, @StringRes int url) {
            super(nameRes, color);
            this.url = formatString(url);
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return getName();
        }

        @NonNull
        @Override
        public String toString() {
            return "Privacy{" +
                    "name='" + name + '\'' +
                    ", url='" + url + '\'' +
                    '}';
        }
    }

    /**
     * 0 means no color and is passed through without a lookup.
     */
    private static int resolveColor(int color) {
        return color == 0 ? 0 : getColor2(color);
    }

    private static String formatString(int res, Object... args) {
        return getStringFormat(res, args);
    }

    public static class OperatorPrivacy extends UrlPrivacy {
        private final Carrier carrier;

        /**
         * Passes an empty name and URL to the parent because getName and getUrl are overridden;
         * the carrier is detected once, at construction.
         */
        public OperatorPrivacy(@ColorRes int color) {
            super("", resolveColor(color), "");
            this.carrier = Carrier.detectCarrier();
        }

        @Override
        public String getName() {
            // The carrier's title string is inserted into the link format, and the result is
            // rebuilt on every call.
            return formatString(getStringId("ct_account_fmt_link_privacy_span"),
                    formatString(carrier.getTitleRes()));
        }

        @Override
        public String getUrl() {
            return carrier.getAgreementUrl();
        }
    }

    public Privacy[] getPrivacies() {
        return privacies;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public String getName() {
        return name;
    }

    public final int getErrorRes() {
        // Returns 0 when the list is empty or contains at least one OperatorPrivacy; otherwise it
        // returns the id of the no-operator-privacy error string.
        if (privacies.length != 0) {// 使用 自定义协议时
            for (Privacy privacy : privacies) {
                if (privacy instanceof OperatorPrivacy) {
                    return 0;
                }
            }
            return getStringId("m4399_login_error_no_operator_privacy");
        }
        return 0;
    }

    public PrivacyConfig(@StringRes int titleRes, Privacy... privacies) {
        this.titleRes = titleRes;
        if (privacies != null) {
            this.privacies = privacies;
        }
    }
}
