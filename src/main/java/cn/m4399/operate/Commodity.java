/*
 * Holds a base amount with optional extra and bonus parts and renders it two ways. toValue joins
 * the non-empty parts with "+", and toHtml joins them with " + " and then passes the text through
 * Html.fromHtml. The package-private setters return this so they can be chained.
 */
package cn.m4399.operate;

import android.text.Html;
import android.text.TextUtils;

import androidx.annotation.NonNull;

public class Commodity {
    private final String baseValue;
    private String extraValue;
    private String bonusValue;

    Commodity(String base) {
        this.baseValue = base;
    }

    Commodity setBonus(String bonus) {
        this.bonusValue = bonus;
        return this;
    }

    public CharSequence toHtml() {
        String simpleText = baseValue;
        if (!TextUtils.isEmpty(extraValue)) {
            simpleText += " + " + extraValue;
        }
        if (!TextUtils.isEmpty(bonusValue)) {
            simpleText += " + " + bonusValue;
        }
        // Escaping < and > makes Html.fromHtml show them literally instead of reading them as
        // tags.
        simpleText = simpleText.replaceAll("<", "&lt;")
                .replaceAll(">", "&gt;");
        return Html.fromHtml(simpleText);
    }

    Commodity setExtra(String extra) {
        this.extraValue = extra;
        return this;
    }

    public String toValue() {
        String simpleText = baseValue;
        if (!TextUtils.isEmpty(extraValue)) {
            simpleText += "+" + extraValue;
        }
        if (!TextUtils.isEmpty(bonusValue)) {
            simpleText += "+" + bonusValue;
        }

        return simpleText;
    }

    @NonNull
    @Override
    public String toString() {
        return "Commodity{" +
                "value='" + toValue() + '\'' +
                ", text='" + toHtml() + '\'' +
                '}';
    }
}
