/*
 * Holds the server-supplied texts and button definitions for the agreement dialog. isSuccess
 * accepts only a response whose code is 200 and whose result is non-empty, and parse reads the
 * fields from that result object.
 */
package cn.m4399.operate.account;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

/**
 * Model of the agreement dialog.
 */
class AgreementModel implements ResponseParser {
    /**
     * Title of this custom agreement.
     */
    String title;
    /**
     * Content of this custom agreement.
     */
    String content;
    /**
     * Tips for the agreement.
     */
    String tips;
    String okName;
    String okFunc;
    String cancelName;
    String cancelFunc;
    String readText;

    @Override
    public boolean isSuccess(int httpCode, JSONObject jsonObject) {
        return new JsonChecker()
                .addEquals(200, "code")
                .addNonEmpty("result")
                .check(jsonObject);
    }

    @Override
    public void parse(JSONObject result) {
        title = result.optString("title");
        content = result.optString("content");
        tips = result.optString("tips");
        // A missing key yields an empty string from optString, never null.
        readText = result.optString("read");

        // A missing btn_ok object leaves both okName and okFunc null, and a present object without
        // the keys gives empty strings; either way AgreementDialog shows no label text for an
        // empty name.
        JSONObject btnOk = result.optJSONObject("btn_ok");
        okName = btnOk == null ? null : btnOk.optString("name");
        okFunc = btnOk == null ? null : btnOk.optString("func");

        JSONObject btnCancel = result.optJSONObject("btn_cancel");
        cancelName = btnCancel == null ? null : btnCancel.optString("name");
        cancelFunc = btnCancel == null ? null : btnCancel.optString("func");
    }
}
