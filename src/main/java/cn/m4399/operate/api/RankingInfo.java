/*
 * Immutable ranking description built from a JSON object with snake_case keys. Every field is read
 * with optString, so a missing key gives an empty string instead of an exception. Values such as
 * interval, order and the dates stay as unparsed strings.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class RankingInfo {
    public final String rankingId;
    public final String rankingName;
    public final String gameKey;
    public final String interval;
    public final String strategy;
    public final String order;
    public final String version;
    public final String maintain;
    public final String expiredAt;
    public final String activatedAt;

    public RankingInfo(@NonNull JSONObject data) {
        this.rankingId = data.optString("ranking_id");
        this.rankingName = data.optString("ranking_name");
        this.gameKey = data.optString("game_key");
        this.interval = data.optString("interval");
        this.strategy = data.optString("strategy");
        this.order = data.optString("order");
        this.version = data.optString("version");
        this.maintain = data.optString("maintain");
        this.expiredAt = data.optString("expired_at");
        this.activatedAt = data.optString("activated_at");
    }
}
