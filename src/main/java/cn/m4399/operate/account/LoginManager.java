/*
 * Singleton Observable that drives account login, account switch and silent re-login. Each entry
 * point resets the shared per-attempt fields, then asks OauthLogin for the login state and routes
 * to the game-box app, to quick login through LoginFlow and LoginFlowCallback, or to the password
 * web page. A valid OAuth result runs through onLoginSuccess, the anti-addiction fetch,
 * checkPhoneBinding and finishLogin, which ends in deliverLoginResult. Because all attempts share
 * these fields, a new entry point replaces the pending callback of an earlier one.
 */
package cn.m4399.operate.account;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.AdultVerifier;
import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.GameProtocolManager;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateSdk;
import cn.m4399.operate.PopupConfig3;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.account.notice.ExpireNoticeManager;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;

class LoginManager extends Observable {
    /**
     * Preference key of the quick-login flag; a missing value reads as enabled.
     */
    private static final String QUICK_LOGIN_KEY = "Login.KEY_USE_QUICK_LOGIN";
    private static final LoginManager INSTANCE = new LoginManager();
    /**
     * Pending caller of the current attempt. deliverLoginResult clears it before calling it, so it
     * fires at most once per attempt.
     */
    private ResultCallback<UserModel> loginCallback;
    /**
     * Held weakly so a finished activity can be collected; get() may then return null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Scene code of the current attempt; finishLogin treats scenes 21 to 25 as switches.
     */
    private int loginScene;
    /**
     * String resource id of the page title. Each entry point except reLogin sets it; openLoginWeb
     * and the quick-login label load read it.
     */
    int title;
    /**
     * Set in onLoginSuccess and delivered later by finishLogin, after the asynchronous checks have
     * run.
     */
    private Result<UserModel> loginResult;
    /**
     * Only switchAccount sets this; the other entry points reset it to null, so onLoginSuccess
     * skips it for them.
     */
    private ResultCallback<Void> switchCallback;
    /**
     * Cleared at the start of each attempt and set by deliverLoginResult. While it is true,
     * checkPhoneBinding only refreshes the float button instead of asking the user to bind a
     * phone.
     */
    private boolean busy;

    /**
     * Runs the new-version check on the login activity and passes the callback on. If the activity
     * is no longer alive, the callback is never called and the login stops here.
     */
    private void dispatchToActivity(@NonNull final ResultCallback<Void> callback) {
        final Activity context = activityRef.get();
        if (!AppChecker.isActivityAlive(context)) {
            return;
        }

        OperateSdk.getInstance().checkNewVersion(context, callback);
    }

    static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Closes the loading dialog only while its activity is alive. Any exception from dismissing is
     * printed and dropped.
     */
    final void dismissDialog(Activity activity, Dialog dialog) {
        if (!AppChecker.isActivityAlive(activity) || dialog == null) {
            return;
        }

        try {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the quick-login path: the third-login switch result reaches LoginFlow.onResult. A
     * fresh QuickLoginManager is made for each attempt.
     */
    private void startVerification(Activity context, Dialog dialog, OauthLogin oauthLogin, OauthModel model) {
        busy = false;
        QuickLoginManager manager = new QuickLoginManager();
        manager.checkThirdLoginSwitch(new LoginFlow(this, manager, context, dialog,
                model, oauthLogin));
    }

    /**
     * Lets OauthLogin pick a usable address from the main and backup URLs, then opens it or
     * reports the failure; the dialog is closed in both cases.
     */
    final void loginWithPassword(Activity activity, Dialog dialog, String webMain, String webBackup, OauthLogin oauthLogin) {
        oauthLogin.validateUrls(webMain, webBackup, new ResultCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                if (result.isSuccess()) {
                    openLoginWeb(activity, result.getData());
                } else {
                    deliverLoginResult(new Result<>(result));
                }
                dismissDialog(activity, dialog);
            }
        });
    }

    /**
     * Opens the game-box fragment in a translucent OperateActivity and passes the OAuth or
     * switch-user action as an extra.
     */
    private void launchGameBoxOauth(Activity activity, String action) {
        AbsActivity.newBuilder(activity, OperateActivity.class)
                .withFragment(GameBoxFragment.class)
                .withExtra("LoginRelayFragment.KEY_ACTION_OAUTH", action)
                .withTheme(ResUtils.getStyleId("m4399.Operate.Theme.Activity.Translucent"))
                .start();
    }

