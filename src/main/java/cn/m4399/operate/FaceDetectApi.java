/*
 * Builds the request parameters and the signature for the face-detection service.
 * buildRequestParams adds "sdk", "app" and "device" entries, each a JSON object serialized to a
 * string. Each entry is built in its own try block, so a failure drops only that key. signParams
 * joins the lowercased product, nonce, secret key and the parameters sorted by key with "&", and
 * keeps ten characters of the MD5 digest.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONStringer;

import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.security.Md5Utils;

public class FaceDetectApi {
    /**
     * Base URL; other classes append a page path to it.
     */
    public static final String FACE_DETECTOR_URL = "https://service.gameapi.example/facedetector";
    public static final int SUCCESS_CODE = 200;

    public static JsonMap<String, String> buildRequestParams(String appid, String group, String packageName) {
        JsonMap<String, String> params = new JsonMap<>();

        // Build sdk
        try {
            String sdk = new JSONStringer().object()
                    .key("versionName").value("1.0.1-SNAPSHOT")
                    .key("versionCode").value(8L)
                    .endObject()
                    .toString();
            params.putItem("sdk", sdk);
        } catch (Exception e) {
        }

        // Build app info
        try {
            // When no package info is found, the "app" entry is left out.
            PackageInfo info = AppUtils.getPackageInfo2(packageName);
            if (info != null) {
                String app = new JSONStringer().object()
                        .key("appid").value(appid)
                        .key("group").value(group)
                        .key("pkgName").value(info.packageName)
                        .key("versionName").value(info.versionName)
                        .key("versionCode").value(info.versionCode)
                        .endObject()
                        .toString();
                params.putItem("app", app);
            }
        } catch (Exception e) {
        }

        // Build device info
        try {
            String device = new JSONStringer().object()
                    .key("platform").value("Android")
                    .key("model").value(DeviceInfo.MODEL)
                    .key("version").value(DeviceInfo.RELEASE)
                    .key("apiLevel").value(DeviceInfo.SDK_INT)
                    .endObject()
                    .toString();
            params.putItem("device", device);
        } catch (Exception e) {
        }

        return params;
    }

    // 签名认证接口
    public static String signParams(String product, Map<String, String> params, String secretKey, String nonce) {
        // Example: product "Face", nonce "n1", secret "k" and params {b=2, a=1} give
        // "face&n1&k&a=1&b=2" before digesting.
        StringBuilder builder = new StringBuilder(product.toLowerCase());

        // nonce
        builder.append("&").append(nonce);
        // secretKey
        builder.append("&").append(secretKey);

        List<String> paramList = new ArrayList<>(params.keySet());
        // Sorting makes the signature independent of the map's iteration order.
        Collections.sort(paramList);
        for (String key : paramList) {
            // A null value is appended as the text "null".
            builder.append("&").append(key).append("=").append(params.get(key));
        }

        // get 10~20 as sign
        return Md5Utils.digest(builder.toString()).substring(10, 20);
    }
}
