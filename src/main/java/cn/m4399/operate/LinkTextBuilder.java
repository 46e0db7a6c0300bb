package cn.m4399.operate;

import android.app.Activity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;

/**
 * Builds privacy text in which each entry name is coloured and URL entries are clickable.
 * Subclasses find the activity and handle the link.
 */
public abstract class LinkTextBuilder {

    private NoUnderlineSpan createLinkSpan(final PrivacyConfig.UrlPrivacy privacy) {
        return new NoUnderlineSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Activity activity = findActivity(widget);
                // A tap after the activity is gone does nothing.
                if (!AppChecker.isActivityAlive(activity)) {
                    return;
                }
                try {
                    // Exceptions from the subclass are printed and swallowed, so a tap cannot
                    // crash the app.
                    onLinkClick(activity, privacy);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The config's name is a format pattern filled with the entry names in order. Without a name,
     * the title resource supplies the pattern. "Read %s and %s" with A and B gives "Read A and B".
     */
    private String formatText(PrivacyConfig privacy) {
        PrivacyConfig.Privacy[] privacies = privacy.getPrivacies();
        String[] names = new String[privacies.length];
        for (int i = 0; i < privacies.length; i++) {
            names[i] = privacies[i].getName();
        }
        if (privacy.getName() != null) {
            return String.format(privacy.getName(), names);
        } else {
            return ResUtils.getStringFormat(privacy.getTitleRes(), names);
        }
    }

    public SpannableStringBuilder buildSpannable(AuthUiConfig authUiConfig) {
        PrivacyConfig privacy = authUiConfig.getPrivacyConfig();
        String text = formatText(privacy);
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        try {
            for (PrivacyConfig.Privacy pvc : privacy.getPrivacies()) {
                String name = pvc.getName();
                // Only the first occurrence is styled. A name missing from the text gives -1,
                // setSpan throws, and the remaining entries get no spans.
                int start = text.indexOf(name);
                int end = start + name.length();
                // A colour of 0 means no colour span.
                if (pvc.getColor() != 0) {
                    builder.setSpan(new ForegroundColorSpan(pvc.getColor()), start, end,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                if (pvc instanceof PrivacyConfig.UrlPrivacy) {
                    builder.setSpan(createLinkSpan((PrivacyConfig.UrlPrivacy) pvc), start, end,
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    public abstract Activity findActivity(View v);


    protected abstract void onLinkClick(Activity activity, PrivacyConfig.UrlPrivacy privacy);


    private static abstract class NoUnderlineSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            // super is not called, so no link colour or underline is applied. Colour comes only
            // from the ForegroundColorSpan.
            ds.setUnderlineText(false);
        }
    }
}
