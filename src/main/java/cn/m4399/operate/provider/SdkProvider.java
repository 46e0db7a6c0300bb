/*
 * getInstance lazily creates one process-wide provider under the class lock. init records the host
 * activity, prepares the ParamsBuilder and restores the serialized user. It then starts the
 * asynchronous InitProvider load, and only a successful load stores the AppConfig; the first
 * success also creates the comment, floating-ball, anti-addiction and coupon objects. User changes
 * flow through updateUser and clearUser, which mark the Observable changed before notifying. The
 * device-parameter accessors each forward to one ParamsBuilder method, and the manager getters
 * create their object on first use under the instance lock.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.text.TextUtils;

import cn.m4399.operate.CouponDelayManager;
import cn.m4399.operate.OperateCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.SdkBuildConfig;
import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.account.ProtocolManager;
import cn.m4399.operate.aga.anti.AntiManager;
import cn.m4399.operate.api.CloudGameCouponViewProvider;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.main.comment.CommentManager;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.log.SdkLogger;
import cn.m4399.operate.support.persist.EncryptedPrefs;
import cn.m4399.operate.support.persist.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's hub: host activity, current user, server config, device parameters, and the managers
 * that live as long as the process. Observers registered through addUserObserver receive the
 * UserModel whenever the user is saved, updated or cleared. Safe to call before init: the user is
 * an empty UserModel and the server config is null until init has loaded it.
 */
public class SdkProvider extends Observable implements SdkCore.HostProvider {
    public static final String LIBRARY_NAME = "4399OperateSDK";
    /**
     * Same string as LIBRARY_NAME.
     */
    public static final String LIB_NAME = LIBRARY_NAME;
    public static final SdkLogger LOG = LogHelper.createLogger("Provider");
    /**
     * OAuth endpoint that queryUser posts the login state to.
     */
    private static final String OAUTH_URL = "https://m.gameservice.example/openapiv2/oauth.html";
    /**
     * Set by the first getInstance call and never cleared.
     */
    private static SdkProvider instance;

    /**
     * Package-private and shared with the provider package; init calls its init, and resetState
     * re-reads its device info.
     */
    final ParamsBuilder dataStore = new ParamsBuilder();
    public CommentManager commentManager;
    public CloudGameCouponViewProvider couponProvider;
    public ResultCallback<Void> quitCallback;

    private Activity activity;
    /**
     * Starts as an empty UserModel so getUser has an object to return before init; init and
     * updateUser replace it.
     */
    private UserModel user = new UserModel();
    /**
     * null until an InitProvider load succeeds, which is what isReady tests.
     */
    private AppConfig serverInfo;
    private long lastLoginTime;
    private FabController fabController;
    private AntiManager antiManager;
    private CouponDelayManager couponDelayManager;
    private ActiveTimer activeTimer;
    private ResultCallback<Void> pendingCallback;
    private OperateCallback hostCallback;

    private SdkProvider() {
    }

    /**
     * synchronized so that concurrent first calls cannot create two providers.
     */
    public static synchronized SdkProvider getInstance() {
        if (instance == null) {
            instance = new SdkProvider();
        }
        return instance;
    }

    public static SdkProvider instance() {
        return getInstance();
    }

    public static String getVersion() {
        return SdkBuildConfig.VERSION_NAME + "+" + SdkBuildConfig.BUILD_NUMBER;
    }

    /**
     * Loads the stored user and the three server configs. The callback hears SUCCESS once the
     * config is kept, or the failure that InitProvider reports after its retry/quit dialogs.
     */
    public void init(Activity activity, final ResultCallback<Void> callback) {
        this.activity = activity;
        dataStore.init();
        // Assigned directly rather than through updateUser, so observers are not notified of the
        // restored user.
        user = loadUser();
        new InitProvider().init(activity, new ResultCallback<AppConfig>() {
            @Override
            public void onResult(Result<AppConfig> result) {
                if (result.isSuccess()) {
                    serverInfo = result.getData();
                    // The commentManager check makes this block run on the first successful init
                    // only; a later successful init just replaces serverInfo and keeps the
                    // registered observer and managers.
                    if (commentManager == null) {
                        commentManager = new CommentManager();
                        addObserver(commentManager);
                        // These run after serverInfo is set, so isReady is already true while they
                        // are created.
                        getFloatButton();
                        getAntiAddictionManager().init();
                        couponProvider = new CloudGameCouponViewProvider();
                    }
                    callback.onResult(Result.SUCCESS);
                } else {
                    // On failure serverInfo keeps its previous value, which is null on the first
                    // attempt, and the failed result is rewrapped as a Result<Void>.
                    callback.onResult(new Result<Void>(result));
                }
            }
        });
    }

