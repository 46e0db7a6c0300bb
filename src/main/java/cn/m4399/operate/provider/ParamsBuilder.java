/*
 * Collects device, game and user details into a JSON string and wraps it as a one-entry request
 * map. The map holds either a device field with the plain JSON, or an env field with its AES text
 * once the encrypted flag is set. InitProvider sets that flag from its environment check and uses
 * getParams and buildSimpleJson for its requests. init fills the channel, cached UDID, model
 * override and game version; before it runs, gameVersion is empty and the code is 0. While the
 * user agreement is still needed, device-level fields and the anti-fraud ID are left out.
 */
package cn.m4399.operate.provider;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.data.ComputedCache;
import cn.m4399.operate.support.persist.FileUtil;
import cn.m4399.operate.support.persist.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

class ParamsBuilder {
    @SuppressLint("SdCardPath")
    private static final String MODEL_FILE_PATH = "/mnt/sdcard/model.json";
    final SmAntiFraudHelper deviceInfo;
    private final ChannelResolver channel;
    private final UdidCache udid;
    private final UdidProvider udidProvider;

    private final CipherHelper cipher;
    /**
     * Set by InitProvider from the environment check and read on every buildParams call, so it
     * affects all parameters built afterwards.
     */
    boolean encrypted;

    // Needed parameters
    private final ExpiringStringCache agentCache;
    /**
     * Sent instead of the UID JSON only in cloud mode and only when non-empty; see getTokenOrUid.
     */
    private String token;
    /**
     * Defaults that loadModelFromSdcard may replace from a JSON file.
     */
    private String deviceModel = DeviceInfo.MODEL;
    private String deviceModelVersion = DeviceInfo.RELEASE;
    private String screenSize;
    private String gameVersion = "";
    private long gameVersionCode = 0;

    ParamsBuilder() {
        agentCache = new ExpiringStringCache();
        deviceInfo = new SmAntiFraudHelper();
        channel = new ChannelResolver();
        udid = new UdidCache();
        udidProvider = new UdidProvider();
        cipher = new CipherHelper();
    }

    void init() {
        // The anti-fraud helper is set up only when no agreement is pending.
        if (!SdkProvider.getInstance().isAgreementNeeded()) {
            deviceInfo.init();
        }
        channel.resolveChannel();
        udid.loadUdid();
        loadModelFromSdcard();
        gameVersion = AppUtils.getVersionName2();
        gameVersionCode = AppUtils.getVersionCode();

        SdkProvider.LOG.info("DeviceProvider had init: {0}", getTokenOrUid());
    }

    /**
     * Returns an open JSONStringer with no endObject, so callers can append keys; buildUidJson
     * adds UID and closes it. A missing config, user, server info or team becomes an empty string
     * rather than a null.
     */
    private JSONStringer buildDeviceJson() throws JSONException {
        SdkProvider sdk = SdkProvider.getInstance();
        OperateConfig config = getGameConfig();
        JSONStringer stringer = new JSONStringer()
                .object()
                .key("DEVICE_IDENTIFIER").value(getUdid())
                .key("PLATFORM_TYPE").value("Android")
                .key("SDK_VERSION").value(SdkProvider.getVersion())
                .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                .key("GAME_VERSION").value(gameVersion)
                .key("GAME_VERSION_CODE").value(gameVersionCode)
                .key("BID").value(SdkCore.getAppContext().getPackageName())
                .key("RUNTIME").value(AppUtils.getChannel())
                .key("CANAL_IDENTIFIER").value(channel.getCachedChannel())
                .key("UDID").value(udid.getUdid())
                .key("DEBUG").value(config == null ? "" : String.valueOf(config.isDebugEnabled()))
                // vip info
                .key("VIP_INFO").value(sdk.getUser() == null ? "" : sdk.getUser().vipInfo)
                // team
                .key("TEAM").value(sdk.getServerInfo() == null ||
                        sdk.getServerInfo().gameInfo.team == null
                        ? ""
                        : sdk.getServerInfo().gameInfo.team)
                // server serial
                ;

        // SERVER_SERIAL is added only when the user has a non-empty server.
        String server = sdk.getUser() == null ? "" : sdk.getUser().server;
        if (!TextUtils.isEmpty(server)) {
            stringer.key("SERVER_SERIAL").value(server);
        }

        // Stops here while the agreement is pending, leaving out the screen, model, network and
        // anti-fraud fields.
        if (sdk.isAgreementNeeded()) {
            return stringer;
        }

        stringer.key("SCREEN_RESOLUTION").value(getScreenSize())
                .key("DEVICE_MODEL").value(deviceModel)
                .key("DEVICE_MODEL_VERSION").value(deviceModelVersion)
                .key("SYSTEM_VERSION").value(DeviceInfo.RELEASE)
                // game-box version
                .key("GAME_BOX_VERSION").value(AppUtils.getVersionName())
                .key("NETWORK_TYPE").value(agentCache.get());

        // Reads game_mock_sm_key from prefs, with the anti-fraud device ID as the default. The
        // field is omitted when the result is empty.
        String smId = PrefsUtil.getString("game_mock_sm_key", deviceInfo.getDeviceId());
        if (!TextUtils.isEmpty(smId)) {
            stringer.key("DEVICE_IDENTIFIER_SM").value(smId);
        }

        return stringer;
    }

