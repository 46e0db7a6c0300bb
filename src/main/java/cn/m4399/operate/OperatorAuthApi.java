/*
 * Declares what an operator login backend provides: fetching an access code, pre-login, the login
 * flow with UI and event callbacks, and access to config, token and operator name. It also defines
 * string keys for operator types and operator names.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.onekey.main.ClientConfig;

public interface OperatorAuthApi {
    String CT_MOBILE_TYPE = "CtMobile";
    String CT_UNICOM_TYPE = "CtUnicom";
    String CT_TELECOM_TYPE = "CtTelecom";
    String CU_MOBILE_TYPE = "CuMobile";
    String CU_UNICOM_TYPE = "CuUnicom";
    String CU_TELECOM_TYPE = "CuTelecom";
    String CM_MOBILE_TYPE = "CmMobile";
    String CM_TELECOM_TYPE = "CmTelecom";
    String CM_UNICOM_TYPE = "CmUnicom";

    String MOBILE = "mobile";
    String UNICOM = "unicom";
    String TELECOM = "telecom";
    String CMCC = "cmcc";
    String WO = "wo";
    /**
     * Has the same value as UNICOM, so both constants match the same string.
     */
    String UNICOM_OPERATOR = "unicom";
    String TIANYI = "tianyi";

    void fetchAccessCode(ClientConfig clientConfig, KeyLongCallback callback);

    boolean isPreLoginSupported();

    void requestPreLogin(KeyLongCallback callback);

    void login(Activity activity, ClientConfig clientConfig, AuthUiConfig uiConfig, EventCallback eventCallback,
                      ListResultCallback callback);

    PreLoginStatus2 getConfig();

    void setToken(String token);

    String getOperatorName();
}