    /**
     * Auto login of the stored user at init: an invalid user fails at once with that user as data.
     */
    public void login(Activity activity, ResultCallback<UserModel> callback) {
        AccountFacade.bindAccount(activity, getUser(), 10, callback);
    }

    /**
     * Reads a Java-serialized UserModel from a file named after the class in the SDK's main
     * directory. A missing file, a stream that cannot be deserialized, or an object of another
     * type all end in a fresh empty UserModel.
     */
    private static UserModel loadUser() {
        ObjectInputStream in = null;
        FileInputStream fis = null;
        try {
            File file = new File(SdkCore.getOptions().getMainDir(), UserModel.class.getName());
            if (file.isFile()) {
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                // A stored object of another class throws ClassCastException here, which the catch
                // below logs like any other read failure.
                return (UserModel) in.readObject();
            }
        } catch (Exception e) {
            LOG.warn("stored user unreadable: {0}", e);
        } finally {
            // Both streams are closed on every path, including the early return.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(fis);
        }
        return new UserModel();
    }

    public boolean hasContext() {
        return activity != null;
    }

    public boolean isReady() {
        return serverInfo != null;
    }

    public boolean isAgreementNeeded() {
        return EncryptedPrefs.readBoolean(ProtocolManager.KEY_NEED_AGREE, false);
    }

    /**
     * Runs once the privacy agreement is accepted: the device id withheld until then is read now.
     */
    public void resetState() {
        dataStore.deviceInfo.init();
    }

    public Activity getActivity() {
        return activity;
    }

    public void updateActivity(Activity activity) {
        // This is a reference comparison: passing the same activity again does not notify the
        // floating ball.
        boolean changed = activity != this.activity;
        this.activity = activity;
        // The floating ball follows the game's current activity once a user is signed in.
        if (changed && fabController != null && user != null && user.isValid()) {
            fabController.onActivityChanged(activity);
        }
    }

    public AppConfig getServerInfo() {
        return serverInfo;
    }

    public AppConfig getServerConfig() {
        return serverInfo;
    }

    /**
     * The shared one-second ticker that SessionWatcher and the tick tasks run on.
     */
    public synchronized ActiveTimer getActiveTimer() {
        // Created on first use with argument 1; synchronized so all callers share one timer.
        if (activeTimer == null) {
            activeTimer = new ActiveTimer(1);
        }
        return activeTimer;
    }

    public UserModel getUser() {
        return user;
    }

    public boolean isUserValid() {
        return user.isValid();
    }

    public void saveUser(UserModel user) {
        // lastLoginTime is set here, in wall-clock milliseconds, and nowhere else; updateUser on
        // its own leaves it untouched.
        lastLoginTime = System.currentTimeMillis();
        updateUser(user);
    }

    public void updateUser(UserModel user) {
        // The user is persisted before observers run. setChanged is required because
        // Observable.notifyObservers does nothing unless the changed flag is set, and
        // notifyObservers clears the flag again.
        this.user = user;
        user.persist();
        setChanged();
        notifyObservers(user);
    }

    public void clearUser() {
        // Clears the current object in place instead of replacing it, so observers and anyone
        // holding the old reference see the same cleared UserModel; lastLoginTime is kept.
        user.clear();
        setChanged();
        notifyObservers(user);
    }

    public long getLastLoginTime() {
        // 0 until saveUser is first called.
        return lastLoginTime;
    }

    public void addUserObserver(Observer observer) {
        addObserver(observer);
    }

