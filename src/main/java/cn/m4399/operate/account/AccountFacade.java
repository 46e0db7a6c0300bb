/*
 * Exposes the account entry points: login, account switch, silent relogin, logout, error display
 * and server-id setting, all delegating to LoginManager, AccountSession or SdkProvider. The three
 * login-style entries never log in directly: each first asks LoginManager.fetchLoginLabel for the
 * agreement state and hands the answer to a callback object that picks the next step. Error
 * display routes every path through showLoginError, which closes the user center and unlocks login
 * on the UI thread. The result codes declared here are the ones the agreement callbacks report
 * back to callers.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.operate.UserCenterHelper;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountFacade {
    /**
     * Shared by the other classes of the package; GameBoxOauthHelper logs through it too.
     */
    public static SdkLogger LOG = LogHelper.createLogger("Account");

    public static final int TYPE_NONE = 1;

    /**
     * Login codes are offsets from this base, so success is 20, retry 21, cancel 22, failed 23,
     * refresh 24 and blocked 25.
     */
    public static final int CODE_ERROR_BASE = 10;
    public static final int CODE_LOGIN_SUCCESS = CODE_ERROR_BASE + 10;
    public static final int CODE_LOGIN_RETRY = CODE_ERROR_BASE + 11;
    public static final int CODE_LOGIN_CANCEL = CODE_ERROR_BASE + 12;
    public static final int CODE_LOGIN_FAILED = CODE_ERROR_BASE + 13;
    public static final int CODE_LOGIN_REFRESH = CODE_ERROR_BASE + 14;
    public static final int CODE_LOGIN_BLOCKED = CODE_ERROR_BASE + 15;
    /**
     * Used with String.matches, which must match the whole string, so "12a" fails while "007"
     * passes.
     */
    private static final String SERVER_ID_PATTERN = "[0-9]+";

    public static void logout() {
        SdkProvider.getInstance().clearUser();
    }

    /**
     * Checks the agreement first, then logs in.
     */
    public static void login(final Activity activity, final int viewId,
                             final ResultCallback<UserModel> callback) {

        // AgreementLoginCallback shows the agreement dialog when one is returned, goes on to
        // loginWithScene on code 200, and otherwise reports CODE_LOGIN_REFRESH to the callback.
        LoginManager.getInstance().fetchLoginLabel(new AgreementLoginCallback(
                activity, viewId, callback));
    }


    public static void loginWithCallback(final Activity activity, final int viewId,
                                         final ResultCallback<UserModel> callback,
                                         final ResultCallback<Void> switchCallback) {

        // Same agreement check as login, but AgreementLoginWithCallback goes on to
        // LoginManager.switchAccount and also carries switchCallback.
        LoginManager.getInstance().fetchLoginLabel(new AgreementLoginWithCallback(
                activity, viewId, callback, switchCallback));
    }


    public static void showLoginError(final Activity activity, int code, final String errorMsg) {
        // Only codes 606 to 609 have any effect; every other code is ignored silently.
        if (606 == code ||
                607 == code ||
                608 == code ||
                609 == code) {

            // Posted to the UI thread because it sends a broadcast and shows a toast, and callers
            // may be on a network thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UserCenterHelper.sendCloseBroadcast(activity);

                    setLoginLocked(false);

                    // Notify user
                    UiHelper.showToastText(errorMsg);
                }
            });
        }
    }

    public static void showDialogForCode(final Activity activity,
                                         int code, String errorMsg, JSONArray buttonArray) {
        // Nothing is shown when there is no valid user.
        if (!SdkProvider.getInstance().isUserValid())
            return;

        // For code 104 the 606 path runs first with an empty message, so the user center closes
        // and login unlocks, and then a dialog whose single button is labelled by the first entry
        // of buttonArray kills the app when tapped.
        if (104 == code) {
            showLoginError(activity, 606, "");
            JSONObject btnObject = buttonArray.optJSONObject(0);
            new ConfirmDialog(activity,
                    new BaseDialog.Params()
                            .setTitle2(errorMsg)
                            .setPositiveButtonText(btnObject.optString("name"), new
                                    DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            AppUtils.killApp(activity);
                                        }
                                    })).show();
        } else {
            // Any other code goes to showLoginError, which acts only for 606 to 609.
            showLoginError(activity, code, errorMsg);
        }
    }

    public static void bindAccount(final Activity activity, UserModel user, final int viewId,
                                   final ResultCallback<UserModel> callback) {
        LoginManager.getInstance().reLogin(activity, user, viewId, callback);
    }

    public static void setLoginLocked(boolean locked) {
        // The lock flag is passed to AccountSession unchanged.
        AccountSession.logoutAndNotify(locked);
    }

    public static void setServer2(String server) {
        // Rejects exactly "0", anything with a non-digit, and ids over ten characters: "12345" is
        // stored, "0" and "12345678901" are refused, "00" is stored.
        if ("0".equals(server) || !server.matches(SERVER_ID_PATTERN) || server.length() > 10) {
            // The toast goes through the main looper, so setServer2 can be called from any thread.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            UiHelper.showToastResource(
                                    ResUtils.getStringId("m4399_ope_api_account_server_error"));
                        }
                    });
        } else {
            // An accepted id is set on the user model held by SdkProvider.
            SdkProvider.getInstance().getUser().setServer(server);
        }
    }

    /**
     * Returns the current user.
     */
    public static UserInfo currentUser() {
        return SdkProvider.getInstance().getUser().toUser();
    }

    /**
     * Checks the agreement first, then switches the user.
     */
    public static void loginSilently(Activity activity, int viewId, ResultCallback<UserModel>
            callback) {
        // Same agreement gate as login, but ReloginCallback goes on to LoginManager.switchUser
        // when the check passes.
        LoginManager.getInstance().fetchLoginLabel(new ReloginCallback(
                activity, viewId, callback));
    }

    public static void clearLoginCache() {
        // Goes through AccountSession, whereas logout only clears the user held by SdkProvider.
        AccountSession.logout();
    }

}