    /**
     * On JSONException this falls back to "{}", so callers still get a string.
     */
    private String buildUidJson(String uid) {
        try {
            return buildDeviceJson().key("UID")
                    .value(uid)
                    .endObject().toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    /**
     * When encryption is on but encrypt returns null, the plain JSON goes under device instead.
     * Either way the map holds exactly one entry.
     */
    private JsonMap<String, String> buildParams(String raw) {
        JsonMap<String, String> params = new JsonMap<>();
        if (encrypted) {
            String deviceInfo = cipher.encrypt(raw);
            if (deviceInfo != null) {
                params.put("env", deviceInfo);
            } else {
                params.put("device", raw);
            }
        } else {
            params.put("device", raw);
        }
        return params;
    }

    /**
     * Computed once as width*height, for example 1080*2340, and cached; later size changes are not
     * picked up.
     */
    private String getScreenSize() {
        if (screenSize == null)
            screenSize = ResUtils.getScreenWidth() + "*" + ResUtils.getScreenHeight();
        return screenSize;
    }

    JsonMap<String, String> buildUidParams(final String uid) {
        return buildParams(buildUidJson(uid));
    }

    String getChannel() {
        return channel.getCachedChannel();
    }

    /**
     * In cloud mode with a token, the token itself is sent, not JSON.
     */
    JsonMap<String, String> getParams() {
        return buildParams(getTokenOrUid());
    }

    /**
     * Empty when encryption is off; it can be null when encryption is on and encrypt fails.
     */
    String getEncryptedEnv() {
        return encrypted ? cipher.encrypt(getTokenOrUid()) : "";
    }

    void saveUdid(String udid) {
        this.udid.cacheUdid(udid);
    }

    /**
     * Minimal JSON without device or user fields. InitProvider sends it with the first request,
     * before the encryption flag is known.
     */
    String buildSimpleJson() {
        OperateConfig config = getGameConfig();
        try {
            return new JSONStringer()
                    .object()
                    .key("SDK_VERSION").value(SdkProvider.getVersion())
                    .key("GAME_KEY").value(config == null ? "" : config.getGameKey())
                    .key("GAME_VERSION").value(gameVersion)
                    .key("GAME_VERSION_CODE").value(gameVersionCode)
                    .key("BID").value(SdkCore.getAppContext().getPackageName())
                    .key("RUNTIME").value(AppUtils.getChannel())
                    .key("CANAL_IDENTIFIER").value(channel.getCachedChannel())
                    .endObject().toString();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return "{}";
    }

    void setToken(String token) {
        this.token = token;
    }

    String getTokenOrUid() {
        // Cloud mode and a non-empty token must both hold. Otherwise the UID JSON is built, with
        // UID empty when there is no user or uid.
        if (getGameConfig() != null && getGameConfig().isForCloud()
                && !TextUtils.isEmpty(token)) {
            return token;
        } else {
            UserModel user = SdkProvider.getInstance().getUser();
            return buildUidJson((user == null || user.uid == null) ? "" : user.uid);
        }
    }

    String getUdid() {
        return udidProvider.getUdid();
    }

    String getModel() {
        return deviceModel;
    }

    OperateConfig getGameConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    /**
     * fetchValue supplies the network type that buildDeviceJson reads through get as NETWORK_TYPE.
     */
    static class ExpiringStringCache extends ComputedCache<String> {
        public ExpiringStringCache() {
            super(60000L);
        }

        @Override
        protected String fetchValue() {
            return DeviceInfo.getNetworkType();
        }
    }

    /**
     * Overrides model and version from a JSON file on external storage if it is readable and
     * non-empty.
     */
    void loadModelFromSdcard() {
        final String filePath = MODEL_FILE_PATH;

        if (!FileUtil.isReadable(filePath)) {
            return;
        }

        String modelContent = FileUtil.readFile(filePath);
        if (TextUtils.isEmpty(modelContent)) {
            return;
        }

        try {
            // Carriage returns, newlines and tabs are stripped before parsing. Missing keys keep
            // the current values, and a parse error is only logged.
            JSONObject json = new JSONObject(modelContent.replaceAll("[\r\n\t]", ""));
            deviceModel = json.optString("model", deviceModel);
            deviceModelVersion = json.optString("version", deviceModelVersion);
        } catch (JSONException ex) {
            SdkProvider.LOG.info(ex.getMessage(), ex);
        }
    }

    /**
     * The UDID held by UdidCache, as opposed to getUdid, which goes through UdidProvider.
     */
    String getUdidValue() {
        return udid.getUdid();
    }
}
