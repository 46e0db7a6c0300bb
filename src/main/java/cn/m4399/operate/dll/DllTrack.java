/*
 * Builds one tracking event for a plugin-loading or API step and sends it as query parameters of a
 * GET to the click endpoint. A factory fixes the event id and action and stamps track_id and
 * start_at. Callers add fields with put, withParams or withDescriptor. reportResult then adds the
 * result, merges device params and end_at, and sends asynchronously.
 */
package cn.m4399.operate.dll;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.network.Request;

public class DllTrack {
    private static final String CLICK_URL = "https://sdk-click1.openapi.example/c.jpg";
    /**
     * Field values collected for the query; each is held as a string, so send can copy it with
     * optString.
     */
    private final JSONObject params = new JSONObject();

    static final String ACTION_CHECK_VERSION = "action_check_version";
    static final String ACTION_DOWNLOAD_APK = "action_download_apk";
    static final String ACTION_LOAD_APK = "action_load_apk";
    static final String ACTION_CREATE_OBJECT = "action_create_object";
    static final String ACTION_INVOKE_API = "action_invoke_api";

    private int eventId;

    /**
     * Event ids per action: check version 212, download 213, load 214, create object 215, invoke
     * API 216.
     */
    private static DllTrack create(int id, String action, String trackId) {
        DllTrack updater = new DllTrack();
        updater.eventId = id;
        return updater.put("action", action)
                .put("track_id", trackId)
                .put("start_at", System.currentTimeMillis());
    }

    private void send() {
        // Device params come first, so a tracked field with the same name replaces a device value;
        // end_at is written last, and its gap from start_at covers the step.
        Map params = SdkProvider.getInstance().getDeviceParams();
        params.put("event_id", String.valueOf(eventId));
        Iterator<String> iterator = this.params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            params.put(key, this.params.optString(key));
        }
        params.put("end_at", String.valueOf(System.currentTimeMillis()));
        Request.get().setUrl(CLICK_URL).setLogging(DllLoader.log).addQueryParams(params)
                .executeAsync();
    }

    public static DllTrack checkVersion(String trackId) {
        return create(212, ACTION_CHECK_VERSION, trackId);
    }

    public static DllTrack createObject(String trackId) {
        return create(215, ACTION_CREATE_OBJECT, trackId);
    }

    public static DllTrack downloadApk(String trackId) {
        return create(213, ACTION_DOWNLOAD_APK, trackId);
    }

    public static DllTrack invokeApi(String trackId) {
        return create(216, ACTION_INVOKE_API, trackId);
    }

    public static DllTrack loadApk(String trackId) {
        return create(214, ACTION_LOAD_APK, trackId);
    }

    /**
     * The whole descriptor is stored as one JSON string under descriptor.
     */
    DllTrack withDescriptor(DllVersionChecker.RemoteDescriptor descriptor) {
        return put("descriptor", new JsonMap<String, String>().putItem("sdk", descriptor.sdk)
                .putItem("versionName", descriptor.versionName)
                .putItem("versionCode", String.valueOf(descriptor.versionCode))
                .putItem("createdAt", descriptor.createdAt)
                .putItem("artMd5", descriptor.artMd5)
                .putItem("artSize", String.valueOf(descriptor.artSize))
                .putItem("artUrl", descriptor.artUrl)
                .putItem("implApk", descriptor.implApk)
                .putItem("implPkg", descriptor.implPkg)
                .putItem("implClass", descriptor.implClass)
                .putItem("workspace", descriptor.workspace).toJsonString());
    }

    /**
     * JSON errors are only printed, and the track is returned either way, so reportResult still
     * sends.
     */
    DllTrack withResult(Result<?> rr) {
        try {
            JsonMap<String, String> result = new JsonMap<String, String>()
                    .putItem("code", String.valueOf(rr.getCode()))
                    .putItem("success", String.valueOf(rr.isSuccess()))
                    .putItem("message", rr.getMessage());
            params.putOpt("result", result.toJsonString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public void reportResult(Result<?> rr) {
        withResult(rr).send();
    }

    /**
     * putOpt skips entries whose key or value is null, so those never reach the query.
     */
    public DllTrack withParams(JsonMap<String, String> values) {
        try {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                params.putOpt(entry.getKey(), entry.getValue());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * String.valueOf turns a null value into the text null, so put stores an entry for any
     * non-null name.
     */
    public DllTrack put(String name, Object key) {
        try {
            params.putOpt(name, String.valueOf(key));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
}
