/*
 * Holds the signed-in account. parse fills it from a login response, SerialStore persists it, and
 * toUser turns it into the public UserInfo. clear blanks most fields and saves the emptied copy.
 * phoneBound, idCheckedReal and idCardState are not reset by clear. isValid treats the account as
 * usable only when both uid and state are non-empty.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import cn.m4399.operate.UserInfo;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.persist.SerialStore;

import java.io.Serializable;

import org.json.JSONObject;

@Keep
public class UserModel implements Serializable, ResponseParser {
    public static final String KEY_LOGIN_TYPE = "key_login_type";
    public static final String KEY_CLOUD_EXT = "key_cloud_ext";
    public static final String KEY_ABNORMAL_CHECK_LOGIN_TYPE = "key_abnormal_check_login_type";

    /**
     * A fixed value keeps instances saved earlier readable by SerialStore; changing it makes
     * stored copies fail to deserialize.
     */
    public static final long serialVersionUID = 8627285752132208436L;

    public String state = "";
    public String code = "";
    public String name = "";
    public String nick = "";
    public String uid = "";
    public String phone = "";
    public String server = "0";
    public String avatar = "";
    public String accessToken = "";
    public String accountType = "";
    public String greeting = "";
    public int phoneBound;
    public boolean idCheckedReal;
    public int idCardState;
    public String vipQq = "";
    public String vipQqName = "";
    public boolean idCardEditable;
    public int validateState;
    public String level;
    public String vipInfo = "";

    /**
     * Package-private and not shown by toString; set by parse and reset by clear.
     */
    boolean idChecked;

    /**
     * Updates only the in-memory fields; persist must be called for the stored copy to change.
     */
    public void change(int idCardState, boolean idCheckedReal, boolean idCardEditable, int validateState) {
        this.idCardState = idCardState;
        this.idCheckedReal = idCheckedReal;
        this.idCardEditable = idCardEditable;
        this.validateState = validateState;
    }

    public UserModel clear() {
        this.state = "";
        this.code = "";
        this.name = "";
        this.nick = "";
        this.uid = "";
        this.phone = "";
        this.server = "0";
        this.avatar = "";
        this.greeting = "";
        this.accessToken = "";
        this.accountType = "";
        this.idCardEditable = false;
        this.validateState = 0;
        this.vipQq = "";
        this.vipQqName = "";
        this.level = "";
        this.vipInfo = "";
        this.idChecked = false;

        // Saving right after blanking means a later load also sees no signed-in user.
        persist();
        return this;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(state);
    }

    @Override
    public void parse(JSONObject json) {
        // state and code keep their current values when the response omits them. Every other field
        // falls back to a default, for example uid and accountType become "" via optString.
        state = json.optString("state", state);
        code = json.optString("code", code);
        // isNull is true both for a missing key and for a JSON null, so in either case nick falls
        // back to the username.
        nick = json.isNull("nick") ? json.optString("username", "") : json.optString("nick", "");
        uid = json.optString("uid");
        phone = json.optString("bindedphone", "");
        name = json.optString("username", "");
        avatar = json.optString("avatar_middle", "");
        greeting = json.optString("hello", "");
        accessToken = json.optString("access_token", "");
        accountType = json.optString("account_type");
        // -1 marks a response without the field, which keeps it apart from an explicit 0.
        phoneBound = json.optInt("phone_bound", -1);
        idChecked = json.optBoolean("id_checked");
        idCheckedReal = json.optBoolean("id_checked_real", false);
        idCardState = json.optInt("idcard_state");
        idCardEditable = json.optBoolean("idcard_editable");
        validateState = json.optInt("validateState");
        vipQq = json.optString("vip_qq", "");
        vipQqName = json.optString("vip_qq_name", "");
        server = "0";
        JSONObject obj = json.optJSONObject("vip_info");
        // vip_info is read twice. As an object it supplies level, which is "" when vip_info is not
        // an object. As a string it stores the whole value's JSON text.
        level = obj == null ? "" : obj.optString("level");
        vipInfo = json.optString("vip_info", "");
    }

    public void persist() {
        SerialStore.save(this);
    }

    public void setServer(String serverId) {
        this.server = serverId;
    }

    @Override
    @NonNull
    public String toString() {
        return "UserModel{" +
                "state='" + state + '\'' +
                ", code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", nick='" + nick + '\'' +
                ", uid='" + uid + '\'' +
                ", phone='" + phone + '\'' +
                ", server='" + server + '\'' +
                ", avatar='" + avatar + '\'' +
                ", accessToken='" + accessToken + '\'' +
                ", accountType='" + accountType + '\'' +
                ", greeting='" + greeting + '\'' +
                ", phoneBound=" + phoneBound +
                ", idCheckedReal=" + idCheckedReal +
                ", idCardState=" + idCardState +
                ", vipQq='" + vipQq + '\'' +
                ", vipQqName='" + vipQqName + '\'' +
                ", idCardEditable=" + idCardEditable +
                ", validateState=" + validateState +
                ", level=" + level +
                '}';
    }

    public UserInfo toUser() {
        // The ID-card state is passed on only when the server's ID-card config is enabled;
        // otherwise UserInfo receives -1.
        boolean idCard = SdkProvider.getInstance().getServerInfo().idCardConfig.enabled;
        return new UserInfo(uid, name, nick, state, phone, idCheckedReal,
                idCard ? idCardState : -1, idCardEditable);
    }

    @Override
    public boolean isSuccess(int code, JSONObject ret) {
        // Only the status code decides success; both 200 and 100 pass, and the response body is
        // not checked.
        return code == 200 || code == 100;
    }
}
