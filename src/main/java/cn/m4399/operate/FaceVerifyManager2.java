/*
 * Runs a face verification in stages: local checks, fetching verification arguments, initialising
 * the face SDK, logging in, running the face scan and uploading the result. Each stage is reported
 * through the shared FaceVerifier state, whose verifying flag also stops a second start while one
 * is running. The caller's callback receives a code, a message and an order or agreement number
 * from whichever stage ends the flow. queryVerifyResult instead checks the client and agreement
 * number, then asks for the stored result of that agreement.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;

import com.tencent.cloud.huiyansdkface.facelight.api.WbCloudFaceVerifySdk;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyLoginListener;
import com.tencent.cloud.huiyansdkface.facelight.api.listeners.WbCloudFaceVerifyResultListener;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceError;
import com.tencent.cloud.huiyansdkface.facelight.api.result.WbFaceVerifyResult;

import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.log.LogHelper;
import cn.m4399.operate.support.log.SdkLogger;

public class FaceVerifyManager2 {
    public static SdkLogger LOG = LogHelper.createLogger("FaceVerify");

    /**
     * Shared by all calls: checkAll runs before a verification and checkClient before a result
     * query.
     */
    private static final FaceVerifyChecker verifyRequester = new FaceVerifyChecker();
    /**
     * Static, so its verifying flag is shared by every startVerify call in the process.
     */
    private static final FaceVerifier verifyState = new FaceVerifier();

    /**
     * Start a face verify process.
     *
     * @param activity The host activity for launch
     * @param order    A work order for this face verification.
     * @param callback The callback to receive the verification result
     */
    public static void startVerify(final Activity activity, FvWorkOrder order, final cn.m4399.operate.ResultCallback callback) {
        // Returns without calling the callback, so an ignored request gets no reply.
        if (verifyState.verifying) {
            LOG.error("Face Verify already in processing, ignore this time");
            return;
        }

        verifyState.startOrder(order);
        // Start report
        verifyState.reportCheckStart();

        final FaceVerifyManager verifier = FaceVerifyManager.getInstance();
        final FvClient client = verifier.getConfig();
        // The checks run synchronously on the caller's thread against the activity, the client
        // config and the order.
        Result<Void> result = verifyRequester.checkAll(activity, client, order);

        // stop report
        verifyState.reportCheckEnd(result);
        // Check failed
        if (!result.isSuccess()) {
            // A failed check returns its code and message together with the order number.
            callback.onResult(result.getCode(), result.getMessage(), order.orderNo);
            return;
        }

        //  Start report
        verifyState.reportFetchStart();
        verifier.verify(order, new ResultCallback<FaceVerifyArgs>() {
            @Override
            public void onResult(Result<FaceVerifyArgs> result) {
                // stop report
                verifyState.reportFetchEnd(result);

                int code = result.getCode();
                // 201 ends with the success-history message and no order number. 200 goes on only
                // with complete arguments; for example, a 200 with null data sends 431 with the
                // arguments error. Any other code is passed through with the order number.
                if (code == 201) {
                    callback.onResult(code, activity.getString(ResUtils.getStringId("fv_success_history")), null);
                } else if (code == 200) {
                    FaceVerifyArgs args = result.getData();
                    if (args == null || !args.isComplete()) {
                        callback.onResult(431,
                                activity.getString(ResUtils.getStringId("fv_error_3rd_args")), null);
                    } else {
                        initWbSdk(activity, client, args, callback);
                    }
                } else { // other errors
                    callback.onResult(code, result.getMessage(), order.orderNo);
                }
            }
        });
    }

    /**
     * Initialize the face verify SDK.
     */
    public static void initialize(Context context, FvClient client) {
        // Passes a new default FvOptions together with the client.
        FaceVerifyManager.getInstance().init(context, client, new FvOptions());
    }

    /**
     * Query the verify result.
     * @param callback The callback to receive the verification result
     */
    public static void queryVerifyResult(final String agreementNo, int times, final cn.m4399.operate.ResultCallback callback) {
        final FaceVerifyManager verifier = FaceVerifyManager.getInstance();
        // A failing client or agreement check reports its code and message with no order number.
        Result<Void> result = verifyRequester.checkClient(verifier.getConfig(), agreementNo);
        if (!result.isSuccess()) {
            callback.onResult(result.getCode(), result.getMessage(), null);
            return;
        }

        verifier.detect(agreementNo, times, new ResultCallback<OrderResult>() {
            @Override
            public void onResult(Result<OrderResult> result) {
                int code = result.getCode();
                OrderResult data = result.getData();
                // Only codes 200 and 201 read the result data and pass its order number; any other
                // code passes null.
                if (code == 200) {
                    callback.onResult(code, result.getMessage(), data.getOrderNo());
                } else if (code == 201) {
                    callback.onResult(code, result.getMessage(), data.getOrderNo());
                } else {
                    callback.onResult(code, result.getMessage(), null);
                }
            }
        });
    }

    /**
     * Return the version of this lib.
     */
    public static String getVersion() {
        return FaceVerifyManager.getInstance().getVersion();
    }

    /**
     * Starts the face SDK with a bundle built from the fetched arguments and the manager's
     * listener. Login failure uploads the error result. Login success reports the login, watches
     * the host activity and starts the scan, whose finish releases the SDK before uploading. Both
     * ends go through reportResult, so the caller is answered only after the upload returns.
     */
    private static void initWbSdk(final Activity activity, final FvClient client,
                                  final FaceVerifyArgs args, final cn.m4399.operate.ResultCallback callback) {
        LOG.verbose("1.0 FaceVerify: init WbCloudFaceVerifySdk: {0}", args);

        verifyState.reportInit();

        final WbCloudFaceVerifySdk wbSdk = WbCloudFaceVerifySdk.getInstance();
        wbSdk.initSdk(activity, args.buildBundle(FaceVerifyManager.getInstance().getListener()),
                new WbCloudFaceVerifyLoginListener() {

                    @Override
                    public void onLoginFailed(WbFaceError error) {
                        LOG.verbose("2.1 FaceVerify: onLoginFailed: {0}", error);
                        FaceVerifyResult result = FaceVerifyResult.fromError(error);

                        reportResult(result);
                        verifyState.reportLogin(args, result);
                    }

                    @Override
                    public void onLoginSuccess() {
                        verifyState.reportLogin(args, FaceVerifyResult.SUCCESS_RESULT);

                        LOG.verbose("2.0 FaceVerify: start wbFaceVerifySdk");

                        verifyState.watchFaceActivity(activity);
                        wbSdk.startWbFaceVerifySdk(activity, new WbCloudFaceVerifyResultListener() {
                            @Override
                            public void onFinish(WbFaceVerifyResult result) {
                                // The SDK is released as soon as the scan finishes, before the
                                // result is converted and uploaded.
                                wbSdk.release();

                                FaceVerifyResult vResult = FaceVerifyResult.fromVerifyResult(result);
                                reportResult(vResult);
                                verifyState.reportFaceEnd(args, vResult);
                            }
                        });
                    }

                    /**
                     * Success or failed when third party face verify finished.
                     * @param result The result for verification.
                     */
                    private void reportResult(final FaceVerifyResult result) {
                        LOG.verbose("3.0 FaceVerify result: {0}", result);
                        FaceResultReporter.uploadResult(result, client, args,
                                new ResultCallback<CreatedCodeChecker>() {
                                    @Override
                                    public void onResult(Result<CreatedCodeChecker> ret) {
                                        // If the server reports the upload as created, the result
                                        // is marked successful before the callback. The callback
                                        // always receives the agreement number.
                                        if (CreatedCodeChecker.isCreated(ret.getCode())) {
                                            result.markSuccess();
                                        }
                                        // Update result
                                        callback.onResult(result.code, result.getErrorMessage(), args.agreementNo);
                                    }
                                });
                    }
                });
    }
}
