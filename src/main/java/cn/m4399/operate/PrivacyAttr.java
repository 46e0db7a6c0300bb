/*
 * Collects privacy-text attributes and builds the displayed text from a PrivacyConfig.
 * acceptsAttribute accepts only the ct_auth_privacy_text id, and onAttribute reads textColor,
 * textSize and tag. applyPrivacyText formats the config's template with one name per privacy,
 * records the operator and URL privacy colours, and keeps the URL privacies in order for indexed
 * lookup. The colour getters fall back to the tag colour when no privacy colour was recorded.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.m4399.operate.support.ResUtils;

class PrivacyAttr extends XmlAttrParser {
    String text;
    int textSize;
    int textColor;
    private int tagColor;

    private final List<PrivacyConfig.UrlPrivacy> privacyPairs = new ArrayList<>();
    private static final int TRANSPARENT_COLOR = android.R.color.transparent;
    private int opColor = TRANSPARENT_COLOR;
    private int apColor = TRANSPARENT_COLOR;

    @Override
    void onAttribute(String name, String value, int weightIndex) {
        if ("textColor".equals(name)) {
            textColor = parseColor(value, 0x66000000);
        } else if ("textSize".equals(name)) {
            textSize = parseSp(value, 12);
        } else if ("tag".equals(name)) {
            tagColor = parseColor(value, 0xff0090ff);
        }
    }

    @Override
    boolean acceptsAttribute(int attrId) {
        return ResUtils.getIdId("ct_auth_privacy_text") == attrId;
    }

    public void applyPrivacyText(PrivacyConfig cfg) {
        PrivacyConfig.Privacy[] ps = cfg.getPrivacies();
        String[] names = new String[ps.length];
        for (int i = 0; i < ps.length; i++) {
            String brand;
            PrivacyConfig.Privacy p = ps[i];
            boolean isOperator = p instanceof PrivacyConfig.OperatorPrivacy;
            if (isOperator) {
                // An operator privacy contributes a fixed placeholder instead of its own name.
                brand = "$$运营商条款$$";
            } else {
                brand = p.getName();
            }
            names[i] = brand;

            // With several privacies of one kind, the last colour wins. Only URL privacies are
            // appended, so pair index i is the i-th URL privacy, not the i-th privacy overall.
            if (isOperator) {
                opColor = p.getColor();
            } else if (p instanceof PrivacyConfig.UrlPrivacy) {
                apColor = p.getColor();
                privacyPairs.add((PrivacyConfig.UrlPrivacy) p);
            }
        }

        // The config name is used as a format string with one argument per privacy; for example,
        // "Agree %s and %s" with names A and B gives "Agree A and B". Without a name, the title
        // string resource is used the same way.
        if (cfg.getName() != null) {
            text = String.format(cfg.getName(), (Object[]) names);
        } else {
            text = ResUtils.getStringFormat(cfg.getTitleRes(), (Object[]) names);
        }
    }

    /**
     * A colour equal to the transparent resource id counts as unset, so tagColor is returned
     * instead.
     */
    int getApColor() {
        return apColor == TRANSPARENT_COLOR ? tagColor : apColor;
    }

    String getPairTitle(int index) {
        // An index outside the recorded URL privacies returns "", and getPairLink below works the
        // same way.
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getName();
        }
        return "";
    }

    int getOpColor() {
        return opColor == TRANSPARENT_COLOR ? tagColor : opColor;
    }

    String getPairLink(int index) {
        if (index > -1 && index < privacyPairs.size()) {
            return privacyPairs.get(index).getUrl();
        }
        return "";
    }

    @NonNull
    @Override
    public String toString() {
        return "CmPrivacyAttr{" +
                "text='" + text + '\'' +
                ", textSize=" + textSize +
                ", textColor=" + textColor +
                ", opColor=" + opColor +
                ", tagColor=" + tagColor +
                ", apColor=" + apColor +
                ", privacyPairs=" + Arrays.toString(privacyPairs.toArray()) +
                '}';
    }
}
