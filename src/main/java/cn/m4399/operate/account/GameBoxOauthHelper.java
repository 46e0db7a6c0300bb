/*
 * Logs in through an external app: launchGameBox starts it for a result, and onActivityResult
 * takes its reply, reads the uid, refresh token and extras, and stores the login type. The token
 * is then exchanged for login info through SdkProvider.refreshAccount; when the server requires
 * verification, a verification dialog collects a captcha and the exchange is repeated against the
 * refresh endpoint. Every path ends by handing a Result to LoginManager.handleLoginResponse and
 * finishing the relay activity, except a result code other than OK or CANCELED, which is only
 * reported. Because every step is asynchronous, the activity passed in is carried through each
 * callback.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import cn.m4399.operate.ErrorReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RequestKeyBuilder;
import cn.m4399.operate.account.verify.VerifyDialogLauncher;
import cn.m4399.operate.account.verify.VerifyResult;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

class GameBoxOauthHelper {
    /**
     * Request code for the external app (0x208, i.e. 520); replies with any other code are
     * ignored.
     */
    private static final int REQUEST_OAUTH = 0x208;
    static final String OAUTH_ACTION = "LoginRelayFragment.KEY_ACTION_OAUTH";

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        // Only the extra keys are logged, the values hold tokens
        AccountFacade.LOG.verbose("After GameBox Oauth: requestCode: {0}, resultCode: {1}, " +
                "Intent: {2}", requestCode, resultCode, intent == null ? "empty intent"
                : String.valueOf(intent.getExtras() == null ? null : intent.getExtras().keySet()));
        if (requestCode != REQUEST_OAUTH)
            return;

        // RESULT_OK with a null intent is not handled here and falls through to the error report
        // below.
        if (resultCode == Activity.RESULT_OK && null != intent) {
            // The reply's "udid" becomes the SDK's device id before the login info is fetched.
            SdkProvider.getInstance().setDeviceId(intent.getStringExtra("udid"));
            handleOauthResult(activity, intent);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled external login ends the login as failed with code 18 and the
            // user-cancelled message.
            finishWithResult(activity, new Result<OauthModel>(
                    18, false,
                    ResUtils.getStringId("m4399_ope_account_login_user_cancelled")));
        } else {
            // This branch only sends a report with stage "parse"; it does not finish the activity
            // or deliver a login result.
            ErrorReporter reporter = new ErrorReporter();
            reporter
                    .withAction("login.auth.refresh_token")
                    .withIntent(intent)
                    .withStatusCode(resultCode)
                    .put("game_box_version", AppUtils.getCachedVersionName())
                    .put("stage", "parse")
                    .send();
        }
    }

    void launchGameBox(Fragment fragment, String action) {
        Intent intent = new Intent(action);
        // Setting the package makes the intent explicit, so only that app can receive the action.
        intent.setPackage("com.m4399.gamecenter");

        SdkProvider provider = SdkProvider.getInstance();
        intent.putExtra("client_id", provider.getServerInfo().oauth.clientId);
        intent.putExtra("game_id", provider.getServerInfo().game.gameId);
        intent.putExtra("device_id", provider.getDeviceId());
        intent.putExtra("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        // The "channel" extra is filled from provider.getUdid(), not from a channel value.
        intent.putExtra("channel", provider.getUdid());
        intent.putExtra("uid", provider.getUser().uid);
        intent.putExtra("intent_external_trace",
                new RequestKeyBuilder().appendSegment(
                        ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_from_login")))
                        .build());

        Activity activity = fragment.getActivity();
        AccountFacade.LOG.verbose("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());
        if (AppChecker.isActivityAlive(activity)) {
            try {
                // Started from the fragment, so the reply arrives in the fragment's
                // onActivityResult with REQUEST_OAUTH.
                fragment.startActivityForResult(intent, REQUEST_OAUTH);

                SdkCore.Options options = SdkCore.getOptions();
                // The configured SDK transition animations replace the default ones for this
                // launch.
                activity.overridePendingTransition(options.enterAnim, options.exitAnim);
            } catch (Exception e) {
                UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_game_box_start_error"));
                e.printStackTrace();
                AccountFacade.LOG.errorThrown("Start game box error", e);
                new ErrorReporter().withAction("operate.gamebox.launch_app")
                        .withIntent(intent)
                        .withThrowable(e)
                        .withEntry(activity.getClass().getSimpleName())
                        .send();
            }
        } else {
            AccountFacade.LOG.verbose("Use GameBox Intent, startGameBoxOauth activity invalid");
        }
    }

    private void handleOauthResult(final Activity activity, Intent intent) {
        // uid and cloudExt default to "" when the reply lacks those extras; refreshToken and
        // accountType may stay null.
        String uid = "", refreshToken, cloudExt = "", accountType;

        if (intent.hasExtra("uid")) {
            // The uid may arrive as a String or a long extra: a missing String gives null and the
            // long is read instead, and a cast failure also falls back to the long; a missing long
            // yields "0".
            try {
                uid = intent.getStringExtra("uid");
                if (uid == null) {
                    uid = String.valueOf(intent.getLongExtra("uid", 0));
                }
            } catch (Exception e) {
                long tmpUid = intent.getLongExtra("uid", 0);
                uid = String.valueOf(tmpUid);
            }
        }
        if (intent.hasExtra("cloud_ext")) {
            cloudExt = intent.getStringExtra("cloud_ext");
        }

        accountType = intent.getStringExtra("account_type");
        // The account type is stored even when null, so it reflects the latest reply.
        EncryptedPrefs.writeString("key_login_type", accountType);

        EncryptedPrefs.writeString("key_cloud_ext", cloudExt);

        refreshToken = intent.getStringExtra("refresh_token");
        fetchLoginInfo(activity, refreshToken, uid, accountType, cloudExt);
    }

    /**
     * The login result is delivered before the relay activity finishes; the pop animations are
     * then set in the shared SdkCore options for later transitions.
     */
    private void finishWithResult(Activity activity, Result<OauthModel> result) {
        LoginManager.getInstance().handleLoginResponse(result);
        activity.finish();

        SdkCore.getOptions().setPopEnterAnim(
                ResUtils.getAnimId("m4399_ope_support_slide_in_left"))
                .setPopExitAnim(ResUtils.getAnimId("m4399_ope_support_slide_out_right"));
    }

    private void verifyAndLogin(Activity activity, Result<OauthModel> result, String refreshToken,
                                String uid, String accountType) {
        OauthModel data = result.getData();

        // When verification is needed the login is not finished yet; a verified captcha leads to
        // another refresh, whose result comes back here and may require verification again.
        if (data.isVerifyRequired()) {
            new VerifyDialogLauncher().showVerify(activity, data.verifyModel, uid,
                    new ResultCallback<VerifyResult>() {
                        @Override
                        public void onResult(Result<VerifyResult> result) {
                            if (result.isSuccess()) {
                                refreshLoginInfo(activity, refreshToken, uid, accountType, result.getData());
                            } else {
                                // A failed or cancelled verification is wrapped as an OauthModel
                                // result and ends the login with its code and message.
                                finishWithResult(activity, new Result<OauthModel>(result));
                            }
                        }
                    });
        } else {
            // Only a login that needs no further verification records the account type under this
            // second key.
            EncryptedPrefs.writeString("key_abnormal_check_login_type",
                    accountType);
            // Login successfully
            finishWithResult(activity, result);
        }
    }

    private void refreshLoginInfo(final Activity activity, final String refreshToken, final String uid, final
    String accountType, VerifyResult verifyResult) {
        // Starts from the persistent values SdkProvider holds for this uid and adds the captcha
        // and refresh token.
        JsonMap<String, String> params = SdkProvider.getInstance().getPersistentValue(uid)
                .putItem("captcha", verifyResult.getCaptcha())
                .putItem("refresh_token", refreshToken);
        Request post = Request.post()
                .setUrl("https://api.example/openapiv2/oauth-getinfobyrefresh.html")
                .addBodyParams(params);
        ResultCallback<OauthModel> cb = new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (result.isSuccess()) {
                    verifyAndLogin(activity, result, refreshToken, uid, accountType);
                } else {
                    reportRefreshError(activity, result);
                }
            }
        };

        // The response is parsed into OauthModel; success goes back through verifyAndLogin,
        // failure to reportRefreshError.
        post.executeTyped(OauthModel.class, cb);
    }

    private void fetchLoginInfo(final Activity activity, final String refreshToken, final String uid, final
    String accountType, String cloudExt) {
        // First exchange of the refresh token; the outcome is handled exactly as in
        // refreshLoginInfo.
        SdkProvider.getInstance().refreshAccount(refreshToken, uid, cloudExt, new ResultCallback<OauthModel>() {
            @Override
            public void onResult(Result<OauthModel> result) {
                if (result.isSuccess()) {
                    verifyAndLogin(activity, result, refreshToken, uid, accountType);
                } else {
                    reportRefreshError(activity, result);
                }
            }
        });
    }

    /**
     * Reports with stage "refresh", in contrast to "parse" for a bad activity result, then passes
     * the failed result on as the login outcome.
     */
    private void reportRefreshError(Activity activity, Result<OauthModel> result) {
        ErrorReporter reporter = new ErrorReporter();
        reporter
                .withAction("login.auth.refresh_token")
                .withActivity(activity)
                .withStatusCode(result.getCode())
                .withErrorResponse(result.getMessage())
                .put("game_box_version", AppUtils.getCachedVersionName())
                .put("stage", "refresh")
                .send();

        // Failing to refresh info means a failing for login
        LoginManager.getInstance().handleLoginResponse(result);
        activity.finish();
    }
}
