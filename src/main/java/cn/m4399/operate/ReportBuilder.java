/*
 * Collects report fields in a JSON object and sends them under an event name that each subclass
 * defines. Fields are added with chainable setters. buildPayload adds SDK, app and device sections
 * and wraps everything as ts plus kv, and send passes that to ReportRequest. The short methods at
 * the end are alternate names that delegate to those setters or to send.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.account.onekey.main.Carrier;
import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.security.SecurityUtils;

public abstract class ReportBuilder {
    /**
     * buildPayload writes into this same object, so a second call overwrites the sdk, app and
     * device keys it added before.
     */
    protected final JSONObject data;

    public ReportBuilder() {
        data = new JSONObject();
    }

    static String getNetworkName() {
        // The lowercased carrier name is looked up in APP_KEYS_BY_MAJOR; an unmatched name gives
        // "unknown".
        String carrier = Carrier.detectCarrier().name().toLowerCase();
        return Carrier.APP_KEYS_BY_MAJOR.getOrDefault(carrier, "unknown");
    }

    public ReportBuilder setSubject(String subject) {
        return putString("subject", subject);
    }

    public ReportBuilder put3(final String key, Object value) {
        // Null is stored as an empty string, and a JSONObject as is. A String is parsed as a JSON
        // object; if parsing fails, the catch stores the raw text. For example, {"a":1} becomes a
        // nested object while abc stays abc. Any other value is stored as its String.valueOf.
        try {
            if (value == null ) {
                data.put(key, "");
            } else if (value instanceof JSONObject) {
                data.put(key, value);
            } else if (value instanceof String) {
                data.put(key, new JSONObject(String.valueOf(value)));
            } else {
                data.put(key, String.valueOf(value));
            }
        } catch (JSONException e1) {
            try {
                data.put(key, String.valueOf(value));
            } catch (JSONException ignored) {
            }
        }

        return this;
    }

    public ReportBuilder putString(String key, String value) {
        // An empty key or a null value is dropped without notice.
        if (!TextUtils.isEmpty(key) && value != null) {
            try {
                data.put(key, value);
            } catch (JSONException ignored) {
            }
        }
        return this;
    }

    public abstract String getEventName();

    public ReportBuilder putThirdPartyInfo(String name, String version, String mnc, String appId) {
        try {
            // mnc must be non-null: getBytes is called on it and only JSONException is caught.
            // Only its digest is stored, not the raw value.
            data.put("p3rdInfo", new JSONObject()
                    .put("name", name)
                    .put("version", version)
                    .put("appId", appId)
                    .put("carrier", Carrier.getCarrierNameByMnc(mnc))
                    .put("mnc_prev", String.valueOf(SecurityUtils.digest(mnc.getBytes()))));
        } catch (JSONException ignored) {
        }
        return this;
    }

    public JSONObject buildPayload() {
        PackageInfo pkgInfo = AppUtils.getPackageInfo2(SdkCore.getAppContext().getPackageName());
        // Without package info the payload is empty, and none of data's fields are sent.
        if (pkgInfo == null) {
            return new JSONObject();
        }

        try {
            data.put("sdk", new JSONObject()
                    .put("versionName", "2.10.1")
                    .put("versionCode", 116))
                    .put("app", new JSONObject()
                            .put("clientId", OneKeyLoginManager.getInstance().getAppId())
                            .put("pkgName", pkgInfo.packageName)
                            .put("versionName", pkgInfo.versionName)
                            .put("versionCode", pkgInfo.versionCode))
                    .put("device", new JSONObject()
                            .put("platform", "Android")
                            .put("model", DeviceInfo.MODEL)
                            .put("version", DeviceInfo.RELEASE)
                            .put("apiLevel", DeviceInfo.SDK_INT)
                            .put("carrier", getNetworkName())
                            .put("mnc_now", String.valueOf(SecurityUtils.digest(Carrier.getSimOperator().getBytes()))));

            // data goes under kv, next to ts in milliseconds.
            return new JSONObject().put("ts", System.currentTimeMillis()).put("kv", data);
        } catch (JSONException ignored) {
        }

        // Reached only when a put throws JSONException.
        return new JSONObject();
    }

    public void send() {
        ReportRequest.send(getEventName(), buildPayload());
    }

    /**
     * This method and the ones below are alternate names; each only delegates to another method.
     */
    public ReportBuilder setType(String subject) { return setSubject(subject); }

    public ReportBuilder withAction(String subject) { return setSubject(subject); }

    public ReportBuilder setAction(String subject) { return setSubject(subject); }

    public ReportBuilder withParams(String name, String version, String mnc, String appId) { return putThirdPartyInfo(name, version, mnc, appId); }

    public ReportBuilder withSdkInfo(String name, String version, String mnc, String appId) { return putThirdPartyInfo(name, version, mnc, appId); }

    public ReportBuilder setSdkInfo(String name, String version, String mnc, String appId) { return putThirdPartyInfo(name, version, mnc, appId); }

    public ReportBuilder put(String key, Object value) { return put3(key, value); }

    public ReportBuilder withError(String key, Object value) { return put3(key, value); }

    public void report() { send(); }
}
