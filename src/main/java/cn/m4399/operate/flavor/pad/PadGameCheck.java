/*
 * Gates a game behind a paid check that is handed to another app through intents. loadGamePackage
 * must run first: it fills the shared static gamePackage, and while that stays null isCheckEnabled
 * is false and checkPaid reports success at once. When the check is enabled, checkPaid stores the
 * callback in a static field and opens OperateActivity hosting CheckFragment. The remaining static
 * helpers build intents that carry gamePackage.
 */
package cn.m4399.operate.flavor.pad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.persist.PrefsUtil;

public class PadGameCheck {
    /**
     * Request code passed to startActivityForResult in startPaidCheck, so the fragment's result
     * handler can match the reply.
     */
    static final int REQUEST_CHECK_PAID = 2;
    static final String GAME_CENTER_VERSION = "3.8.1";
    static final String MIN_GAME_CENTER_VERSION = "6.3.0.37";

    static final int CODE_FIRST = 1;
    static final int CODE_SECOND = 2;
    static final int CODE_THIRD = 3;
    static final int CODE_FOURTH = 4;
    static final int CODE_NONE = -1;

    static String gamePackage;
    static ResultCallback<Void> callback;

    public static void loadGamePackage(Activity activity) {
        // Falls back to the host app's own package name when no value is stored under the key.
        gamePackage = PrefsUtil.getString("game_package_name_key", activity
            .getPackageName());
    }

    public static void checkPaid(Activity activity, ResultCallback<Void> callback) {
        if (isCheckEnabled()) {
            // A later call overwrites this static field, so only the latest caller's callback is
            // kept.
            PadGameCheck.callback = callback;
            AbsActivity.newBuilder(activity, OperateActivity.class)
                .entry(CheckFragment.class)
                .start();
        } else {
            callback.onResult(Result.SUCCESS);
        }
    }

    static void openGameDetail(Context context) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("m4399://gameDetail?package=" + gamePackage));
        context.startActivity(intent);
    }

    static void startPaidCheck(Fragment fragment) {
        Intent intent = new Intent();
        intent.setAction("com.m4399.gamecenter.action.CHECK_GAME_PAID");
        intent.putExtra("game_package", gamePackage);
        if (!OperateCenter.getInstance().getConfig().isPortraitLocked()
            && AppUtils.getCachedVersionName().compareTo(MIN_GAME_CENTER_VERSION) >= 0) {
            intent.putExtra("orientation", 0);
        }
        fragment.startActivityForResult(intent, REQUEST_CHECK_PAID);
    }

    public static boolean isCheckEnabled() {
        return null != gamePackage
            && SdkProvider.getInstance().getServerInfo().paidCheck.enabled;
    }

    static void openRouterLogin(Context context) {
        Intent intent = new Intent("com.m4399.gamecenter.action.ROUTER");
        intent.putExtra("intent.from", "pay_sdk");
        intent.putExtra("routerUrl", "login");
        context.startActivity(intent);
    }
}
