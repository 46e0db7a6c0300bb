/*
 * Talks to the share service and manages the locally cached share picture. requestShareInfo posts
 * the device parameters and user state and parses the reply into a ShareInfo holding text
 * channels, picture channels, the picture url, user-facing tips and a config string. The picture
 * is cached in the storage directory's pictures folder under a name taken from the url's last path
 * segment, and savePictureToGallery only proceeds once that cached file exists. ShareInfo and
 * ShareChannel are Serializable so they can travel as fragment arguments.
 */
package cn.m4399.operate.main.share;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;
import cn.m4399.operate.support.persist.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class ShareHelper {

    private static final String SHARE_URL = "https://api.sharing-service.example/openapiv2/share.html";

    /**
     * Deletes the whole pictures directory; SharePresenter.cachePicture calls it before every
     * write, so at most one picture stays cached.
     */
    static void clearPictureCache() {
        FileUtil.deleteFile(SdkCore.getOptions().getStorageDir()
                + File.separator + "pictures");
    }

    /**
     * Copies the in-memory bitmap into the device gallery as a PNG. It reports FAILURE when the
     * bitmap is null, when the cached file for pictureUrl is missing, when write storage
     * permission is absent, or on any exception; the cached file only gates the save, while the
     * data written comes from the bitmap.
     */
    static void savePictureToGallery(Context context, Bitmap picture, String pictureUrl,
            ResultCallback<Void> callback) {
        if (picture == null) {
            callback.onResult(Result.FAILURE);
            return;
        }

        String name = pictureUrl.substring(pictureUrl.lastIndexOf("/"))
                .replace("/", "");
        if (!pictureUrl.endsWith(".jpg") &&
                !pictureUrl.endsWith(".jpeg") && !pictureUrl.endsWith(".png")) {
            name += ".jpg";
        }

        String picDir = SdkCore.getOptions().getStorageDir() + File.separator
                + "pictures";
        File pic = new File(picDir, name);
        if (pic.exists()) {
            if (AppChecker.hasPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                try {
                    // A new, empty media row is inserted and the PNG is streamed into it; the
                    // stream is closed in finally even if compress throws.
                    Uri picUri = context.getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new ContentValues());
                    OutputStream outputStream = context
                            .getContentResolver().openOutputStream(picUri, "rw");

                    final boolean result;
                    try {
                        result = picture.compress(Bitmap.CompressFormat.PNG,
                                100, outputStream);
                    } finally {
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    }
                    callback.onResult(result ? Result.SUCCESS : Result.FAILURE);
                } catch (Exception e) {
                    callback.onResult(Result.FAILURE);
                    e.printStackTrace();
                }
            } else {
                callback.onResult(Result.FAILURE);
            }
        } else {
            callback.onResult(Result.FAILURE);
        }
    }

    /**
     * Sends the device parameters plus the current user's state as a POST body; the reply is
     * checked and parsed by ShareInfo's isSuccess and parse before the callback runs.
     */
    static void requestShareInfo(ResultCallback<ShareInfo> callback) {
        Map<String, String> params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);

        Request.post().setUrl(SHARE_URL)
                .addBodyParams(params)
                .executeTyped(ShareInfo.class, callback);
    }

    /**
     * Writes the bitmap as PNG to pictures/name unless a file with that name already exists. If
     * the directory cannot be made it returns without writing, and any exception ends the call
     * with nothing reported, so callers learn nothing about the outcome.
     */
    static void cachePicture(String url, Bitmap pictureBitmap) {
        String name = url.substring(url.lastIndexOf("/"))
                .replace("/", "");
        if (!url.endsWith(".jpg") && !url.endsWith(".jpeg")
                && !url.endsWith(".png")) {
            name += ".jpg";
        }

        String directoryPath = SdkCore.getOptions().getStorageDir()
                + File.separator + "pictures";
        if (!FileUtil.ensureDir(directoryPath)) { // ensure dir
            return;
        }

        File picture = new File(directoryPath, name);
        try {
            if (picture.exists()) { // cached, then jump
                return;
            }
            FileOutputStream out = new FileOutputStream(picture);
            try {
                pictureBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Model of the server reply. isSuccess accepts only a response whose code is 200 and that has
     * a result key; parse then fills the fields.
     */
    static class ShareInfo implements ResponseParser, Serializable {

        String title;
        String notGameboxTip;
        String qqTip;
        String qqZoneTip;
        String weixinTip;
        String saveSuccessTip;
        String saveFailTip;
        String shareSuccessTip;
        String pictureUrl;
        String config;
        ArrayList<ShareChannel> internalChannels = new ArrayList<>();
        ArrayList<ShareChannel> externalChannels = new ArrayList<>();
        ArrayList<ShareChannel> internalPicChannels = new ArrayList<>();
        ArrayList<ShareChannel> externalPicChannels = new ArrayList<>();

        @Override
        public boolean isSuccess(int state, JSONObject response) {
            return new JsonChecker()
                    .requireValue(200, "code")
                    .requireKey("result")
                    .check(response);
        }

        @Override
        public void parse(JSONObject response) {
            if (response == null) {
                return;
            }

            // parse text share channels
            JSONObject detail = response.optJSONObject("detail");
            // The order of addChannel calls fixes the order of cells in each grid; a missing
            // channel object is skipped, so each list holds only what the server sent.
            if (detail != null) {

                JSONObject internal = detail.optJSONObject("4399");
                if (internal != null) {
                    addChannel(internalChannels, internal.optJSONObject("feed"));
                    addChannel(internalChannels, internal.optJSONObject("group"));
                    addChannel(internalChannels, internal.optJSONObject("pm"));
                }

                JSONObject external = detail.optJSONObject("other");
                if (external != null) {
                    // The external text list offers make, which the dialog turns into a picture
                    // download, while the picture list below offers save in its place.
                    addChannel(externalChannels, external.optJSONObject("make"));
                    addChannel(externalChannels, external.optJSONObject("qq"));
                    addChannel(externalChannels, external.optJSONObject("qzone"));
                    addChannel(externalChannels, external.optJSONObject("wxhy"));
                    addChannel(externalChannels, external.optJSONObject("wxpyq"));
                }
            }

            // parse picture share channels and the picture url
            JSONObject pic = response.optJSONObject("pic");
            if (pic != null) {

                JSONObject internal = pic.optJSONObject("4399");
                if (internal != null) {
                    addChannel(internalPicChannels, internal.optJSONObject("feed"));
                    addChannel(internalPicChannels, internal.optJSONObject("group"));
                    addChannel(internalPicChannels, internal.optJSONObject("pm"));
                }

                JSONObject external = pic.optJSONObject("other");
                if (external != null) {
                    addChannel(externalPicChannels, external.optJSONObject("save"));
                    addChannel(externalPicChannels, external.optJSONObject("qq"));
                    addChannel(externalPicChannels, external.optJSONObject("qzone"));
                    addChannel(externalPicChannels, external.optJSONObject("wxhy"));
                    addChannel(externalPicChannels, external.optJSONObject("wxpyq"));
                }

                // optString gives an empty string when the key is missing, which loadPicture
                // treats as a failed download; pictureUrl stays null only when pic itself is
                // absent.
                pictureUrl = pic.optString("url");
            }

            JSONObject share = response.optJSONObject("share");
            // The title and tip fields stay null when share is absent.
            if (share != null) {
                title = share.optString("title");

                notGameboxTip = share.optString("not_gamebox");
                qqTip = share.optString("not_qq");
                qqZoneTip = share.optString("not_qq_space");
                weixinTip = share.optString("not_weixin");

                saveSuccessTip = share.optString("save_success");
                saveFailTip = share.optString("save_fail");
                shareSuccessTip = share.optString("share_success");
            }

            config = response.optString("config");
        }

        /**
         * Appends one parsed channel and ignores null objects.
         */
        private void addChannel(ArrayList<ShareChannel> channels, JSONObject info) {
            if (info == null) {
                return;
            }

            final ShareChannel channel = new ShareChannel();
            channel.parse(info);
            channels.add(channel);
        }
    }

    /**
     * One grid cell: display name, the func code that picks the action on click, and a drawable id
     * chosen from func.
     */
    static class ShareChannel implements Serializable {

        String name;
        String func;
        int iconRes;

        /**
         * Missing keys give empty strings, so the switch never sees null; a func not listed here
         * leaves iconRes at 0.
         */
        void parse(JSONObject javaObjectRes) {
            name = javaObjectRes.optString("name");
            func = javaObjectRes.optString("func");

            switch (func) {
                case "make":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_generate_icon");
                    break;
                case "feed":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_feed_icon");
                    break;
                case "pm":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_pm_icon");
                    break;
                case "save":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_save_icon");
                    break;
                case "qq":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_qq_icon");
                    break;
                case "qzone":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_qzone_icon");
                    break;
                case "wxhy":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_wechat_icon");
                    break;
                case "wxpyq":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_wzone_icon");
                    break;
                case "group":
                    iconRes = ResUtils.getDrawable("m4399_ope_share_group_icon");
                    break;
            }
        }
    }
}
