/*
 * Holds one dialog button's label and action fields, parsed from server JSON.
 */
package cn.m4399.operate.fv;

import org.json.JSONObject;

public class FaceVerifyButton {
    public String name;
    public String func;
    public String popupId;
    public String orderNo;

    /**
     * Null input leaves the fields as they are; missing keys become empty strings.
     */
    void parse(JSONObject jsonObject) {
        if (null == jsonObject) {
            return;
        }

        this.name = jsonObject.optString("name");
        this.func = jsonObject.optString("func");
        this.popupId = jsonObject.optString("popup_id", "");
        this.orderNo = jsonObject.optString("order_no", "");
    }
}
