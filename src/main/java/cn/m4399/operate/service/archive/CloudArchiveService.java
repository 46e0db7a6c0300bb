package cn.m4399.operate.service.archive;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.StatusInfo;
import cn.m4399.operate.StringTriple;
import cn.m4399.operate.support.ResUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service class that do cloud archive work.
 */
class CloudArchiveService {

    private volatile boolean initialized;
    private CloudArchiveApi api;

    private void checkInited() throws IllegalStateException {
        if (!isInited()) {
            throw new IllegalStateException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_not_inited")));
        }
    }

    /**
     * Title and data must both be non-empty. The index is not checked here.
     */
    private void checkArchive(@Nullable StatusInfo archive) throws IllegalArgumentException {
        if (archive == null) {
            throw new IllegalArgumentException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_archive_cannot_be_null")));
        }
        if (TextUtils.isEmpty(archive.message)) {
            throw new IllegalArgumentException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_archive_title_cannot_be_empty")));
        }
        if (TextUtils.isEmpty(archive.extra)) {
            throw new IllegalArgumentException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_archive_data_cannot_be_empty")));
        }
    }

    /**
     * Label and value must both be non-empty. If either is empty, the user is treated as not
     * logged in and an IllegalStateException is raised, not an IllegalArgumentException.
     */
    private void checkUser(@NonNull StringTriple user) throws IllegalStateException {
        if (TextUtils.isEmpty(user.label) || TextUtils.isEmpty(user.value)) {
            throw new IllegalStateException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_not_logged_in")));
        }
    }

    private void checkPublicKey(@Nullable String publicKey) throws IllegalArgumentException {
        if (TextUtils.isEmpty(publicKey)) {
            throw new IllegalArgumentException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_public_key_cannot_be_empty")));
        }
    }

    /**
     * Builds {"cloud_archive_user_info":{"uid":label,"level":extra}} for event reports. A
     * JSONException is only printed, and "{}" is returned in that case.
     */
    private @NonNull
    String buildUserInfo(@NonNull StringTriple user) {
        final JSONObject obj = new JSONObject();
        try {
            final JSONObject descObj = new JSONObject()
                    .put("uid", user.label)
                    .put("level", user.extra);
            obj.put("cloud_archive_user_info", descObj);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    /**
     * Gets the player's archive.
     *
     * @param user 由三元组描述的用户
     * @param index 存档槽位编号
     * @return 获取到的存档
     * @throws IllegalStateException Not inited, or the player have not logged in yet.
     * @throws GeneralSecurityException Security error while handling the response.
     * @throws CloudArchiveException The request is error or there is an issue at server-side.
     * @throws JSONException Parse data error.
     * @throws IOException Network error.
     */
    public @NonNull
    StatusInfo getArchive(@NonNull StringTriple user,
                          int index) throws IllegalStateException, GeneralSecurityException,
            CloudArchiveException, JSONException, IOException {

        // The event is reported before the init and login checks, so calls that fail those checks
        // are still reported.
        EventReporter.reportWithExtend(60, buildUserInfo(user));

        checkInited();
        checkUser(user);

        return api.getArchive(user, index);
    }

    /**
     * Save or update the player's archive.
     *
     * @param user 由三元组描述的用户
     * @param archive 要提交到更新的存档
     * @throws IllegalStateException Not inited, or the player have not logged in yet.
     * @throws IllegalArgumentException The game archive isn't correct.
     * @throws GeneralSecurityException Security error while handling the request.
     * @throws CloudArchiveException The request is error or there is an issue at server-side.
     * @throws JSONException Parse data error.
     * @throws IOException Network error.
     */
    public void saveArchive(@NonNull StringTriple user,
                            @NonNull StatusInfo archive) throws IllegalStateException,
            IllegalArgumentException, GeneralSecurityException, CloudArchiveException,
            JSONException, IOException {

        EventReporter.reportWithExtend(59, buildUserInfo(user));

        // The checks run in the order init, user, archive, so the first one that fails decides the
        // error message.
        checkInited();
        checkUser(user);
        checkArchive(archive);

        api.saveArchive(user, archive);
    }

    /**
     * Init cloud archive.
     *
     * @param publicKey The public key to verify the response.
     *
     * @throws IllegalStateException Cloud archive is inited.
     * @throws IllegalArgumentException The public key is null.
     * @throws GeneralSecurityException Security error.
     */
    public void init(@NonNull String publicKey) throws IllegalStateException,
            IllegalArgumentException, GeneralSecurityException {
        // The lock makes concurrent init calls see each other, and a later call after a completed
        // init throws already-init. The key is checked only after that, so a repeat call with an
        // empty key still reports already-init. If the key check or the CloudArchiveApi
        // constructor throws, initialized stays false and init can be retried.
        synchronized (this) {
            if (initialized) {
                throw new IllegalStateException(ResUtils.getString2(ResUtils.getStringId("m4399_cloud_archive_already_init")));
            }

            checkPublicKey(publicKey);

            api = new CloudArchiveApi(publicKey);
            initialized = true;
        }
    }

    /**
     * Is cloud archive inited
     *
     * @return true if cloud archive inited
     */
    public boolean isInited() {
        return initialized;
    }

    /**
     * Lists the player's archives.
     *
     * @param user The player.
     * @return List of archives or no archive.
     * @throws IllegalStateException Not inited, or the player have not logged in yet.
     * @throws GeneralSecurityException Security error while handling the response.
     * @throws CloudArchiveException The request is error or there is an issue at server-side.
     * @throws JSONException Parse data error.
     * @throws IOException Network error.
     */
    public @NonNull
    List<StatusInfo> listArchives(@NonNull StringTriple user) throws IllegalStateException,
            GeneralSecurityException, CloudArchiveException, JSONException, IOException {

        // As with get and save, the event is reported even when the init or login check then
        // fails.
        EventReporter.reportWithExtend(58, buildUserInfo(user));

        checkInited();
        checkUser(user);

        return api.listArchives(user);
    }
}
