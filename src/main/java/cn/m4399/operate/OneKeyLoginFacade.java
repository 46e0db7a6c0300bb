/*
 * Static entry points that each forward one call to the OperateSdk singleton. Most are deprecated
 * and call OperateSdk methods with different names, so behaviour follows the target method rather
 * than the facade name; for example, logout calls onResume and isLoggedIn returns isServiceReady.
 * login initialises the SDK with the config and listener, and the two async methods open the auth
 * page and the service page.
 */
package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class OneKeyLoginFacade {
    public static void login(@NonNull Activity activity, @NonNull OperateConfig loginValue,
                            @Nullable LoginListener listener) {
        OperateSdk.getInstance().init(activity, loginValue, listener);
    }

    @Deprecated
    public static boolean isSupported() {
        return OperateSdk.getInstance().isPopupReady();
    }

    @Deprecated
    public static boolean isPreLoginReady() {
        return OperateSdk.getInstance().isFloatReady();
    }

    @Deprecated
    public static boolean isLoggedIn() {
        return OperateSdk.getInstance().isServiceReady();
    }

    @Deprecated
    public static boolean isAccessCodeValid() {
        return OperateSdk.getInstance().isPageReady();
    }

    @Deprecated
    public static boolean isPending() {
        return OperateSdk.getInstance().isServicePageReady();
    }

    @Deprecated
    public static void preLogin(@NonNull Activity activity, @NonNull String params) {
        OperateSdk.getInstance().showPopup(activity, params);
    }

    @Deprecated
    public static void logout(@NonNull Activity activity) {
        OperateSdk.getInstance().onResume(activity);
    }

    @Deprecated
    public static void clearSession(@NonNull Activity activity) {
        OperateSdk.getInstance().showFloat(activity);
    }

    @Deprecated
    public static void setOperatorType(@NonNull Activity activity, @NonNull String operator) {
        OperateSdk.getInstance().showService(activity, operator);
    }

    /**
     * The first String argument and the client are passed straight to openAuthPage, and the
     * listener may be null.
     */
    public static void preLoginAsync(@NonNull String activity, @NonNull String client,
                                     @Nullable OperateCallback listener) {
        OperateSdk.getInstance().openAuthPage(activity, client, listener);
    }

    public static void loginWithCode(@NonNull String activity, @NonNull String client,
                                     @Nullable OperateCallback listener) {
        OperateSdk.getInstance().openServicePage(activity, client, listener);
    }

    /**
     * Adds no members to DoneCallback and only gives login listeners their own type.
     */
    public interface LoginListener extends DoneCallback {
    }
}
