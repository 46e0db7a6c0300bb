package cn.m4399.operate;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The game coin of the pay config: one yuan buys currencyRate coins called currencyName.
 */
public class CurrencyInfo {
    public final int currencyRate;
    public final String currencyName;

    public CurrencyInfo(JSONObject pay) {
        currencyRate = pay.optInt("currency_rate", 1);
        currencyName = pay.optString("currency_name");
    }

    @NonNull
    @Override
    public String toString() {
        return "CurrencyInfo{rate=" + currencyRate + ", name='" + currencyName + "'}";
    }
}
