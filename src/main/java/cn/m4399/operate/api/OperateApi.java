/*
 * Static facade that forwards each call's arguments unchanged to the OpeDataManager singleton, or
 * to CurrentUser for the user query. The class keeps no state besides four integer level
 * constants.
 */
package cn.m4399.operate.api;

import android.app.Activity;

import cn.m4399.operate.CurrentUser;
import cn.m4399.operate.OpeDataManager;

public class OperateApi {
    /**
     * Four levels numbered 0 to 3 in increasing order.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOW = 1;
    public static final int TYPE_MID = 2;
    public static final int TYPE_HIGH = 3;

    public static void reportCrash(String extras, DataCallback<Void> callback) {
        // Forwards extras to bindAccount.
        OpeDataManager.getInstance().bindAccount(extras, callback);
    }

    // The user's info
    public static ApiItem getCurrentUser() {
        return CurrentUser.currentUserInfo();
    }

    public static void openGuardian(Activity activity, String urSpec, DataCallback<Void> callback) {
        OpeDataManager.getInstance().requestWithActivity(activity, urSpec, callback);
    }

    public static void queryRecords(int page, int size, DataCallback<ApiModels> callback) {
        OpeDataManager.getInstance().queryRecords(page, size, callback);
    }

    public static void queryRecord(String record, DataCallback<ApiModels> callback) {
        // Forwards the record string to queryAchievements.
        OpeDataManager.getInstance().queryAchievements(record, callback);
    }

    public static void deleteRecord(String extras, DataCallback<Void> callback) {
        // Forwards extras to unbindAccount.
        OpeDataManager.getInstance().unbindAccount(extras, callback);
    }
}
