/*
 * Fetches startup ads, keeps them in the static ads list and prefetches their images: GIFs are
 * downloaded to external storage and PNGs are loaded from their URL. showStartupAd() shows the
 * first ad at most once per fetched list. The comment prompt is tried afterwards in either case,
 * on dialog dismissal when an ad is shown. Until a fetch succeeds and sets a local path,
 * showStartupAd() goes straight to the comment prompt.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.persist.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 管理启动时广告的获取。
 */
public class StartupAdManager {
    private static final String AD_URL = "https://m.sdk-api.example/openapiv2/startupAd-index.html";

    static final String PNG_EXT = "png";
    static final String GIF_EXT = "gif";

    static final ImageLoader imageLoader = new ImageLoader();

    /**
     * Replaced as a whole on each successful fetch; cacheAds() removes any entry whose image is
     * neither GIF nor PNG.
     */
    static List<StartupAdResponse.AdItem> ads = new ArrayList<>();

    public static void fetchStartupAd() {
        // The device params plus the user's state form the request body.
        HashMap params = SdkProvider.getInstance().getDeviceParams();
        params.put("state", SdkProvider.getInstance().getUser().state);

        Request.post().setUrl(AD_URL)
                .addBodyParams(params)
                .executeTyped(StartupAdResponse.class, new ResultCallback<StartupAdResponse>() {
                    @Override
                    public void onResult(Result<StartupAdResponse> result) {
                        // Requires both parser success and code 200; on failure the previous ads
                        // are kept.
                        if (result.isSuccess() && result.getCode() == 200) {
                            ads = result.getData().ads;
                            cacheAds(ads);
                        }
                    }
                });
    }

    /**
     * 显示应用启动时的广告.
     *
     * @param activity activity 显示监听的上下文
     */
    public static void showStartupAd(Activity activity) {
        // Falls back to the comment prompt when there is no ad, when the first ad has no local
        // path, or when it was already shown.
        if (ads.size() <= 0 || TextUtils.isEmpty(ads.get(0).localPath) || ads.get(0).shown) {
            SdkProvider.getInstance().commentManager.tryShowCommentPrompt();
            return;
        }

        // Marked before showing, so a second call goes straight to the comment prompt.
        ads.get(0).shown = true;
        ImageAdDialog adDialog = new ImageAdDialog(activity, "about:blank",
                2, new BaseDialog.Params()
                .setLayout(ResUtils.getLayoutId("m4399_ope_special_shaped_dialog"))
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SdkProvider.getInstance().commentManager.tryShowCommentPrompt();
            }
        });
        adDialog.show();
    }

    /**
     * Receives the same list object that ads now holds, so removals through StartupAdManager.ads
     * also shrink the list being looped over. Example: with [x.gif, y.jpg, z.png], y is removed at
     * i=1, i steps back to 0 and then advances to 1, which is z.
     */
    private static void cacheAds(List<StartupAdResponse.AdItem> ads) {
        String filePath;
        for (int i = 0; i < ads.size(); i++) {
            String imageUrl = ads.get(i).imageUrl;
            if (imageUrl.endsWith(GIF_EXT)) {
                // A GIF is saved under the external files dir as
                // special_shaped/<index>_shaped.gif, and that path becomes its localPath; the
                // index is the item's position at that moment.
                filePath = FileUtil.joinPath(
                        FileUtil.joinPath(SdkCore.getAppContext().getExternalFilesDir(null).getAbsolutePath(), "special_shaped"),
                        i + "_shaped.gif");
                imageLoader.downloadToFile(filePath, imageUrl);
                StartupAdManager.ads.get(i).setLocalPath(filePath);
            } else if (imageUrl.endsWith(PNG_EXT)) {
                // A PNG is only loaded through imageLoader, and its localPath is set to the URL
                // itself.
                imageLoader.loadBitmap(imageUrl);
                StartupAdManager.ads.get(i).setLocalPath(imageUrl);
            } else {
                StartupAdManager.ads.remove(i);
                // 移除后下一项前移到当前位置
                i--;
            }
        }
    }

    /**
     * Parses the "result" array; entries that are not objects are skipped, and a missing array
     * leaves ads empty.
     */
    static class StartupAdResponse implements ResponseParser {
        List<AdItem> ads = new ArrayList<>();

        @Override
        public void parse(JSONObject json) {
            JSONArray array = json.optJSONArray("result");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject ad = array.optJSONObject(i);
                if (ad != null) {
                    ads.add(new AdItem(ad.optString("id"),
                            ad.optString("activity_id"),
                            ad.optString("image"),
                            ad.optJSONObject("enter")));
                }
            }
        }

        @Override
        public boolean isSuccess(int statusCode, JSONObject json) {
            return statusCode == 200 && json != null;
        }

        /**
         * localPath stays null until cacheAds() sets it, and showStartupAd() requires it; shown is
         * set once the ad is displayed.
         */
        static class AdItem {
            String id;
            String activityId;
            String imageUrl;
            String localPath;

            boolean shown;
            JSONObject enterJson;

            AdItem(String id, String activityId, String imageUrl, JSONObject enter) {
                this.id = id;
                this.activityId = activityId;
                this.imageUrl = imageUrl;
                this.enterJson = enter;
            }

            void setLocalPath(String localPath) {
                this.localPath = localPath;
            }
        }
    }
}
