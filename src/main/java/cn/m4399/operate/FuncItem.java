package cn.m4399.operate;

import org.json.JSONObject;

/**
 * A button of a label-index dialog config: its text and the function it runs.
 */
public class FuncItem {
    public String name = "";
    public String func = "";

    /**
     * A null json leaves the defaults.
     */
    public FuncItem parse(JSONObject json) {
        if (json != null) {
            name = json.optString("name");
            func = json.optString("func");
        }
        return this;
    }
}
