package cn.m4399.operate;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.StringUtils;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

/**
 * Wechat mini-program payment.
 */
class MiniProgramRecharge extends WechatPay {
    void launchMiniProgram(Activity activity, MpArgs args, ResultCallback<PayStatus> callback) {
        PayManager.LOG.log("****** {0}", args);

        // The API instance is created on each launch with the appId taken from the order data.
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(activity, args.appId);

        WXLaunchMiniProgram.Req launchReq = new WXLaunchMiniProgram.Req();
        launchReq.userName = args.ghId;
        launchReq.path = args.path;
        // env is 0, 1 or 2, mapped in MpArgs from release, develop and trial.
        launchReq.miniprogramType = args.env;
        iwxapi.sendReq(launchReq);
        // The callback hears "processing" as soon as the request is sent; the final payment
        // outcome is not reported here.
        notifyProcessing(callback);
    }

    @Override
    protected Map<String, String> extraParams() {
        return new JsonMap<String, String>()
                .putItem("ac", "chinaums");
    }

    @Override
    protected void doPay(FragmentActivity activity, JSONObject data, final ResultCallback<PayStatus> callback) {
        // One result serves both bad-data branches: code 3, not successful, with the ..._e_data
        // message resource.
        Result<PayStatus> invalidData = new Result<>(3, false,
                ResUtils.getStringId("m4399_ope_pay_status_failed_details_e_data"));
        MpArgs args = new MpArgs(data);
        // useOpenSdk fixes the route. With it set, a missing appId, ghId or path fails rather than
        // falling back to a scheme, since MpArgs never fills scheme in that case.
        if (args.useOpenSdk) {
            if (args.isOpenSdkReady()) {
                PayManager.LOG.log("[recharge] recharge use OpenSDK....");
                launchMiniProgram(activity, args, callback);
                return;
            }
            callback.onResult(invalidData);
            return;
        } else if (args.isSchemeLink()) {
            PayManager.LOG.log("[recharge] recharge use scheme ....");
            launchWechat(activity, args.scheme, callback);
            return;
        }
        callback.onResult(invalidData);
    }

    private static class MpArgs {
        String scheme;
        String path;
        String appId;
        String ghId;
        final boolean useOpenSdk;
        int env;

        MpArgs(JSONObject data) {
            // Only the value 1 selects the OpenSDK; a missing key or any other number selects the
            // scheme route.
            useOpenSdk = data.optInt("is_client_jump") == 1;

            // Option 1: use OpenSDK
            if (useOpenSdk) {
                appId = data.optString("client_appid");
                ghId = data.optString("gn_appid");
                path = data.optString("url");
                // An unknown or missing env_version (default "0") falls through to the last branch
                // and maps to 0, the same as release.
                String env = data.optString("env_version", "0");
                if (env.equals("release")) {
                    this.env = 0;
                } else if (env.equals("develop")) {
                    this.env = 1;
                } else if (env.equals("trial")) {
                    this.env = 2;
                } else {
                    this.env = 0;
                }
            }
            // Option 2: use scheme
            else {
                // A missing url leaves "", so isSchemeLink is false and doPay fails.
                scheme = data.optString("url", "");
            }
        }

        boolean isOpenSdkReady() {
            // All three must be non-empty; optString gives "" for missing keys.
            return StringUtils.areAllNotEmpty(appId, ghId, path);
        }

        boolean isSchemeLink() {
            return scheme != null && scheme.startsWith("weixin://");
        }

        @NonNull
        @Override
        public String toString() {
            return "MpArgs{" +
                    "useOpenSDK=" + useOpenSdk +
                    ", scheme='" + scheme + '\'' +
                    ", path='" + path + '\'' +
                    ", appId='" + appId + '\'' +
                    ", ghId='" + ghId + '\'' +
                    ", env=" + env +
                    '}';
        }
    }
}
