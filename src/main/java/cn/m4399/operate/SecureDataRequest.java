/*
 * Fetches a list of rank entries by posting an encrypted body to an address the caller gives, with
 * results cached through RemoteCache. The body is the caller's rawData JSON plus the game key,
 * signature hash, version, user id and state, encrypted by GameService, so GameService must be
 * ready first.
 */
package cn.m4399.operate;

import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;

import cn.m4399.operate.api.RankEntry;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.data.RemoteCache;
import cn.m4399.operate.support.data.ResultCallback;
import cn.m4399.operate.support.network.Request;

public class SecureDataRequest extends RemoteCache<List<RankEntry>> {
    AchievementListParser response;

    public SecureDataRequest() {
        // Hands 30 * 1000 = 30000 to RemoteCache.
        super(30 * 1000);
    }

    /**
     * Adds five fields to the rawData object and returns the whole object as a JSON string; a
     * JSONException from put is passed up to fetchRemote.
     */
    private String buildPostBody(JsonMap<String, Object> params) throws JSONException {
        return params
                .getJsonObject("rawData")
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName2())
                .put("uid", SdkProvider.getInstance().getUser().uid)
                .put("state", SdkProvider.getInstance().getUser().state)
                .toString();
    }

    @Override
    protected void fetchRemote(JsonMap<String, Object> params,
                         final ResultCallback<List<RankEntry>> callback) {
        try {
            // With no post_url, the empty default is used as the address.
            Request.post()
                    .setUrl(params.getString("post_url", ""))
                    .addBodyParams(GameService.INSTANCE.encryptParams(buildPostBody(params)))
                    .executeTyped(AchievementListParser.class,
                            new cn.m4399.operate.support.ResultCallback<AchievementListParser>() {
                                @Override
                                public void onResult(Result<AchievementListParser> result) {
                                    // Stored before the success check, so a failed result
                                    // overwrites it too.
                                    response = result.getData();
                                    if (result.isSuccess()) {
                                        // A server code of 200 is reported as 0; any other code on
                                        // a successful result passes through unchanged.
                                        callback.onResult(result.getCode() == 200 ?
                                                        0 : result.getCode(),
                                                result.getMessage(), response.achievements);
                                    } else {
                                        // Failed requests report code 3 with the result's message.
                                        callback.onResult(3,
                                                result.getMessage(), null);
                                    }
                                }
                            });
        } catch (GeneralSecurityException | JSONException e) {
            // Encryption or JSON-building errors stop before any request is sent and report code 3
            // with the decode-error string.
            callback.onResult(3,
                    ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_service_error_decode")), null);
        }
    }
}
