/*
 * Parses an OAuth login response into a code, a message, a user and extras that depend on the
 * code. isSuccess stores the code and message, hands the raw JSON to the exit-popup and
 * phone-binding helpers, and accepts nine codes. parse then uses the stored code to fill the user,
 * the sync UI model, the verify model or the alternative login URLs. The is* helpers classify the
 * stored code, so they return meaningful answers only after isSuccess has run.
 */
package cn.m4399.operate.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ExitPopupHelper;
import cn.m4399.operate.account.verify.VerifyModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.ResponseParser;

import java.io.Serializable;

import org.json.JSONObject;

public class OauthModel implements ResponseParser, Serializable {
    public static final int CODE_VERIFY_CANCELLED = 104;
    private static final int CODE_VERIFY_REQUIRED = 101;
    private static final int CODE_SYNC_REQUIRED = 102;
    private static final int CODE_BIND_REQUIRED = 10219;
    private static final int CODE_VERIFY_SMS = 103;

    int code;
    String message;
    public UserModel user;
    VerifyModel verifyModel;
    SyncUiModel syncUiModel;
    String webMainUrl;
    String webBackupUrl;
    String smsMainUrl;
    String smsBackupUrl;

    public boolean isSyncRequired() {
        return code == CODE_SYNC_REQUIRED || code == CODE_BIND_REQUIRED;
    }

    public boolean isVerifyRequired() {
        // Code 104, verification cancelled, also counts as needing verification, so it leads back
        // to the verify dialog.
        return code == CODE_VERIFY_REQUIRED || code == CODE_VERIFY_SMS || code == CODE_VERIFY_CANCELLED;
    }

    public boolean isSuccessful() {
        return code == 100 || code == 200;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject jsonObject) {
        // optInt gives 0 when the code is missing, and 0 is not among the accepted codes.
        code = jsonObject.optInt("code");
        message = jsonObject.optString("message");
        ExitPopupHelper.showExitPopup(jsonObject);
        LoginBindPhone.parseConnects(jsonObject);
        // Codes 607 and 608 are accepted so that parse can read the alternative login URLs they
        // carry.
        return code == 200
                || code == 100
                || code == CODE_VERIFY_REQUIRED
                || code == CODE_SYNC_REQUIRED
                || code == CODE_BIND_REQUIRED
                || code == CODE_VERIFY_SMS
                || code == CODE_VERIFY_CANCELLED
                || code == 607
                || code == 608;
    }

    @Override
    public void parse(JSONObject result) {
        // There is not only the floating button configuration from server config but also oauth
        // response.
        SdkProvider.getInstance()
                .getFloatButton()
                .updateConfig(result);

        ActionLauncher.parseRuntime(result);

        // A fresh user is always created; for codes 103, 104, 607 and 608 it stays unparsed.
        user = new UserModel();

        switch (code) {
            case 100:
            case 200:
                // For 100 and 200 the user fields are read from the root of the result; the other
                // codes read them from a nested "user" object.
                user.parse(result);
                break;
            case CODE_BIND_REQUIRED:
            case CODE_SYNC_REQUIRED:
                final JSONObject userObject = result.optJSONObject("user");
                if (userObject != null) {
                    user.parse(userObject);
                }

                syncUiModel = new SyncUiModel();

                final JSONObject uiObject = result.optJSONObject("config");
                if (uiObject != null) {
                    syncUiModel.loadFrom(uiObject);
                }
                break;
            case CODE_VERIFY_REQUIRED:
                final JSONObject userJo = result.optJSONObject("user");
                if (userJo != null) {
                    user.parse(userJo);
                }
            // Code 101 falls through here, so it gets both the user and the verify model, while
            // 103 and 104 get only the verify model.
            case CODE_VERIFY_SMS:
                // Parse verify model.
            case CODE_VERIFY_CANCELLED:
                verifyModel = new VerifyModel();
                verifyModel.parse(result, message);
                break;
            case 607:
            case 608:
                // All four URLs become empty strings when their keys are absent.
                webMainUrl = result.optString("login_url");
                webBackupUrl = result.optString("login_url_backup");
                smsMainUrl = result.optString("login_url_phone");
                smsBackupUrl = result.optString("login_url_backup_phone");
            default:
                break;
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "OauthModel{, code=" + code +
                ", user=" + user +
                ", verifyModel=" + verifyModel +
                ", syncUiModel=" + syncUiModel +
                ", webMainUrl='" + webMainUrl + "'" +
                ", webBackupUrl='" + webBackupUrl + "'" +
                ", smsMainUrl='" + smsMainUrl + "'" +
                ", smsBackupUrl='" + smsBackupUrl + "'" +
                '}';
    }

    static class SyncUiModel {
        /**
         * The title on the 'Sync Account' dialog.
         */
        String title;
        /**
         * The content on the 'SyncAccount' dialog.
         */
        String content;
        String account;
        String nickname;
        /**
         * Name of the text on the OK button.
         */
        String okButtonName;

        /**
         * Each text defaults to an empty string, and the OK label falls back to the confirm
         * resource string when btn_ok is missing or its name is empty.
         */
        void loadFrom(JSONObject jo) {
            title = jo.optString("title", "");
            content = jo.optString("content", "");
            account = jo.optString("account", "");
            nickname = jo.optString("nickname", "");

            JSONObject btnObject = jo.optJSONObject("btn_ok");
            if (btnObject != null) {
                okButtonName = btnObject.optString("name", "");
            }
            if (TextUtils.isEmpty(okButtonName)) {
                okButtonName = ResUtils.getString2(ResUtils.getStringId("m4399_action_confirm"));
            }
        }
    }
}
