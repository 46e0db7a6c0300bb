package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

public class DialogConfig implements ResponseParser {
  private String title;
  private String underAgeTip;
  private FuncItem btnOk;
  private FuncItem btnCancel;

  public FuncItem getBtnCancel() {
    return btnCancel;
  }

  public FuncItem getBtnOk() {
    return btnOk;
  }

  public String getUnderAgeTip() {
    return underAgeTip;
  }

  public String getTitle() {
    return title;
  }

  @Override
  public boolean isSuccess(int statusCode, JSONObject json) {
    // Success needs 200 under "code" and the presence of a "result" key.
    return new JsonChecker().expectCode(200, "code").dataKey("result").check(json);
  }

  @Override
  public void parse(JSONObject json) {
    // Missing texts become "". A missing button object reaches FuncItem.parse as null.
    title = json.optString("title", "");
    underAgeTip = json.optString("under_age_tip", "");
    btnOk = new FuncItem().parse(json.optJSONObject("btn_ok"));
    btnCancel = new FuncItem().parse(json.optJSONObject("btn_cancel"));
  }
}
