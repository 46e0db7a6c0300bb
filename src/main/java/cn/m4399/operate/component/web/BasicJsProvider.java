/*
 * Bridges a web page's JavaScript to native code: a subclass supplies the host activity and,
 * optionally, the web view, and an instance is added to a web view so page scripts can call the
 * @JavascriptInterface methods. The query methods build flat JSON strings from SDK singletons for
 * the page to parse. The action methods open external browsers, native HTML pages or downloads.
 * Pages register JS handler names for named events through registerEvent, and native code later
 * calls handleEvent, which looks the handler up in the shared synchronized map and invokes it in
 * the web view.
 */
package cn.m4399.operate.component.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.PayConfig;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkManager;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.dll.DllRuntime;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Native APIs exposed to web pages through a JS interface.
 */
@Keep
public abstract class BasicJsProvider {
    /**
     * Name exposed to JS. The functions of {@link BasicJsProvider} are called
     * in JS code as:
     * <br/>
     * <code>
     *     window.basicNativeApi.desiredApiName(arg1, arg2, arg3);
     * </code>
     */
    public static final String exposedName = "basicNativeApi";

    /**
     * Event key for the back key. A page registers a handler under this name, and
     * GeneralHtmlFragment's back handling passes it to handleEvent.
     */
    public static final String E_BACK_PRESSED = "e_back_pressed";

    private final Map<String, String> events = Collections.synchronizedMap(new HashMap<String, String>());

    @JavascriptInterface
    public void browserByIntent(String url) {
        // A null url, a missing activity or no app able to view the link all end in the catch
        // below and are only logged.
        try {
            String customUrl = url;
            if (!customUrl.startsWith("http://") && !customUrl
                    .startsWith("https://")) {
                customUrl = "http://" + customUrl;
            }
            Uri uri = Uri.parse(customUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starts the viewer from the host activity, unlike openBrowserPage, which goes through
            // the application context.
            getActivity().startActivity(intent);
        } catch (Throwable e) {
            SdkLog.logErrorWithThrowable(e, "this is a customer exception: %s",
                    e.getMessage());
        }
    }

    @JavascriptInterface
    public String device() throws JSONException {
        // Produces e.g. {"model":"...","version":"...","api":29,"network":...}, with api as the
        // numeric SDK level.
        return new JSONStringer()
                .object()
                .key("model")
                .value(Build.MODEL)
                .key("version")
                .value(DeviceInfo.RELEASE)
                .key("api")
                .value(Build.VERSION.SDK_INT)
                .key("network")
                .value(DeviceInfo.getNetworkType())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public void forwardEvent(int eventId, String pkg) {
        EventReporter.postToastEvent(eventId, pkg);
    }

    @JavascriptInterface
    public String game() throws JSONException {
        // getAccount may return null, in which case union falls back to an empty string.
        final PayConfig q = PayManager.getInstance().getAccount();
        return new JSONStringer()
                .object()
                .key("union")
                .value(q == null ? "" : q.gameUnion)
                .key("key")
                .value(OperateCenter.getInstance().getConfig().getGameKey())
                .key("gameName")
                .value(SdkProvider.getInstance().getServerInfo().game.gameName)
                .key("pkgName")
                .value(SdkCore.getAppContext().getPackageName())
                .key("clientId")
                .value(SdkProvider.getInstance().getServerInfo().game.clientId)
                .key("boxId")
                .value(SdkProvider.getInstance().getServerInfo().community.gameId)
                .key("forumId")
                .value(SdkProvider.getInstance().getServerInfo().community.forumsId)
                .key("circleId")
                .value(SdkProvider.getInstance().getServerInfo().community.circleId)
                .key("orientation")
                .value(OperateCenter.getInstance().getConfig().getOrientation())
                .key("team")
                .value(SdkProvider.getInstance().getServerInfo().game.team)
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String gameBox() throws JSONException {
        // Reports whether the game center app is installed, together with the device id and the
        // cached version name and code.
        return new JSONStringer()
                .object()
                .key("installed")
                .value(AppChecker.isGameCenterInstalled())
                .key("udid")
                .value(SdkProvider.getInstance().getDeviceInfo())
                .key("versionName")
                .value(AppUtils.getCachedVersionName())
                .key("versionCode")
                .value(AppUtils.getCachedVersionCode())
                .endObject()
                .toString();
    }

    /**
     * Handle pre-defined events, such as the back key, by their registered JS handlers.
     *
     * @param event The pre-defined event.
     * @param args Arguments list.
     * @return true if the given event was consumed, otherwise false.
     */
    public boolean handleEvent(String event, Object... args) {
        // An unregistered event yields null, which TextUtils.isEmpty treats as empty, so the event
        // is left unconsumed.
        String handler = events.get(event);
        SdkLog.debugLogFormat("[FAB] ========>> '%s <--> %s'", event, handler);
        // The base getWebView returns null, so only subclasses that override it can consume
        // events. On false the caller falls back to its own handling.
        if (!TextUtils.isEmpty(handler) && getWebView() != null) {
            getWebView().callJsMethod(handler, args);
            return true;
        }
        return false;
    }

    @JavascriptInterface
    public String lookupUrl(String url) {
        // Delegates URL rewriting to the shared host resolver and returns its result to the page
        // unchanged.
        return NetworkManager.getHostResolver().lookupUrl(url);
    }

    @JavascriptInterface
    public void openBrowserPage(String url) {
        try {
            // Launched from the application context, so it does not depend on a host activity.
            // Parse or launch failures are only logged.
            Uri uri = Uri.parse(url);
            UiHelper.startActivityFromAppContext(new Intent(Intent.ACTION_VIEW,
                    uri));
        } catch (Throwable e) {
            SdkLog.logErrorWithThrowable(e, "this is a customer exception: %s",
                    e.getMessage());
        }
    }

    @JavascriptInterface
    public void openHtmlPage(final String json) throws JSONException {
        // Parsed on the calling bridge thread, so malformed JSON throws before anything is posted.
        // The fragment itself is opened on the UI thread.
        final JSONObject ret = new JSONObject(json);
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SdkLog.debugLogFormat("[FAB] ### openHtmlPage?: %s", json);

                GeneralHtmlFragment.open(getActivity(), ret);
            }
        });
    }

