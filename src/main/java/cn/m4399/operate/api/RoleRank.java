/*
 * One role's ranking entry parsed from JSON. The string fields, including rank, fall back to empty
 * strings, and score falls back to 0 when it is absent or not numeric before being narrowed from
 * double to float.
 */
package cn.m4399.operate.api;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class RoleRank {
    public final String roleAvatar;
    public final String roleId;
    public final String roleName;
    public final String rank;
    public final float score;

    public RoleRank(@NonNull JSONObject json) {
        this.roleAvatar = json.optString("role_avatar");
        this.roleId = json.optString("role_id");
        this.roleName = json.optString("role_name");
        this.rank = json.optString("rank");
        this.score = (float) json.optDouble("score", 0);
    }
}
