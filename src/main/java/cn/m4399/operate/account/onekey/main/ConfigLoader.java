/*
 * Fetches the client configuration from the server and hands it to callers through callbacks,
 * reusing the cached instance while it is loaded. getConfig and getCurrentConfig behave the same:
 * a loaded cache answers at once with code 0, otherwise requestConfig issues a GET and stores the
 * parsed config on success. reset clears the cache and requests again with reset=true, only
 * logging the outcome. Failures are reported as error events with the get_config action before the
 * caller's callback runs.
 */
package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.ErrorReportEvent;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.Request;

/**
 * Loads and caches the client config.
 */
class ConfigLoader {
  private static final String CONFIG_PATH = "onekey/sdk/android/v2.0/passport-config.html";
  private static final String CONFIG_ACTION = "get_config";

  private ClientConfig clientConfig;
  /**
   * Built on first use from the login manager's app id and key and the package name, then reused,
   * so later changes to those values are not picked up.
   */
  private String configUrl;

  private void requestConfig(
      final ResultCallback<ClientConfig> loginResultCallback,
      final boolean reset) {
    Request.get()
        .setUrl(buildConfigUrl())
        .addQueryParam("reset", String.valueOf(reset))
        .executeTyped(ClientConfig.class, new ResultCallback<ClientConfig>() {
          @Override
          public void onResult(Result<ClientConfig> result) {
            SdkLog.debugLogFormat("****** 1.1.1 Init config callback: %s", result);
            SdkLog.logErrorFormat("====== 1.1.1 Init config callback: %s", result.isSuccess());
            if (result.isSuccess()) {
              ClientConfig config = result.getData();
              // A successful response whose config was never applied becomes failure code 180 and
              // is not cached or passed on as data.
              if (config.isLoaded()) {
                clientConfig = config;
              } else {
                Result<ClientConfig> failure = new Result<>(
                    180, false,
                    ResUtils.getStringId("m4399_login_error_config_miss"));
                handleFailure(failure);
                loginResultCallback.onResult(failure);
                return;
              }
            } else {
              handleFailure(result);
            }
            // On failure the original, already reported result reaches the caller and the cache
            // keeps its previous value.
            loginResultCallback.onResult(result);
          }
        });
  }

  private void handleFailure(Result<?> result) {
    new ErrorReportEvent().putResult(result).setAction(CONFIG_ACTION).report();
  }

  private String buildConfigUrl() {
    if (null == configUrl) {
      String appId = OneKeyLoginManager.getInstance().getAppId();
      String packageName = AppUtils.getPackageName2();
      configUrl = ApiUrls.getServerBaseUrl()
          + "/" + CONFIG_PATH
          + "?clientId=" + appId
          + "&packageName=" + packageName
          + "&customer=" + OneKeyLoginManager.getInstance().getAppKey()
          + "&sign=" + ApiUrls.sign(appId, packageName);
    }
    return configUrl;
  }

  void reset() {
    // The cache stays null until the new response arrives, so calls made meanwhile start their own
    // request.
    clientConfig = null;
    requestConfig(new ResultCallback<ClientConfig>() {
      @Override
      public void onResult(Result<ClientConfig> result) {
        SdkLog.debugLogFormat("****** 6 reset client config: %s",
            clientConfig);
      }
    }, true);
  }

  void getConfig(ResultCallback<ClientConfig> resultCallback) {
    if (null != clientConfig && clientConfig.isLoaded()) {
      SdkLog.debugLogFormat("1.1.2 ****** Use cached client config: %s", clientConfig);
      SdkLog.logError("1.1.2 ====== Use cached client config");
      resultCallback.onResult(new Result<>(0, true, "", clientConfig));
    } else {
      requestConfig(resultCallback, false);
    }
  }

  void getCurrentConfig(ResultCallback<ClientConfig> loginResultCallback) {
    if (null == clientConfig || !clientConfig.isLoaded()) {
      requestConfig(loginResultCallback, false);
    } else {
      SdkLog.debugLogFormat("****** 1.1.3 Use current client config: %s", clientConfig);
      SdkLog.logError("====== 1.1.3 Use current client config");
      loginResultCallback.onResult(new Result<>(0, true, "", clientConfig));
    }
  }
}
