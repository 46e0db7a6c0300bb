/*
 * Turns a response's "list" array into RankEntry objects, one per achievement, reusing RankEntry's
 * fields to carry achievement data. The achievement id goes into roleName, the name into roleId,
 * the rarity counts into stats, and the user's completion time and step into game. parse fills the
 * public achievements list, and isSuccess decides from the code alone.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import cn.m4399.operate.api.RankEntry;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AchievementListParser implements ResponseParser {

    public List<RankEntry> achievements = new ArrayList<>();

    @Override
    public void parse(JSONObject data) {
        JSONArray ranks = data.optJSONArray("list");
        if (ranks != null) {
            // A fresh list is made only when "list" is present, so entries never pile up across
            // calls; without "list" the earlier list is kept.
            achievements = new ArrayList<>();

            for (int i = 0; i < ranks.length(); i++) {

                RankEntry ac = new RankEntry();

                // A JSONException while reading one element drops just that element and the loop
                // goes on with the next.
                try {
                    JSONObject achievement = (JSONObject) ranks.get(i);
                    if (achievement == null) {
                        continue;
                    }

                    ac.roleName = achievement.optString("achievement_id");
                    // An is_hide of 0 or a missing key gives false; any other number gives true.
                    ac.online = achievement.optInt("is_hide") != 0;
                    ac.rank = achievement.optInt("target_step");

                    JSONObject arObject = achievement.optJSONObject("achievement_rarity");

                    // stats is set on every entry, so wins and losses read 0 when
                    // achievement_rarity is absent.
                    ac.stats = new RankEntry.RankStats();
                    if (null != arObject) {
                        ac.stats.wins = arObject.optInt("count_completed");
                        ac.stats.losses = arObject.optInt("count_all");
                    }

                    ac.roleId = achievement.optString("achievement_name");

                    JSONObject achievementObject = achievement.optJSONObject("user_achievement");

                    // Without user_achievement, game is not assigned here.
                    if (null != achievementObject) {
                        long completeTime = achievementObject.optLong("complete_time");
                        int step = achievementObject.optInt("step");

                        ac.game = new RankEntry.RankGame();

                        //完成时间
                        String completeDate = "0";
                        // complete_time is in seconds and Date wants milliseconds, e.g. 1600000000
                        // becomes 1600000000000; the text uses the device's default time zone, and
                        // a zero time keeps "0".
                        if (completeTime != 0) {
                            Date date = new Date(completeTime * 1000);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA);
                            completeDate = sdf.format(date);
                        }

                        ac.game.gameId = completeDate;
                        ac.game.gameName = String.valueOf(step);
                    }

                    achievements.add(ac);
                } catch (JSONException ignore) {

                }
            }
        }
    }

    @Override
    public boolean isSuccess(int code, JSONObject data) {
        // Only 200 counts as success; the body is not inspected.
        return code == 200;
    }
}
