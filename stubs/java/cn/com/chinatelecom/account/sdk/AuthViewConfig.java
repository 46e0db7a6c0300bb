package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

/** Stand-in for the China Telecom one-key login SDK (no registry serves it): auth page view options. */
public class AuthViewConfig {
    public int logoId, logoRes, privacyTextId;
    public CharSequence privacyText;
    public List<Integer> clickIds = new ArrayList<>();
    public OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig c = new AuthViewConfig();

        public Builder setLogoView(int viewId, int drawableRes, int width, int height, boolean hidden, int offsetY) {
            c.logoId = viewId;
            c.logoRes = drawableRes;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, SpannableStringBuilder text) {
            c.privacyTextId = viewId;
            c.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) { return this; }

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            c.clickIds = ids;
            c.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() { return c; }
    }
}
