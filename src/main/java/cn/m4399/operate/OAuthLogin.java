/*
 * Posts the device parameters, plus the current user's state and the stored login type, to the
 * OAuth endpoint, and delivers the parsed OauthModel to the callback.
 */
package cn.m4399.operate;

import java.util.Map;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

public class OAuthLogin {
    private static final String OAUTH_URL = "https://m.gameapi.example/openapiv2/oauth.html";

    public static void login(final ResultCallback<OauthModel> callback) {
        Map params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);
        // The login type falls back to "4399" when nothing has been stored under key_login_type.
        params.put("source", EncryptedPrefs.readString("key_login_type", "4399"));
        //noinspection unchecked
        Request.post()
                .setUrl(OAUTH_URL)
                .addBodyParams(params)
                .executeTyped(OauthModel.class, callback);
    }
}
