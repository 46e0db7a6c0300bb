/*
 * Every report method sends a FaceDetectReport for one phase, tagged with the current order, so
 * startOrder must run first for reports to carry an order. The verifying flag is recomputed from
 * each phase's outcome: check end and login keep it only on success, fetch end only for code 200
 * with complete args, and face end clears it. watchFaceActivity hooks the application's lifecycle
 * callbacks to report when the third-party face screen opens and starts.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.m4399.operate.support.Result;

/**
 * State of the face verification in progress (one at a time) and the monitor reports of its phases.
 * verifying is set by startOrder and cleared on every path that ends the verification.
 */
class FaceVerifier implements ActionKeys {
    boolean verifying;
    /**
     * The order each report is tagged with; replaced by every startOrder.
     */
    private FvWorkOrder order;

    void startOrder(FvWorkOrder order) {
        this.order = order;
        verifying = true;
        FaceDetectReport.create(FV_NEW_ORDER, order).report();
    }

    void reportCheckStart() {
        FaceDetectReport.create(FV_CHECK_START, order).report();
    }

    void reportCheckEnd(Result<Void> result) {
        // A failed check ends the verification; a successful one keeps it going.
        verifying = result.isSuccess();
        FaceDetectReport.create(FV_CHECK_END, order).putResult(result).report();
    }

    void reportFetchStart() {
        FaceDetectReport.create(FV_FETCH_START, order).report();
    }

    void reportFetchEnd(Result<FaceVerifyArgs> result) {
        FaceVerifyArgs args = result.getData();
        // Example: code 200 with args whose isComplete is false still ends the verification.
        verifying = result.getCode() == 200 && args != null && args.isComplete();
        FaceDetectReport report = FaceDetectReport.create(FV_FETCH_END, order).putResult(result);
        // The args' params are attached only when data came back, so a failed fetch reports just
        // the result.
        if (args != null) {
            report.putParams(args.toParams());
        }
        report.report();
    }

    void reportInit() {
        FaceDetectReport.create(TX_INIT, order).report();
    }

    void reportLogin(FaceVerifyArgs args, FaceVerifyResult result) {
        verifying = result.isSuccess();
        // The verify result is wrapped as a Result with its code and its toString text as the
        // message, so the report carries every error field.
        FaceDetectReport.create(TX_LOGIN, order).putResult(new Result<>(result.code, result.isSuccess(), result.toString()))
                .putParams(args.toParams()).report();
    }

    /**
     * Reports the face activity's camera opening and start; the watch ends with the host activity's resume.
     */
    void watchFaceActivity(final Activity host) {
        // Registered on the application so it sees every activity; any activity other than host
        // counts as the face screen.
        host.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {
                if (a != host) FaceDetectReport.create(TX_OPEN_CAMERA, order).report();
            }

            public void onActivityStarted(Activity a) {
                if (a != host) FaceDetectReport.create(TX_FV_START, order).report();
            }

            public void onActivityResumed(Activity a) {
                // Resuming host means the face screen has returned, so the callback removes
                // itself; until then each other activity created or started reports again.
                if (a == host) a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    void reportFaceEnd(FaceVerifyArgs args, FaceVerifyResult result) {
        // Ends the verification whatever the result says.
        verifying = false;
        FaceDetectReport.create(TX_FV_END, order).putResult(new Result<>(result.code, result.isSuccess(), result.toString()))
                .putParams(args.toParams()).report();
    }
}
