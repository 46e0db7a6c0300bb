/*
 * Makes the archive network calls synchronously and turns replies into StatusInfo values. Each
 * call builds JSON parameters with the game key, certificate hash, app version and the user's
 * label and value. It encrypts them through GameService, posts them to its endpoint and blocks
 * until the reply comes, so callers must stay off the main thread. A reply that is not successful
 * becomes an exception in checkResponse. A successful get or list reply is checked against its
 * signature, decrypted and then parsed. The key material lives in the shared GameService, not in
 * this object.
 */
package cn.m4399.operate.service.archive;

import androidx.annotation.NonNull;

import cn.m4399.operate.GameService;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.RsaAesCipher;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.StringTriple;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.network.Request;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CloudArchiveApi {
    private static final String baseUrl = "https://archive.gamesdk.example/archive/api/";
    private static final String listUrl = baseUrl + "list";
    private static final String saveUrl = baseUrl + "save";
    private static final String getUrl = baseUrl + "get";

    /**
     * Instantiates a new Cloud archive api.
     *
     * @param publicKey The public key to verify the response.
     */
    CloudArchiveApi(@NonNull String publicKey) {
        // The public key goes to the GameService singleton, and decryptResponse later uses the
        // crypto held there.
        GameService.INSTANCE.initCrypto(publicKey);
    }

    private @NonNull
    JSONObject decryptResponse(@NonNull ArchiveResponse response)
            throws GeneralSecurityException, JSONException {
        String data = response.data;
        String sign = response.sign;

        final RsaAesCipher crypto = GameService.INSTANCE.getCrypto();
        // The signature is checked against the still-encrypted data before decryption, so tampered
        // data is rejected with a SignatureException before it is ever parsed.
        if (!crypto.verifySignature(data, sign)) {
            throw new SignatureException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_signature_error")));
        }

        String plain = crypto.decryptToString(data);
        // Throws JSONException if the decrypted text is not a JSON object.
        return new JSONObject(plain);
    }

    private void checkResponse(@NonNull Result<ArchiveResponse> fullResponse) throws IOException, CloudArchiveException {
        // Always throws: a server error becomes an IOException with the localized network message,
        // and anything else becomes a CloudArchiveException carrying the reply's code and message.
        if (fullResponse.isServerError()) {
            throw new IOException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_network_error")));
        } else {
            throw new CloudArchiveException(fullResponse.getCode(), fullResponse.getMessage());
        }
    }

    /**
     * 获取用户的存档
     */
    @SuppressWarnings("unused")
    public @NonNull
    StatusInfo getArchive(@NonNull StringTriple user, int index) throws GeneralSecurityException, JSONException,
            CloudArchiveException, IOException {
        String params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName2())
                .put("uid", user.label)
                .put("state", user.value)
                .put("index", index)
                .toString();

        Result<ArchiveResponse> fullResponse = Request.post().setUrl(getUrl)
                .addBodyParams(GameService.INSTANCE.encryptParams(params))
                .executeSync(ArchiveResponse.class);

        // checkResponse always throws, so execution only gets past this point when the reply
        // succeeded.
        if (!fullResponse.isSuccess()) {
            checkResponse(fullResponse);
        }

        ArchiveResponse response = fullResponse.getData();
        JSONObject plain = decryptResponse(response);

        return parseArchive(plain);
    }

    @SuppressWarnings("WeakerAccess")
    public @NonNull StatusInfo parseArchive(@NonNull JSONObject plain) throws JSONException {
        // All four fields are required; getInt and getString throw JSONException if any one is
        // missing.
        int index = plain.getInt("index");
        String title = plain.getString("title");
        int updateTime = plain.getInt("updateTime");
        String data = plain.getString("data");

        return new StatusInfo(index, title, updateTime, data);
    }

    /**
     * 列出用户的存档
     */
    @SuppressWarnings("unused")
    public @NonNull
    List<StatusInfo> listArchives(@NonNull StringTriple user)
            throws GeneralSecurityException, JSONException,
            CloudArchiveException, IOException {
        String params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName2())
                .put("uid", user.label)
                .put("state", user.value)
                .toString();

        Result<ArchiveResponse> fullResponse = Request.post().setUrl(listUrl)
                .addBodyParams(GameService.INSTANCE.encryptParams(params))
                .executeSync(ArchiveResponse.class);

        if (!fullResponse.isSuccess()) {
            checkResponse(fullResponse);
        }

        ArchiveResponse response = fullResponse.getData();
        JSONObject plain = decryptResponse(response);

        return parseArchiveList(plain);
    }

    /**
     * 提交存档
     */
    @SuppressWarnings("unused")
    public void saveArchive(@NonNull StringTriple user,
                            @NonNull StatusInfo status) throws GeneralSecurityException, JSONException,
            CloudArchiveException, IOException {
        // The StatusInfo fields map to request fields: code is sent as index, message as title and
        // extra as data.
        String params = new JSONObject()
                .put("gamekey", OperateCenter.getInstance().getConfig().getGameKey())
                .put("cert_hash", AppUtils.getSignatureHash())
                .put("version", AppUtils.getVersionName2())
                .put("uid", user.label)
                .put("state", user.value)
                .put("index", status.code)
                .put("title", status.message)
                .put("data", status.extra)
                .toString();

        Result<ArchiveResponse> fullResponse = Request.post().setUrl(saveUrl)
                .addBodyParams(GameService.INSTANCE.encryptParams(params))
                .executeSync(ArchiveResponse.class);
        // A successful save reply's data is neither verified nor decrypted; success alone ends the
        // call.
        if (!fullResponse.isSuccess()) {
            checkResponse(fullResponse);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public @NonNull List<StatusInfo> parseArchiveList(@NonNull JSONObject plain) throws JSONException {
        ArrayList<StatusInfo> list = new ArrayList<>();
        // A missing "list" key throws JSONException, while an empty array gives an empty list.
        JSONArray array = plain.getJSONArray("list");
        int length = array.length();
        for(int index = 0; index < length; ++index) {
            JSONObject item = array.getJSONObject(index);

            int code = item.getInt("index");
            String message = item.getString("title");
            int updateTime = item.getInt("updateTime");

            // List entries carry no archive data, only index, title and update time; getArchive
            // fetches the data for one slot.
            StatusInfo status = new StatusInfo(code, message, updateTime, null);
            list.add(status);
        }

        return list;
    }
}
