/*
 * Parses the pay_config object of a response into payment channels sorted by rank, plus a perm_num
 * value that defaults to 3.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class PayConfigParser implements ResponseParser {
    private static final int DEFAULT_PERM_NUM = 3;

    final List<PayChannel> payConfigs = new ArrayList<>();
    int permNum;

    @Override
    public boolean isSuccess(int networkCode, JSONObject root) {
        // Requires both network code 200 and a pay_config object.
        return networkCode == 200 && root.optJSONObject("pay_config") != null;
    }

    @Override
    public void parse(JSONObject root) {
        JSONObject payConfig = root.optJSONObject("pay_config");
        if (payConfig != null) {
            for (Iterator<String> it = payConfig.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject item = payConfig.optJSONObject(key);

                // Keys not accepted by GameBoxErrorCodes.isKnownCode, or whose value is not a JSON
                // object, are skipped.
                if (GameBoxErrorCodes.isKnownCode(key) && item != null) {
                    payConfigs.add(new PayChannel(key, item));
                }
            }
            // Sorts by ascending currentRank, so rank 1 comes before rank 2.
            Collections.sort(payConfigs, new Comparator<PayChannel>() {
                @Override
                public int compare(PayChannel o1, PayChannel o2) {
                    return o1.currentRank - o2.currentRank;
                }
            });
        }
        // Read even when pay_config is absent.
        permNum = root.optInt("perm_num", DEFAULT_PERM_NUM);
    }
}
