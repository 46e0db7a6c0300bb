package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.OneKeyLoginManager;

/**
 * Facade for one-key login.
 */
public class OneKeyLoginFacade2 {
    /**
     * Clears the login listener.
     */
    public static void release() {
        // Calls only clearListener on the manager instance.
        OneKeyLoginManager.getInstance().clearListener();
    }

    /**
     * Starts login with a default auth UI config.
     *
     * @param activity The <code>Activity</code> for callback.
     * @param config   The event callback.
     * @param status2  The result callback.
     */
    public static void login(Activity activity, EventCallback config, ListResultCallback status2) {
        // Each call builds a fresh default AuthUiConfig, so no UI customization carries over
        // between calls.
        OneKeyLoginManager.getInstance().startLogin(activity, config, status2, new AuthUiConfig());
    }

    /**
     * Starts login with the given auth UI config.
     *
     * @param activity The <code>Activity</code> for callback.
     * @param config   The event callback.
     * @param status2  The result callback.
     * @param uiConfig Extend the authentication activity.
     */
    public static void loginWithCallback(Activity activity, EventCallback config, ListResultCallback status2,
                                         AuthUiConfig uiConfig) {
        OneKeyLoginManager.getInstance().startLogin(activity, config, status2, uiConfig);
    }

    /**
     * Requests authentication with the given auth UI config.
     *
     * @param activity      The <code>Activity</code> for callback.
     * @param eventCallback The event callback.
     * @param uiConfig      Extend the authentication activity.
     */
    public static void requestAuth(Activity activity, EventCallback eventCallback, AuthUiConfig uiConfig) {
        // Delegates to the manager's login, which takes no result callback, unlike startLogin.
        OneKeyLoginManager.getInstance().login(activity, eventCallback, uiConfig);
    }

    /**
     * Initializes one-key login.
     *
     * @param configBuilder      The application's keys.
     * @param textSpec           Statements, highlighted terms and listeners.
     * @param listResultCallback The callback.
     */
    public static void requestPreLogin(ConfigBuilder configBuilder, TextSpec textSpec,
                                       KeyLongCallback listResultCallback) {
        // Delegates to the manager's init with the same arguments.
        OneKeyLoginManager.getInstance().init(configBuilder, textSpec, listResultCallback);
    }

    /**
     * Prepares login.
     *
     * @param keyLongCallback The callback.
     */
    public static void setListener(KeyLongCallback keyLongCallback) {
        // Delegates to the manager's prepareLogin.
        OneKeyLoginManager.getInstance().prepareLogin(keyLongCallback);
    }

    public static PreLoginStatus2 getCurrentState() {
        // Returns the manager's getLoginError value unchanged.
        return OneKeyLoginManager.getInstance().getLoginError();
    }

    public static String getToken() {
        // Reads a static member of the manager, so the singleton instance is not obtained here.
        return OneKeyLoginManager.getSdkVersion();
    }

    public static boolean isRunning() {
        // Reports the manager's initialized flag.
        return OneKeyLoginManager.getInstance().isInitialized();
    }
}