    /**
     * Stores the result and saves the user first, so finishLogin can read the user from
     * SdkProvider later. Cloud configurations finish at once. Others first retry the agreement
     * reports, then run the adult check and the anti-addiction fetch.
     */
    private void onLoginSuccess(OauthModel oauth) {
        final UserModel user = oauth.user;
        loginResult = new Result<>(Result.SUCCESS, oauth.user);
        saveUser(user);

        if (OperateCenter.getInstance().getConfig().isForCloud()) {
            finishLogin();
            return;
        }

        ProtocolManager.retryReportAgreement();

        GameProtocolManager.retryAgree();

        AdultVerifier.checkAdult(false, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Result<Boolean> result) {
                // Starts the anti-addiction watch (heartbeat timer) for this user.
                SdkProvider.getInstance().getAntiAddictionManager().restart(false);
                SdkProvider.getInstance().getAntiAddictionManager().setAntiEnabled(false);
                SdkProvider.getInstance().getAntiAddictionManager().fetchUser(user, new ResultCallback<PopupConfig3>() {
                    @Override
                    public void onResult(Result<PopupConfig3> result) {
                        // An auth error only shows a toast. Success or pending asks for phone
                        // binding when anti-addiction is off and the result has no extra data,
                        // then tells the switch caller. Code 203 only tells the switch caller.
                        // Outside the cloud path, this class reaches finishLogin only through
                        // checkPhoneBinding.
                        if (LoginChecks.isAuthError(result)) {
                            UiHelper.showToastText(result.getMessage());
                        } else if (LoginChecks.isSuccessOrPending(result)) {
                            boolean bindPhone = !SdkProvider.getInstance().getAntiAddictionManager().isEnabled();
                            if ((!LoginChecks.hasExtraData(result)) && bindPhone) {
                                checkPhoneBinding();
                            }
                            if (null != switchCallback) {
                                switchCallback.onResult(Result.SUCCESS);
                            }
                        } else if (null != switchCallback && LoginChecks.isCode203(result)) {
                            switchCallback.onResult(Result.SUCCESS);
                        }
                    }
                });
            }
        });
    }

    /**
     * Persists the user and records its name in the account history.
     */
    private void saveUser(UserModel user) {
        SdkProvider.getInstance().saveUser(user);
        AccountHistory.saveHistoryAccount(user.name);
    }

    /**
     * Processing of different callbacks
     */
    private void deliverLoginResult(Result<UserModel> login) {
        // Maps the raw code onto the codes that callers see: 0, 200 and 100 become 16; 18, 20, 22,
        // 23, 26, 607 and 608 pass through unchanged; anything else becomes 25. For example, 200
        // gives 16 and 404 gives 25. Codes 607 and 608 are always reported as failures, whatever
        // the raw success flag says.
        if (loginCallback != null) {
            this.busy = true;

            UserModel user = login.getData();
            int code = login.getCode();
            if (code == 0 || code == 200 || code == 100) {
                code = 16;
            } else if (code != 22 && code != 18
                    && code != 20 && code != 23
                    && code != 26 && code != 607
                    && code != 608) {
                code = 25;
            } else {
                code = login.getCode();
            }

            // The field is cleared before the call, so a callback that starts a new login keeps
            // its own freshly set callback.
            ResultCallback<UserModel> oldValue = loginCallback;
            loginCallback = null;
            oldValue.onResult(new Result<>(code,
                    code != 607 && code != 608 && login.isSuccess(),
                    login.getMessage(), user));

            // Observers receive the delivered user, which is an empty UserModel on the failure
            // paths of handleLoginResponse and reLogin.
            setChanged();
            notifyObservers(user);
        } else {
            LogHelper.SKETCH_LOGGER.warn("Login callback is NULL!");
        }
    }

    /**
     * Completes init with the saved user. For switch scenes 21 to 25 it first clears the session
     * state and reports the switch, with true only for scene 22. It then refreshes the float
     * button, delivers loginResult, and shows the greeting and the expiry notice.
     */
    private void finishLogin() {
        UserModel user = SdkProvider.getInstance().getUser();
        Initializer.finishInit(user.isValid(), user.toUser());

        if (loginScene == 24 || loginScene == 22 || loginScene == 21
                || loginScene == 23 || loginScene == 25) {
            AccountSession.clearSession(user, false);

            OperateCenter.OperateListener listener = OperateCenter.getInstance().getAccountListener();
            if (null != listener) {
                listener.onSwitchUserAccountFinished(this.loginScene == 22, user.toUser());
            }
        }

        SdkProvider.getInstance().getFloatButton().refresh();

        deliverLoginResult(loginResult);
        showGreeting(user);
        ExpireNoticeManager.getInstance().showExpireNotice();
    }

    /**
     * Shows the login web page full screen, titled with the current title field.
     */
    final void openLoginWeb(Activity activity, String url) {
        HtmlFragment.builder()
                .fragment(LoginWebFragment.class)
                .title(title)
                .url(url)
                .show(activity, android.R.style.Theme_Light_NoTitleBar_Fullscreen, OperateActivity.class);
    }

    /**
     * Best-effort banner: any Throwable is swallowed so a greeting failure never interrupts
     * finishLogin. An empty greeting shows nothing, although the view is inflated before that
     * check.
     */
    private void showGreeting(UserModel user) {
        try {
            final TextView textGreeting = (TextView) SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_banner_login_greeting"));
            if (TextUtils.isEmpty(user.greeting)) {
                return;
            }
            textGreeting.setText(user.greeting);
            textGreeting.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @SuppressLint("RtlHardcoded")
                        @Override
                        public boolean onPreDraw() {
                            // Runs once: it removes itself, left-aligns text that wraps onto more
                            // lines, and returns false to skip that draw pass so the text is drawn
                            // with its final gravity.
                            textGreeting.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (textGreeting.getLineCount() > 1) {
                                textGreeting.setGravity(Gravity.LEFT);
                            }
                            return false;
                        }
                    });

            final BannerNotification banner = BannerNotification.create()
                    .setContentView(textGreeting)
                    .setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL)
                    .setAnimation(android.R.style.Animation_Toast)
                    .setWidth(ResUtils.getDimensionPixelOffset2(ResUtils.getDimenId("m4399_ope_login_banner_width")))
                    .showWithAutoClose(1000L);

            // One second after showing, dismissal is scheduled another 3000 ms later.
            textGreeting.postDelayed(new Runnable() {
                @Override
                public void run() {
                    banner.dismissAfter(3000L);
                }
            }, 1000L);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Null data or an invalid user reports failure with an empty UserModel. An invalid user also
     * clears the current session without the facade logout. Only a valid user goes on to
     * onLoginSuccess.
     */
    void handleLoginResponse(Result<OauthModel> result) {
        OauthModel oauth = result.getData();
        if (oauth == null) {
            deliverLoginResult(new Result<>(result, new UserModel()));
        } else if (!oauth.user.isValid()) {
            AccountSession.clearSession(SdkProvider.getInstance().getUser(), false);
            deliverLoginResult(new Result<>(result, new UserModel()));
        } else {
            onLoginSuccess(oauth);
        }
    }

    /**
     * Asks the user to bind a phone. Only a success with code 0 continues, through the new-version
     * check, to finishLogin. Non-adults are verified first, and a 203 verify result leaves the
     * login unfinished.
     */
    void checkPhoneBinding() {
        if (busy) {
            SdkProvider.getInstance().getFloatButton().refresh();
            return;
        }

        LoginBindPhone.requestBindPhone(activityRef.get(), new ResultCallback<Void>() {
            @Override
            public void onResult(Result<Void> result) {
                if (result.isSuccess() && result.getCode() == 0) {
                    dispatchToActivity(new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                if (!AdultVerifier.isAdult()) {
                                    SdkProvider.getInstance().getAntiAddictionManager()
                                            .verifyUser(SdkProvider.getInstance().getUser(), true, false,
                                                    new ResultCallback<PopupConfig3>() {
                                                        @Override
                                                        public void onResult(Result<PopupConfig3> res) {
                                                            if (!LoginChecks.isCode203(res)) {
                                                                finishLogin();
                                                            }
                                                        }
                                                    });
                                } else {
                                    finishLogin();
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A stored login type of phone or quick forces quick login on, even after disableQuickLogin.
     * Otherwise the stored flag decides, and it defaults to true.
     */
    boolean isQuickLoginEnabled() {
        String type = EncryptedPrefs.readString("key_login_type", "account");
        if ("phone".equals(type)
                || "quick".equals(type)) {
            return true;
        }
        return EncryptedPrefs.readBoolean(QUICK_LOGIN_KEY, true);
    }

    void disableQuickLogin() {
        EncryptedPrefs.writeBoolean(QUICK_LOGIN_KEY, false);
    }

    /**
     * Fresh login: resets the per-attempt fields, shows a loading dialog and requests the web
     * login state. The dialog is passed into startVerification or loginWithPassword, which close
     * it later; every other branch closes it here.
     */
    void loginWithScene(final Activity activity, int scene, ResultCallback<UserModel> callback) {
        busy = false;
        activityRef = new WeakReference<>(activity);

        this.loginScene = scene;
        this.title = ResUtils.getStringId("m4399_ope_account_login");
        this.loginCallback = callback;
        this.switchCallback = null;

        final Dialog loading = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));

        final OauthLogin oauthLogin = new OauthLogin();
        oauthLogin.requestWebLogin(true, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (!result.isSuccess()) {
                    deliverLoginResult(new Result<>(result));
                    dismissDialog(activity, loading);
                    return;
                }

                OauthModel oauth = result.getData();
                // An OAuth result that already succeeded is marked with code 20 before it goes to
                // handleLoginResponse.
                if (oauth.isSuccessful()) {
                    handleLoginResponse(new Result<>(20, result.isSuccess(),
                            result.getMessage(), result.getData()));
                    dismissDialog(activity, loading);
                } else if (SdkProvider.getInstance().getServerInfo().gameBox.forced) {
                    if (AppChecker.isGameCenterInstalled()) {
                        launchGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                    } else {
                        new GameBoxDownloader().downloadWithMessage(
                                activity,
                                GameBoxDownloader.getBoxInfo().loginEntry, false,
                                ResUtils.getStringId("m4399_ope_game_box_from_login"));
                    }
                    dismissDialog(activity, loading);
                } else if (AppChecker.isGameCenterInstalled()
                        && SdkProvider.getInstance().getServerInfo().gameBox.preferred) {
                    launchGameBoxOauth(activity, "com.m4399.gamecenter.action.OAUTH");
                    dismissDialog(activity, loading);
                } else {
                    if (isQuickLoginEnabled()) {
                        startVerification(activity, loading, oauthLogin, oauth);
                    } else {
                        loginWithPassword(activity, loading, oauth.webMainUrl, oauth.webBackupUrl, oauthLogin);
                    }
                }
            }
        });
    }

    /**
     * Switch that keeps a switchCallback supplied by the caller, which onLoginSuccess notifies.
     * The game-box checks run before any dialog or request. A successful web-login request always
     * goes on to quick or password login.
     */
    void switchAccount(final Activity activity, int scene, final ResultCallback<UserModel> callback,
                       ResultCallback<Void> switchCallback) {
        busy = false;
        activityRef = new WeakReference<>(activity);

        this.loginScene = scene;
        this.title = ResUtils.getStringId("m4399_ope_account_switch");
        this.loginCallback = callback;
        this.switchCallback = switchCallback;

        if (SdkProvider.getInstance().getServerInfo().gameBox.forced) {
            if (AppChecker.isGameCenterInstalled()) {
                launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadWithMessage(activity,
                        GameBoxDownloader.getBoxInfo().switchEntry, false,
                        ResUtils.getStringId("m4399_ope_game_box_from_switch"));
            }
        } else if (AppChecker.isGameCenterInstalled()
                && SdkProvider.getInstance().getServerInfo().gameBox.preferred) {
            launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog loading = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));

            final OauthLogin oauthLogin = new OauthLogin();
            oauthLogin.requestWebLogin(false, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(Result<OauthModel> result) {
                    if (result.isSuccess()) {
                        OauthModel oauth = result.getData();
                        if (isQuickLoginEnabled()) {
                            startVerification(activity, loading, oauthLogin, oauth);
                        } else {
                            loginWithPassword(activity, loading, oauth.webMainUrl, oauth.webBackupUrl, oauthLogin);
                        }
                    } else {
                        deliverLoginResult(new Result<>(result));
                        dismissDialog(activity, loading);
                    }
                }
            });
        }
    }

    /**
     * Silent re-login of a stored user. An invalid user fails at once without setting the scene or
     * callback fields, and the title field also keeps its previous value.
     */
    void reLogin(final Activity activity, UserModel user, int scene, ResultCallback<UserModel> callback) {
        busy = false;
        activityRef = new WeakReference<>(activity);

        if (!user.isValid()) {
            callback.onResult(new Result<>(Result.FAILURE, user));
            return;
        }

        loginScene = scene;
        loginCallback = callback;
        switchCallback = null;

        new OauthLogin().login(user, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                final OauthModel oauth = result.getData();
                // A rejected re-login logs out fully, facade included, and reports an empty user.
                if (oauth == null || !oauth.user.isValid()) {
                    AccountSession.clearSession(SdkProvider.getInstance().getUser(), true);
                    deliverLoginResult(new Result<>(result, new UserModel()));
                } else {
                    // On the agreement result, success completes the login and code 5 kills the
                    // app. Any other result resets init, logs out and shows the login popup.
                    ProtocolManager.checkAgreement(activity, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                            if (result.isSuccess()) {
                                onLoginSuccess(oauth);
                            } else if (result.getCode() == 5) {
                                AppUtils.killApp(SdkProvider.getInstance().getActivity());
                            } else {
                                Initializer.finishInit(false, new UserInfo());
                                AccountSession.clearSession(oauth.user, true);

                                LoginPopup.showLoginPopup(SdkProvider.getInstance().getActivity());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Requests the login-window label for the current user and device; the response is parsed into
     * AgreementModel and passed to the callback.
     */
    void fetchLoginLabel(ResultCallback<AgreementModel> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_window");

        Request.post()
                .setUrl("https://sdk.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeTyped(AgreementModel.class, callback);
    }

    /**
     * Same flow as switchAccount but with no switchCallback, so onLoginSuccess never notifies a
     * switch caller.
     */
    void switchUser(final Activity activity, final int scene,
                    final ResultCallback<UserModel> callback) {
        busy = false;
        activityRef = new WeakReference<>(activity);

        this.loginScene = scene;
        this.title = ResUtils.getStringId("m4399_ope_account_switch");
        this.loginCallback = callback;
        this.switchCallback = null;

        if (SdkProvider.getInstance().getServerInfo().gameBox.forced) {
            if (AppChecker.isGameCenterInstalled()) {
                launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
            } else {
                new GameBoxDownloader().downloadWithMessage(
                        activity,
                        GameBoxDownloader.getBoxInfo().switchEntry, false,
                        ResUtils.getStringId("m4399_ope_game_box_from_switch"));
            }
        } else if (AppChecker.isGameCenterInstalled()
                && SdkProvider.getInstance().getServerInfo().gameBox.preferred) {
            launchGameBoxOauth(activity, "com.m4399.gamecenter.action.SWITCH_USER");
        } else {
            final Dialog loading = ProgressDialog.show2(activity, ResUtils.getStringId("m4399_ope_loading"));

            final OauthLogin oauthLogin = new OauthLogin();
            oauthLogin.requestWebLogin(false, new ResultCallback<OauthModel>() {
                @Override
                public void onResult(Result<OauthModel> result) {
                    if (result.isSuccess()) {
                        OauthModel oauth = result.getData();
                        if (isQuickLoginEnabled()) {
                            startVerification(activity, loading, oauthLogin, oauth);
                        } else {
                            loginWithPassword(activity, loading, oauth.webMainUrl, oauth.webBackupUrl, oauthLogin);
                        }
                    } else {
                        deliverLoginResult(new Result<>(result));
                        dismissDialog(activity, loading);
                    }
                }
            });
        }
    }
}
