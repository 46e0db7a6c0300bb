/*
 * Logout helpers for the current account. clearSession posts the user's state to the logout
 * endpoint in the background when the user is valid, stops any running session, optionally logs
 * out through AccountFacade, and empties the stored cloud extension value. logout runs
 * clearSession with full logout and reports false to the account listener. logoutAndNotify does a
 * wider teardown that also resets init, destroys the anti-addiction manager and reopens the login
 * popup.
 */
package cn.m4399.operate.account;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.UserInfo;
import cn.m4399.operate.initilize.Initializer;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.Map;

class AccountSession {
    private static final String LOGOUT_URL =
            "https://sdk.example/openapiv2/oauth-out.html";

    static void logout() {
        clearSession(SdkProvider.getInstance().getUser(), true);

        OperateCenter.OperateListener listener = OperateCenter.getInstance().getAccountListener();
        if (null != listener) {
            listener.onUserAccountLogout(false);
        }
    }

    private static void postLogoutState(UserModel user) {
        // The request body is the user's persisted values plus its state, and the request runs
        // without waiting for a reply.
        Map<String, String> params = SdkProvider.getInstance().getPersistentValue(user.uid);
        params.put("state", user.state);

        Request.post().setUrl(LOGOUT_URL).addBodyParams(params).executeAsync();
    }

    static void clearSession(UserModel user, boolean isLogout) {
        if (user.isValid()) {
            postLogoutState(user);
        }

        if (null != SdkProvider.getInstance().getSession()) {
            SdkProvider.getInstance().getSession().stop();
        }
        if (isLogout) {
            AccountFacade.logout();
        }
        EncryptedPrefs.writeString("key_cloud_ext", "");
    }

    /**
     * Unlike clearSession, this sends device params instead of the user's persisted values and
     * does not clear the cloud extension value; the listener receives the given flag.
     */
    static void logoutAndNotify(boolean isLogout) {
        UserModel user = SdkProvider.getInstance().getUser();
        if (null != SdkProvider.getInstance().getSession()) {
            SdkProvider.getInstance().getSession().stop();
        }
        if (user.isValid()) {
            Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
            params.put("state", user.state);

            Request.post().setUrl(LOGOUT_URL).addBodyParams(params).executeAsync();
        }
        AccountFacade.logout();
        Initializer.finishInit(false, new UserInfo());
        SdkProvider.getInstance().getAntiAddictionManager().destroy();

        OperateCenter.OperateListener listener = OperateCenter.getInstance().getAccountListener();
        if (null != listener) {
            listener.onUserAccountLogout(isLogout);
        }
        LoginPopup.showLoginPopup(SdkProvider.getInstance().getActivity());
    }
}
