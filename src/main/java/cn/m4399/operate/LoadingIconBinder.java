package cn.m4399.operate;

import cn.m4399.operate.support.ResUtils;

/**
 * Picks the loading icon from the parsed "src" attribute, falling back to the default icon.
 */
class LoadingIconBinder extends XmlAttrParser {
    int iconRes;

    @Override
    void onAttribute(String name, String value, int resourceId) {
        if ("src".equals(name)) {
            iconRes = resourceId;
        }
        // Runs for every accepted attribute, so the default icon fills in until a "src" attribute
        // with a nonzero resource id arrives.
        if (iconRes == 0) {
            iconRes = ResUtils.getDrawableId("ct_account_login_loading_icon");
        }
    }

    @Override
    boolean acceptsAttribute(int attributeId) {
        return ResUtils.getIdId("ct_account_login_loading") == attributeId;
    }
}
