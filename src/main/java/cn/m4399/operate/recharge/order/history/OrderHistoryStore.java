/*
 * Keeps one user's recent orders on the device as a JSON array in private SharedPreferences,
 * stored under the user id as key. Each change in save, updateStatus and removeOrder follows the
 * same steps: read through list(), edit the list in memory, and write the whole array back. As a
 * result, entries past their lifetime are skipped on read and dropped from storage on the next
 * write. save puts the order first and removes any older entry with the same pay ID. The mutators
 * and list() are synchronized on the instance, so their read-modify-write cycles do not
 * interleave.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.OrderModel;
import cn.m4399.operate.support.SdkCore;

/**
 * The recent orders of one user, kept on the device; orders older than the pay config's order
 * lifetime (hours) are dropped.
 */
public class OrderHistoryStore {
    /**
     * One preferences file for all users; each user's array sits under its own uid key.
     */
    private static final String PREFS = "m4399_ope_pay_history";

    private final String uid;
    private final long lifetimeMillis;

    public OrderHistoryStore(String uid, int orderLifetimeHours) {
        this.uid = uid;
        // The int is widened to long before multiplying, so 24 hours gives 86,400,000 ms with no
        // int overflow.
        this.lifetimeMillis = orderLifetimeHours * 3600000L;
    }

    /**
     * One stored order. Every field is final except code, which updateStatus changes in place.
     */
    public static class Entry {
        public final String payId;
        public final String channelId;
        public final int money;
        public final String subject;
        public final long createAt;
        public int code;

        /**
         * A missing key reads as an empty string or 0, so an entry with absent fields still loads.
         */
        Entry(JSONObject json) {
            payId = json.optString("pay_id");
            channelId = json.optString("channel");
            money = json.optInt("money");
            subject = json.optString("subject");
            createAt = json.optLong("create_at");
            code = json.optInt("code");
        }

        Entry(OrderModel order) {
            payId = order.getPayId();
            channelId = order.getChannelId();
            money = order.origin.getMoney();
            subject = order.createPrice().toValue();
            createAt = order.getCreateAt();
            code = order.getStatus();
        }

        /**
         * Uses the same keys that the JSON constructor reads, so an entry survives a write
         * followed by a read.
         */
        JSONObject toJson() throws JSONException {
            return new JSONObject().put("pay_id", payId).put("channel", channelId).put("money", money)
                    .put("subject", subject).put("create_at", createAt).put("code", code);
        }

        @NonNull
        @Override
        public String toString() {
            return "Entry{payId='" + payId + "', channel=" + channelId + ", money=" + money + ", code=" + code + '}';
        }
    }

    private SharedPreferences prefs() {
        return SdkCore.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * @return the unexpired orders, the newest first
     */
    public synchronized List<Entry> list() {
        List<Entry> entries = new ArrayList<>();
        try {
            // An absent key reads as "[]", so a user with no history gets an empty list.
            JSONArray array = new JSONArray(prefs().getString(uid, "[]"));
            long now = System.currentTimeMillis();
            for (int i = 0; i < array.length(); i++) {
                Entry entry = new Entry(array.getJSONObject(i));
                // Keeps entries younger than the lifetime. With 24 hours, an order created 25
                // hours ago is skipped here and only leaves storage on the next write.
                if (now - entry.createAt < lifetimeMillis) {
                    entries.add(entry);
                }
            }
        } catch (JSONException e) {
            // A malformed array or entry ends the loop, and the entries parsed before it are still
            // returned.
            e.printStackTrace();
        }
        return entries;
    }

    /**
     * @return the unexpired orders whose result is still unknown (processing)
     */
    public List<Entry> pending() {
        List<Entry> entries = new ArrayList<>();
        for (Entry entry : list()) {
            // Code 2 is the processing status, meaning the result is still unknown.
            if (entry.code == 2) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * Replaces the user's whole array. apply() writes to disk in the background, but the in-memory
     * preferences hold the new value at once, so the next list() sees it.
     */
    private synchronized void write(List<Entry> entries) {
        JSONArray array = new JSONArray();
        try {
            for (Entry entry : entries) {
                array.put(entry.toJson());
            }
        } catch (JSONException e) {
            // A serialization failure ends the loop, and only the entries before it are written.
            e.printStackTrace();
        }
        prefs().edit().putString(uid, array.toString()).apply();
    }

    public synchronized void save(OrderModel order) {
        List<Entry> entries = list();
        // Removing first keeps pay IDs unique, so saving the same order again moves it to the
        // front instead of adding a second copy.
        removeFrom(entries, order.getPayId());
        entries.add(0, new Entry(order));
        write(entries);
    }

    public synchronized void updateFromOrder(OrderModel order) {
        updateStatus(order.getPayId(), order.getStatus());
    }

    /**
     * Sets the code on every entry with this pay ID. An unknown ID changes no entry, but the list
     * is still rewritten, which drops expired entries.
     */
    public synchronized void updateStatus(String payId, int code) {
        List<Entry> entries = list();
        for (Entry entry : entries) {
            if (entry.payId.equals(payId)) {
                entry.code = code;
            }
        }
        write(entries);
    }

    public synchronized void removeOrder(String payId) {
        List<Entry> entries = list();
        removeFrom(entries, payId);
        write(entries);
    }

    private static void removeFrom(List<Entry> entries, String payId) {
        // Walks backwards so that removing an index does not shift the entries that are still to
        // be checked.
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).payId.equals(payId)) {
                entries.remove(i);
            }
        }
    }
}
