/*
 * Insertion-ordered map with chainable puts, typed getters that fall back to defaults, and two
 * ways to render the entries as text: a JSON object string and a formatted join.
 */
package cn.m4399.operate.support;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

@SuppressWarnings("unused")
public class JsonMap<K, V> extends LinkedHashMap<K, V> {

    /**
     * Returns the map itself so puts can be chained, for example putItem(a, 1).putItem(b, 2).
     */
    public JsonMap<K, V> putItem(K key, V value) {
        put(key, value);
        return this;
    }

    // Other names the callers use for putItem.
    public JsonMap<K, V> with(K key, V value) { return putItem(key, value); }
    public JsonMap<K, V> append(K key, V value) { return putItem(key, value); }

    /**
     * Emits the entries in insertion order, with each key turned into text by String.valueOf.
     */
    public String toJsonString() {
        final JSONStringer stringer = new JSONStringer();
        try {
            stringer.object();
            for (Map.Entry<K, V> entry : entrySet()) {
                // Entries with a null key are left out of the output.
                if (entry.getKey() == null || entry.getKey() == null) {
                    continue;
                }
                stringer.key(String.valueOf(entry.getKey())).value(entry.getValue());
            }
            stringer.endObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return stringer.toString();
    }

    /**
     * A missing key and a key mapped to null both give the default.
     */
    public V getOr(K key, V defValue) {
        V value = get(key);
        return value != null ? value : defValue;
    }

    /**
     * Returns a new empty object rather than null when the value is missing or of another type.
     */
    public JSONObject getJsonObject(K key) {
        V obj = get(key);
        return obj instanceof JSONObject ? (JSONObject) obj : new JSONObject();
    }

    public String getString(K key, String def) {
        V obj = get(key);
        return obj instanceof String ? (String) obj : def;
    }

    /**
     * Each entry fills the two %s slots of the first pattern: with the defaults, {a=1, b=2} gives
     * 'a'='1', 'b'='2'. An empty first pattern falls back to the default, but an empty second one
     * is used as is, joining items with nothing between them.
     */
    public String join(String... joinStyle) {
        final StringBuilder buffer = new StringBuilder();
        final String keyValueSeparator = (joinStyle.length >= 1
                && !TextUtils.isEmpty(joinStyle[0])) ? joinStyle[0] : "'%s'='%s'";
        final String itemSeparator = joinStyle.length >= 2 ? joinStyle[1] : ", ";
        for (Map.Entry<K, V> entry : entrySet()) {
            String item = String.format(keyValueSeparator, entry.getKey(), entry.getValue());
            if (buffer.length() != 0) {
                buffer.append(itemSeparator).append(item);
            } else {
                buffer.append(item);
            }
        }

        return buffer.toString();
    }
}
