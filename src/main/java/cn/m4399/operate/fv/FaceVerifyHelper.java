/*
 * Runs a face-verification request and maps its outcome to a FaceVerifyInfo. requestFaceVerify
 * posts the device parameters plus the user's state, the given key and the type. The key must be a
 * FaceVerifyStatus2 constant name; it seeds the info's status code and text before any server JSON
 * overrides them. On success the callback gets the parsed info; on failure a warning dialog
 * appears and the callback is not called. FaceVerifyScene holds scene names with matching string
 * values.
 */
package cn.m4399.operate.fv;

import android.content.DialogInterface;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import java.util.Map;

public class FaceVerifyHelper {

    private static final String FACE_DETECT_URL = "https://m.operate-api.example/openapiv2/faceDetect-index.html";

    public static void requestFaceVerify(final DialogInterface dialog, final String key, final String type,
                                         final ResultCallback<FaceVerifyInfo> callback) {
        Map<String, String> data = SdkProvider.getInstance().getDeviceParams();
        data.put("state", SdkProvider.getInstance().getUser().state);
        data.put("key", key);
        data.put("type", type);
        Request.post().setUrl(FACE_DETECT_URL)
                .addBodyParams(data).executeTyped(JsonResponse.class, new ResultCallback<JsonResponse>() {
            @Override
            public void onResult(Result<JsonResponse> result) {
                // valueOf throws IllegalArgumentException for a key that is not exactly maintain,
                // success, fail or limit, so the callback never runs in that case. For example,
                // key "fail" gives status 2 and the fail text.
                FaceVerifyInfo info = new FaceVerifyInfo(FaceVerifyStatus2.valueOf(key).getStatusCode(),
                        FaceVerifyStatus2.valueOf(key).getStatusText());
                if (result.isSuccess()) {
                    // Server JSON fields overwrite the seeded title and may change the status
                    // through the icon key.
                    info.parse(result.getData().getJson());
                    callback.onResult(new Result<>(Result.SUCCESS, info));
                } else {
                    // On failure the caller's callback is not invoked, and this dialog's single
                    // button kills the app through killApp.
                    new ConfirmDialog(SdkProvider.getInstance().getActivity(),
                            new BaseDialog.Params()
                                    .title(ResUtils.stringId("m4399_ope_warning"))
                                    .confirmButton(ResUtils.stringId("m4399_ope_quit_game"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppUtils.killApp(SdkProvider.getInstance().getActivity());
                                                }
                                            }), ResUtils.stringId("m4399_ope_anti_error")).show();
                }

                // The passed dialog is dismissed after either outcome, once the result has been
                // handled.
                if (null != dialog) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Each constant supplies a numeric code, 0 to 3 in declaration order, and a localized text
     * from resources. FaceVerifyInfo and the status dialog compare these codes, not the constants.
     */
    public enum FaceVerifyStatus2 {
        maintain("maintain") {
            @Override
            public String getStatusText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_maintain"));
            }

            @Override
            public int getStatusCode() {
                return 0;
            }
        }, success("success") {
            @Override
            public String getStatusText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_success"));
            }

            @Override
            public int getStatusCode() {
                return 1;
            }
        }, fail("fail") {
            @Override
            public String getStatusText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_fail"));
            }

            @Override
            public int getStatusCode() {
                return 2;
            }
        }, limit("limit") {
            @Override
            public String getStatusText() {
                return ResUtils.getString(ResUtils.stringId("m4399_ope_fv_status_limit"));
            }

            @Override
            public int getStatusCode() {
                return 3;
            }
        };

        /**
         * Holds the constant's string, which for every constant here equals its name.
         */
        final String value;

        FaceVerifyStatus2(String value) {
            this.value = value;
        }

        abstract public String getStatusText();

        abstract public int getStatusCode();
    }

    public enum FaceVerifyScene {
        login("login"), play("play"), pay("pay"), setting("setting");

        public final String value;

        FaceVerifyScene(String value) {
            this.value = value;
        }
    }
}
