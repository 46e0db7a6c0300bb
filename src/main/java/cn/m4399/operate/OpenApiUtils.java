package cn.m4399.operate;

import android.net.Uri;

import cn.m4399.operate.support.security.Md5Utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Signing of open-api requests: the parameters plus a time stamp, sorted by name, joined after the
 * URL path and followed by the sign key; its md5 goes out as "sign".
 */
public class OpenApiUtils {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static Map<String, String> signParams(String url, Map params, String signKey) {
        Map<String, String> signed = new TreeMap<>();
        for (Object entry : params.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            signed.put(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
        }
        signed.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        StringBuilder builder = new StringBuilder(String.valueOf(Uri.parse(url).getPath()));
        for (Map.Entry<String, String> e : signed.entrySet()) {
            builder.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        builder.append('&').append(signKey);
        signed.put("sign", Md5Utils.md5(builder.toString()));
        return signed;
    }
}