    @JavascriptInterface
    public void performAction(final String json) {
        // Captured once so the null check and the UI-thread post use the same activity. With no
        // activity the call is dropped silently.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Parse and launch errors happen inside the posted task and are only printed,
                    // so the JS caller never sees them.
                    try {
                        JSONObject obj = new JSONObject(json);
                        ActionLauncher.ActionConfig config =
                                new ActionLauncher.ActionConfig();
                        config.parse(obj);
                        ActionLauncher.retryDownload(activity, config);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Register callback handler of a special event.
     */
    @JavascriptInterface
    @Keep
    public void registerEvent(String event, String handler) {
        SdkLog.debugLogFormat("[FAB] ======>> register event and handler: %s, " +
                "%s", event, handler);
        // A later registration for the same event replaces the earlier handler. handleEvent reads
        // this map.
        events.put(event, handler);
    }

    @JavascriptInterface
    @Keep
    public void dismiss() {
        // Does nothing here; hosts that can close their page override it.
    }

    @JavascriptInterface
    public void reportDomain(String domain, int type) {
        NetworkManager.getHostResolver().reportDomain(domain, type);
    }

    @JavascriptInterface
    public String sdk() throws JSONException {
        boolean isPortrait = SdkProvider.getInstance().getFloatButton()
                .isPortrait();
        // The versionName value has any "-SNAPSHOT" suffix stripped, and versionCode is a fixed
        // long. isPortrait comes from the floating button's current state.
        return new JSONStringer()
                .object()
                .key("isPortrait")
                .value(isPortrait)
                .key("device")
                .value(SdkProvider.getInstance().getDeviceSummary())
                .key("env")
                .value(SdkProvider.getInstance().getSmId())
                .key("versionName")
                .value("2.10.1".replace("-SNAPSHOT", ""))
                .key("versionCode")
                .value(116L)
                .key("implVersionCode")
                .value(DllRuntime.getInstance().getVersionTag())
                .key("ua")
                .value(SdkCore.getOptions().getUserAgent())
                .endObject()
                .toString();
    }

    @JavascriptInterface
    public String user() throws JSONException {
        // Fields are copied as they stand from the current user model. accountType is read from
        // encrypted prefs and falls back to a default when no login type was stored.
        UserModel user = SdkProvider.getInstance().getUser();
        return new JSONStringer()
                .object()
                .key("uid")
                .value(user.uid)
                .key("accessToken")
                .value(user.accessToken)
                .key("state")
                .value(user.state)
                .key("avatar")
                .value(user.avatar)
                .key("nick")
                .value(user.nick)
                .key("name")
                .value(user.name)
                .key("server")
                .value(user.server)
                .key("accountType")
                .value(EncryptedPrefs.readString("key_login_type", "4399"))
                .key("vipLevel")
                .value(user.level)
                .endObject()
                .toString();
    }

    /**
     * The host activity.
     */
    protected abstract Activity getActivity();

    /**
     * The web view hosting this provider, or null.
     */
    protected AlWebView getWebView() {
        // Returning null here makes handleEvent report every event as unconsumed unless a subclass
        // supplies its web view.
        return null;
    }
}
