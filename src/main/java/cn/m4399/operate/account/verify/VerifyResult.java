package cn.m4399.operate.account.verify;

import cn.m4399.operate.support.JsonMap;

public class VerifyResult extends JsonMap<String, String> {
    @Override
    public VerifyResult putItem(String key, String value) {
        super.putItem(key, value);
        return this;
    }

    /** The verification result as sent in the "captcha" parameter. */
    public String getCaptcha() {
        return toJsonString();
    }
}
