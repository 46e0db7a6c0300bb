/*
 * Picks and keeps the operator login impl for the detected mobile carrier. selectImpl detects the
 * carrier, derives a service type and app key, and then acts on the stored impl. If the operator
 * name matches, it reuses the stored impl. Otherwise it stores a new one and waits for its
 * access-code fetch before calling back. Init, pre-login and login share that stored impl through
 * getImpl, and an unsupported carrier clears it. Failures are passed to the callback and, in most
 * cases, also sent as error events tagged with the select tag.
 */
package cn.m4399.operate.account.onekey.main;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import cn.m4399.operate.KeyLongCallback;
import cn.m4399.operate.OperatorAuthApi;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.ErrorReportEvent;

class LoginImplSelector {
    private static final String SELECT_TAG = "select_p3rd";
    private OperatorAuthApi impl;

    private void reportResult(Result<?> result) {
        new ErrorReportEvent()
                .putResult(result)
                .setType(SELECT_TAG)
                .send();
    }

    /**
     * Checks only the mobile data network, not Wi-Fi, so the unsupported-carrier report below
     * depends on mobile data being connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) SdkCore.getAppContext()
                .getSystemService("connectivity");
        NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        return info != null && info.isConnected();
    }

    /**
     * NOTE: Called at init, login or preLogin.
     *
     * <p>
     *     1. detect the carrier and create its login impl.
     *     2. current selected operator authed has not changed?
     *         - not changed, use it
     *         - changed, re-init it
     *     3. notify result to listener.
     * </p>
     */
    void selectImpl(final ClientConfig clientConfig, final LoginCallback callback) {
        final Carrier carrier = Carrier.detectCarrier();

        SdkLog.debugLogFormat("****** x.0 Init LoginImpl, %s ----> %s",
                impl == null ? Carrier.Other : impl.getOperatorName(), carrier.name());

        if (carrier == Carrier.Other) {
            // Clearing the impl means the next selection for a supported carrier cannot reuse an
            // old one and goes through a fresh access-code fetch.
            impl = null; // invalid current impl
            String text = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
            callback.onResult(-10008L, text, null);

            // The callback has already been told. The report is skipped when there is no mobile
            // data or the SIM operator is empty, so a device without a SIM produces no error event
            // here.
            if (isNetworkAvailable() && !TextUtils.isEmpty(Carrier.getSimOperator())) {
                reportResult(new Result<>(-10008, false, text));
            }
        } else {
            // Prepare appId and appKey
            boolean newPhoneNo = OneKeyLoginManager.getInstance().getLoginError().isNewPhoneNo();
            String lowerCase = carrier.name().toLowerCase();
            String serviceType = clientConfig.resolveMinorType(newPhoneNo, lowerCase);

            SdkLog.debugLogFormat(
                    "****** use service serviceType: newPhoneNo-%s, mnName-%s, serviceType-%s",
                    newPhoneNo, carrier.name(), serviceType);

            String appKey = Carrier.APP_KEYS_BY_MAJOR.getOrDefault(lowerCase, "unknown");
            OperatorAuthApi impl = carrier.createAuth(serviceType, appKey);

            // create failed
            if (impl == null) {
                String text = ResUtils.getString(ResUtils.getStringId("m4399_login_error_over_limit"));
                callback.onResult(-10008L, text, null);
                reportResult(new Result<>(-10008, false, text));
                return;
            }

            // Operators are compared by name. On a match, the earlier impl and its fetched access
            // code are kept, and the impl just created is dropped.
            if (this.impl != null && this.impl.getOperatorName().equals(impl.getOperatorName())) {
                // same operator, reuse current impl
                SdkLog.debugLog("****** x.1 Use current LoginImpl ");
                callback.onResult(0L, "OK", this.impl);
            } else {
                this.impl = impl;
                // The impl is stored before the fetch completes. The callback reads the field
                // rather than the local, and passes null for any non-zero code.
                this.impl.fetchAccessCode(clientConfig, new KeyLongCallback() {
                    @Override
                    public void onResult(long code, String text) {
                        SdkLog.debugLogFormat("****** x.1 Init LoginImpl: %s, %s", code, text);
                        SdkLog.logErrorFormat("====== x.1 Init LoginImpl: %s, %s", code, text);
                        if (code == 0L) {
                            callback.onResult(code, text, LoginImplSelector.this.impl);
                        } else {
                            callback.onResult(code, text, null);
                        }
                    }
                });
            }
        }
    }

    OperatorAuthApi getImpl() {
        return impl;
    }

    interface LoginCallback {

        void onResult(long code, String text, OperatorAuthApi impl);
    }
}
