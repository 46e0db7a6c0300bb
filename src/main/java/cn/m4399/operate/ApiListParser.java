/*
 * Parses a role ranking response into RoleRank objects. isSuccess accepts it only when "code"
 * equals 200 and "result" is non-empty, and parse then reads the "list" array, not "result",
 * appending one RoleRank per element.
 */
package cn.m4399.operate;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.m4399.operate.api.RoleRank;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class ApiListParser implements ResponseParser {
    /**
     * Filled by parse and never cleared, so reusing one parser appends to the earlier entries.
     */
    public ArrayList<RoleRank> roles = new ArrayList<>();

    @Override
    public boolean isSuccess(final int httpStatus, final JSONObject json) {
        final JsonChecker checker = new JsonChecker();
        checker.addEquals(HttpURLConnection.HTTP_OK, "code");
        checker.addNonEmpty("result");
        return checker.check(json);
    }

    @Override
    public void parse(final JSONObject json) {
        JSONArray array = json.optJSONArray("list");
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                roles.add(new RoleRank(array.optJSONObject(i)));
            }
        }
    }
}