    public void removeUserObserver(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * Fetches the user of a login state (cloud pay hands one over) and keeps it as the current user.
     */
    public void queryUser(String state, String uid, final ResultCallback<UserModel> callback) {
        JsonMap<String, String> params = getDeviceParams();
        params.put("state", state);
        // source falls back to "vendor" when no login type has been stored.
        params.put("source", EncryptedPrefs.readString(UserModel.KEY_LOGIN_TYPE, "vendor"));
        Request.post().setUrl(OAUTH_URL).setLogging(LOG).addBodyParams(params).executeTyped(OauthModel.class, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                OauthModel oauth = result.getData();
                // Only a successful response carrying a valid user replaces and persists the
                // current user. Every other case hands the callback the response's result paired
                // with the unchanged current user.
                if (result.isSuccess() && oauth != null && oauth.user.isValid()) {
                    updateUser(oauth.user);
                    callback.onResult(new Result<>(result, oauth.user));
                } else {
                    callback.onResult(new Result<>(result, getUser()));
                }
            }
        });
    }

    /**
     * Refreshes the current user from the server.
     */
    public void queryUser(ResultCallback<UserModel> callback) {
        queryUser(user.state, user.uid, callback);
    }

    /**
     * Exchanges a refresh token (one-key or game-box login) for the account, as oauth-getinfobyrefresh answers.
     */
    public void refreshAccount(String token, String uid, String cloudExt, ResultCallback<OauthModel> callback) {
        // Unlike queryUser, this starts from the uid-specific parameters, adds cloud_ext only when
        // it is neither null nor empty, and stores nothing; the callback gets the raw OauthModel
        // result.
        JsonMap<String, String> params = getPersistentValue(uid);
        params.put("refresh_token", token);
        if (!TextUtils.isEmpty(cloudExt)) {
            params.put("cloud_ext", cloudExt);
        }
        Request.post()
                .setUrl("https://m.gameservice.example/openapiv2/oauth-getinfobyrefresh.html")
                .setLogging(LOG)
                .addBodyParams(params)
                .executeTyped(OauthModel.class, callback);
    }

    /**
     * getDeviceParams and baseParams both return dataStore.getParams, and getDeviceId and identity
     * both return dataStore.getUdid. Each accessor from here to getDeviceExtra forwards to the
     * single ParamsBuilder method it calls.
     */
    public JsonMap<String, String> getDeviceParams() {
        return dataStore.getParams();
    }

    public JsonMap<String, String> getPersistentValue(String uid) {
        return dataStore.buildUidParams(uid);
    }

    public JsonMap<String, String> baseParams() {
        return dataStore.getParams();
    }

    public String getDeviceSummary() {
        return dataStore.getTokenOrUid();
    }

    public String getSmId() {
        return dataStore.getEncryptedEnv();
    }

    public String getDeviceId() {
        return dataStore.getUdid();
    }

    public void setDeviceId(String udid) {
        dataStore.saveUdid(udid);
    }

    public String getDeviceInfo() {
        return dataStore.getUdidValue();
    }

    public String getUdid() {
        return dataStore.getChannel();
    }

    public String identity() {
        return dataStore.getUdid();
    }

    public void setDeviceInfo(String token) {
        dataStore.setToken(token);
    }

    public String getDeviceExtra() {
        return dataStore.getModel();
    }

    public boolean isFcmEnabled() {
        // Reads the game's OperateCenter config rather than any state of this provider.
        return OperateCenter.getInstance().getConfig().isForCloud();
    }

    /**
     * Lazily created and shared; getFabManager returns this same instance.
     */
    public synchronized FabController getFloatButton() {
        if (fabController == null) {
            fabController = new FabController(this);
        }
        return fabController;
    }

    public FabController getFabManager() {
        return getFloatButton();
    }

    /**
     * Created on first use; init calls its init only on the first successful config load.
     */
    public synchronized AntiManager getAntiAddictionManager() {
        if (antiManager == null) {
            antiManager = new AntiManager();
        }
        return antiManager;
    }

    /**
     * Lazily created; getCouponRenderStatus returns this same instance.
     */
    public synchronized CouponDelayManager getSession() {
        if (couponDelayManager == null) {
            couponDelayManager = new CouponDelayManager();
        }
        return couponDelayManager;
    }

    public CouponDelayManager getCouponRenderStatus() {
        return getSession();
    }

    /**
     * A single slot: a new callback replaces the previous one, and null clears it.
     */
    public void setPendingCallback(ResultCallback<Void> callback) {
        pendingCallback = callback;
    }

    public ResultCallback<Void> getPendingCallback() {
        return pendingCallback;
    }

    /**
     * Same single-slot rule as the pending callback.
     */
    public void setHostCallback(OperateCallback callback) {
        hostCallback = callback;
    }

    public OperateCallback getHostCallback() {
        return hostCallback;
    }

    @Override
    public String getHost() {
        return "";
    }
}
