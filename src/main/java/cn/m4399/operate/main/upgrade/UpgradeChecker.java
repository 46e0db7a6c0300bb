/*
 * Asks the upgrade-check endpoint about a newer build, sending the device parameters plus this
 * app's version code, either blocking (fetchUpgrade) or through a callback (checkUpgrade). The
 * blocking path also sends the local file digest and, on success, attaches the source name, digest
 * and download directory to the parsed model; setting the directory makes the model check which
 * downloaded files are already on disk. Both paths copy the response code and message into the
 * model they return. The callback path passes three specific codes to the caller, and for any
 * other code shows a retry dialog that runs the same check again.
 */
package cn.m4399.operate.main.upgrade;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;

import java.util.HashMap;

class UpgradeChecker {
    private static final String UPGRADE_CHECK_URL = "https://m.sdk-api.example/openapiv2/check-upgrade.html";

    static Result<UpgradeModel> fetchUpgrade(String appName, String appMd5, String
            downloadPath) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));
        params.put("md5File", appMd5);
        Result<UpgradeModel> resp = Request.post()
                .setUrl(UPGRADE_CHECK_URL)
                .addBodyParams(params)
                .setLogging(UpgradeManager.log)
                .executeSync(UpgradeModel.class);

        UpgradeModel model;
        // A failed request still yields a non-null model, so callers can always read the code and
        // message from the data object.
        if (!resp.isSuccess()) {
            model = new UpgradeModel();
        } else {
            model = resp.getData();
            // setDownloadDir returns void, so it has to come last in the chain; it uses the
            // package name, URLs and digests parsed from this response to decide which local files
            // to keep.
            model.setSourceDir(appName)
                    .setSourceMd5(appMd5)
                    .setDownloadDir(downloadPath);
        }

        // The new Result is built from resp, and its data is the model carrying the same code and
        // message as resp.
        return new Result<>(resp, model.setCode(resp.getCode()).setMessage(resp.getMessage()));
    }

    void checkUpgrade(final ResultCallback<UpgradeModel> callback) {
        HashMap<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("versioncode", String.valueOf(AppUtils.getVersionCode()));

        Request.post()
                .setUrl(UPGRADE_CHECK_URL)
                .addBodyParams(params)
                .executeTyped(UpgradeModel.class, new ResultCallback<UpgradeModel>() {
                    @Override
                    public void onResult(Result<UpgradeModel> result) {
                        int code = result.getCode();
                        // The three listed codes reach the callback; the response data is used
                        // only when the result is a success, otherwise an empty model is passed.
                        switch (code) {
                            case 10501:
                            case 610:
                            case 200:
                                UpgradeModel upgrade = result.isSuccess() ? result.getData() :
                                        new UpgradeModel();
                                callback.onResult(new Result<>(result, upgrade.applyResponse(result)));
                                break;
                            default:
                                // No callback call on this path; the caller hears back only once a
                                // retry returns one of the listed codes.
                                showRetryDialog(result.getMessage(), callback);
                                break;
                        }
                    }
                });
    }

    private void showRetryDialog(String message, final ResultCallback<UpgradeModel> callback) {
        final ConfirmDialog dialog = new ConfirmDialog(
                SdkProvider.getInstance().getActivity(),
                new BaseDialog.Params()
                        .setTitleRes(ResUtils.getStringId("m4399_ope_upd_check_error"))
                        .setPositiveButton(ResUtils.getStringId("m4399_action_retry"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // Re-issues the request with the same callback, so the
                                        // user can retry any number of times.
                                        checkUpgrade(callback);
                                    }
                                }),
                message);
        dialog.show();
    }
}
