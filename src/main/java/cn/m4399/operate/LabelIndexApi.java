/*
 * fetchIndex posts the device parameters with a fixed key and lets the request layer build a
 * LabelIndex from the reply. LabelIndex is the request layer's parser: isSuccess accepts a reply
 * only with code 200 and a non-empty result, and parse reads three fields, each empty or 0 when
 * absent.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import org.json.JSONObject;

/**
 * The server's labels for recorded videos: the editor's tips and the game-box publish rule.
 */
public class LabelIndexApi {
    private static final String URL = "https://m.gameapi.example/openapiv2/label-index.html";
    private static final String KEY = "sdk_video_record";

    public static void fetchIndex(@NonNull ResultCallback<LabelIndex> callback) {
        Request.post().setUrl(URL)
                .addBodyParams(SdkProvider.getInstance().getDeviceParams().putItem("key", KEY))
                .executeTyped(LabelIndex.class, callback);
    }

    public static class LabelIndex implements ResponseParser {
        public String editTips;
        /**
         * Shortest video, in seconds, the game box takes.
         */
        public int shareTime;
        public String shareTips;

        @Override
        public boolean isSuccess(int code, JSONObject response) {
            // Both conditions must hold; a 200 with an empty result still counts as a failure.
            return new JsonChecker().addEquals(200, "code").addNonEmpty("result").check(response);
        }

        @Override
        public void parse(JSONObject result) {
            editTips = result.optString("edit_tips");
            // An absent or non-numeric value gives 0.
            shareTime = result.optInt("share_time");
            shareTips = result.optString("share_tips");
        }
    }
}
