/*
 * Parses a JSON response into two optional results: completion counts for an achievement and the
 * user's own completion record. Each result stays null when its JSON object is missing, and any
 * code other than 200 counts as failure.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import cn.m4399.operate.api.RankEntry;
import cn.m4399.operate.support.network.ResponseParser;

public class AchievementParser implements ResponseParser {
    public RankEntry.RankStats achievementRarity;
    public RankEntry.RankGame userAchievement;

    @Override
    public boolean isSuccess(int code, JSONObject rawResponse) {
        return code == 200;
    }

    @Override
    public void parse(JSONObject response) {
        JSONObject rarityJson = response.optJSONObject("achievement_rarity");
        if (rarityJson != null) {
            achievementRarity = new RankEntry.RankStats();
            // The total count goes into losses and the completed count into wins, so callers must
            // read the fields with that mapping.
            achievementRarity.losses = rarityJson.optInt("count_all");
            achievementRarity.wins = rarityJson.optInt("count_completed");
        }

        JSONObject achievement = response.optJSONObject("user_achievement");
        if (achievement != null) {
            userAchievement = new RankEntry.RankGame();

            long seconds = achievement.optLong("complete_time");
            int step = achievement.optInt("step");

            String achievementTime = "0";

            // A missing or zero complete_time keeps the text "0". Otherwise seconds are scaled to
            // milliseconds (1 becomes 1000) and formatted in the device's default time zone.
            if (seconds != 0) {
                Date date = new Date(seconds * 1000);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
                        Locale.CHINA);
                achievementTime = sdf.format(date);
            }

            // The formatted time and the step number are stored as strings in gameId and gameName.
            userAchievement.gameId = achievementTime;
            userAchievement.gameName = String.valueOf(step);
        }
    }
}
