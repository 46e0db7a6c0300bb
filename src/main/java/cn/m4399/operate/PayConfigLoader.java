/*
 * Loads the payment configuration in two chained POST requests and hands the merged result to one
 * callback. The first request sends the device parameters with func=pay and parses a PayConfig.
 * Only if it succeeds does the second request send that config's gameUnion and the SDK version;
 * its parsed reply is then applied onto the same PayConfig. A failure at either step goes straight
 * to the callback, and after a first failure the second request is never sent.
 */
package cn.m4399.operate;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;

import java.util.Map;

/**
 * 负责加载支付配置
 */
public class PayConfigLoader {

    private static final String PAY_CONFIG_URL = "https://m.4399api.com/openapiv2/conf.html";
    private static final String PAY_CONFIG_AC_URL = PayApiConfig.payUrl + "?ac=payconfig";

    /**
     * Set only after both requests succeed. When either one fails it keeps its previous value,
     * which is null at first.
     */
    public PayConfig payConfig;

    public void loadPayConfig(ResultCallback<PayConfig> callback) {
        fetchPayConfig(callback);
    }

    void fetchPayConfig(final ResultCallback<PayConfig> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        // Adds func=pay to the map returned by getDeviceParams before the map is sent.
        params.put("func", "pay");

        Request.post().setUrl(PAY_CONFIG_URL)
                .setLogging(PayManager.LOG)
                .addBodyParams(params)
                .executeTyped(PayConfig.class, new ResultCallback<PayConfig>() {
                    @Override
                    public void onResult(Result<PayConfig> result) {
                        if (result.isSuccess()) {
                            fetchUnionPayConfig(result.getData(), callback);
                        } else {
                            callback.onResult(result);
                        }
                    }
                });
    }

    private void fetchUnionPayConfig(final PayConfig config, final ResultCallback<PayConfig> callback) {
        Request.post().setUrl(PAY_CONFIG_AC_URL)
                .setLogging(PayManager.LOG)
                .addBodyParam("game_union", config.gameUnion)
                .addBodyParam("sdk_version", SdkProvider.getVersion())
                .executeTyped(PayConfigParser.class,
                        new ResultCallback<PayConfigParser>() {
                            @Override
                            public void onResult(Result<PayConfigParser> result) {
                                if (result.isSuccess()) {
                                    // applyResponse runs before the config is stored and
                                    // delivered, so both payConfig and the callback see the merged
                                    // values.
                                    config.applyResponse(result.getData());
                                    payConfig = config;
                                    callback.onResult(new Result<>(Result.SUCCESS, config));
                                } else {
                                    // Wraps the parser failure as a PayConfig result so that it
                                    // fits the caller's callback type.
                                    callback.onResult(new Result<PayConfig>(result));
                                }
                            }
                        });
    }
}
