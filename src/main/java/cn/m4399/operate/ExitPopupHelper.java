/*
 * Shows a one-button confirm dialog when a server response asks for an exit popup. Only code 10225
 * with a "result" of type 3 qualifies. The first entry of config's buttons gives the label and its
 * func, and the dialog text comes from config's content.
 */
package cn.m4399.operate;

import android.content.DialogInterface;

import org.json.JSONObject;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

public class ExitPopupHelper {
    private static final int ERROR_CODE_EXIT = 10225;

    public static void showExitPopup(final JSONObject result) {
        // To check and parsed popup data
        if (result.optInt("code") != ERROR_CODE_EXIT) return;
        // A missing "result" stops here, and a missing type reads as 0, which also stops.
        final JSONObject dataField = result.optJSONObject("result");
        if (dataField == null) return;
        final int type = dataField.optInt("type");
        if (type != 3) return;
        // From here on, config, its buttons array and the first button are used without null
        // checks, so a type-3 response must include all three.
        final JSONObject exitData = dataField.optJSONObject("config");
        final JSONObject button = exitData.optJSONArray("buttons").optJSONObject(0);

        // To show popup
        new ConfirmDialog(SdkProvider.getInstance().getActivity(), new BaseDialog.Params().setPositiveButtonText(
                button.optString("name"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only func exit_popup dismisses the dialog and, for a valid user, logs out; other
                // func values do nothing here.
                if (button.optString("func").equals("exit_popup")) {
                    dialog.dismiss();
                    if (SdkProvider.getInstance().isUserValid()) {
                        OperateCenter.getInstance().logout();
                    }
                }
            }
        }), exitData.optString("content")).show();
    }
}
