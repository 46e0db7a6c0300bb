/*
 * Shows a server-configured popup when the account config enables it. showLoginPopup checks that
 * flag, then fetchPopup posts the device parameters with the user's state and a fixed key. The
 * response, whether it succeeded or failed, goes to PopupDialog, which uses built-in strings when
 * the request failed. The dialog's button starts a login through AccountFacade when the network is
 * available. The dialog registers itself with LoginManager when it is built and unregisters in
 * dismiss, and it closes once a valid user arrives or the config says it should always close.
 */
package cn.m4399.operate.account;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginPopup {
    private static void fetchPopup(ResultCallback<PopupModel> cb) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // The user's current state is sent so the server can choose the popup to return.
        params.put("state", SdkProvider.getInstance().getUser().state);
        params.put("key", "sdk_login_popup");

        Request.post()
                .setUrl("https://m.sdkapi.example/openapiv2/label-index.html")
                .addBodyParams(params)
                .executeTyped(PopupModel.class, cb);
    }


    public static void showLoginPopup(final Activity activity) {
        // When the popup is disabled, the method returns before any request is made.
        final boolean isEnabledSavePopup = SdkProvider.getInstance().getServerConfig().accountConfig.loginPopupEnabled;
        if (!isEnabledSavePopup) {
            return;
        }

        fetchPopup(
                new ResultCallback<PopupModel>() {
                    @Override
                    public void onResult(Result<PopupModel> result) {
                        // The dialog is shown for a failed fetch too; PopupDialog then falls back
                        // to resource strings.
                        new PopupDialog(activity, result).show();
                    }
                }
        );
    }

    private static void fetchUserModel(Activity activity) {
        // The login outcome is not handled here; the popup closes through its observer update
        // instead.
        AccountFacade.login(activity, 10, new ResultCallback<UserModel>() {
            @Override
            public void onResult(Result<UserModel> result) {
            }
        });
    }

    private static class PopupModel implements ResponseParser {
        String title;
        String content;
        String buttonName;
        String buttonFunc;

        @Override
        public boolean isSuccess(int statusCode, JSONObject jsonObject) {
            return new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result")
                    .check(jsonObject);
        }

        @Override
        public void parse(JSONObject result) {
            content = result.optString("content");
            title = result.optString("title");
            // Only the first button is read; a missing array or missing first entry leaves
            // buttonName and buttonFunc null.
            JSONArray buttons = result.optJSONArray("buttons");
            if (buttons != null) {
                JSONObject jo = buttons.optJSONObject(0);
                if (jo != null) {
                    buttonName = jo.optString("name");
                    buttonFunc = jo.optString("func");
                }
            }

        }
    }

    private static class PopupDialog extends ConfirmDialog implements Observer {
        private PopupDialog(final Activity activity, Result<PopupModel> popup) {
            // Each of the title, button label and content is chosen by popup.isSuccess(): server
            // values on success, otherwise the intercept-dialog strings.
            super(activity,
                    new BaseDialog.Params()
                            .title(popup.isSuccess()
                                    ? popup.getData().title
                                    : ResUtils.getString2(
                                    ResUtils.getStringId("m4399_ope_account_intercept_dialog_title")))
                            .positiveAction(popup.isSuccess()
                                            ? popup.getData().buttonName
                                            : ResUtils.getString2(ResUtils.getStringId("m4399_ope_account_intercept_dialog_action")),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // When offline only a toast is shown and the dialog
                                            // stays open.
                                            if (AppChecker.isNetworkAvailable()) {
                                                fetchUserModel(activity);
                                            } else {
                                                UiHelper.showToastResource(ResUtils.getStringId("m4399_network_error_no_connection"));
                                            }
                                        }
                                    }),
                    popup.isSuccess()
                            ? popup.getData().content
                            : ResUtils.getString2(ResUtils.getStringId("m4399_ope_account_intercept_dialog_content")));

            // Registered at construction, so updates are received even before show is called.
            LoginManager.getInstance().addObserver(this);
        }

        @Override
        public void dismiss() {
            // The observer is removed before the super call, and any Throwable from super.dismiss
            // is swallowed, so the dialog is always unregistered.
            LoginManager.getInstance().deleteObserver(this);
            try {
                super.dismiss();
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void update(Observable observable, Object data) {
            // Only UserModel notifications count: the dialog closes when the user is valid or when
            // alwaysClosePopup is set, and other data is ignored.
            if (data instanceof UserModel && (((UserModel) data).isValid() || SdkProvider.getInstance().getServerConfig().accountConfig.alwaysClosePopup)) {
                dismiss();
            }
        }
    }
}
