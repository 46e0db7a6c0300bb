/*
 * Collects the login button's height, margins and background from parsed layout attributes. It
 * accepts only attributes of the view whose id matches the login button id.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;

/**
 * Style of the login button.
 */
class LoginButtonStyle extends XmlAttrParser {
    int height;
    int marginTop;
    int marginLeft;
    int marginRight;
    String background;

    @Override
    void onAttribute(String key, String value, int id) {
        if ("layout_height".equals(key)) {
            this.height = parseDimen(value, 42);
        } else if ("background".equals(key)) {
            this.background = getResourceName(id, "ct_account_auth_login_btn_selector");
        } else if ("layout_marginTop".equals(key)) {
            int spread = parseDimen(value,
                    ResUtils.getDimensionPixelOffset2(
                            ResUtils.getDimenId("ct_margin_top_app_logo")));
            // The top margin is the parsed value plus a quarter of the screen height plus 48. For
            // example, a spread of 60 on a 1920-pixel-high screen gives 60 + 480 + 48 = 588.
            this.marginTop = spread + (XmlAttrParser.screenHeight >> 2) + 48;
        } else if ("layout_marginLeft".equals(key)) {
            this.marginLeft = parseDimen(value, 20);
        } else if ("layout_marginRight".equals(key)) {
            this.marginRight = parseDimen(value, 20);
        }
        // This check runs after every attribute. Until a top margin is parsed, the field holds a
        // fallback of a quarter of the screen height plus 84, for example 480 + 84 = 564 on a
        // 1920-pixel screen. A later layout_marginTop attribute replaces the fallback.
        if (this.marginTop == 0) {
            this.marginTop = (XmlAttrParser.screenHeight >> 2) + 42 + 42;
        }
    }

    @Override
    public boolean acceptsAttribute(int id) {
        return ResUtils.getIdId("ct_account_login_btn") == id;
    }

    @NonNull
    @Override
    public String toString() {
        return "$classname{" +
                "height=" + height +
                ", marginTop=" + marginTop +
                ", marginLeft=" + marginLeft +
                ", marginRight=" + marginRight +
                ", background='" + background + '\'' +
                '}';
    }
}
