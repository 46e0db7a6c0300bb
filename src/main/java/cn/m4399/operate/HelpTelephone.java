/*
 * Reads the support phone number from SdkProvider's server config, either to show it or to dial
 * it. getHelpTel replaces each comma with a string resource; dialHelpTel builds a tel: URI and
 * starts ACTION_DIAL.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.UiHelper;

public class HelpTelephone {
    public static String getHelpTel() {
        String pattern = ResUtils.getString(ResUtils.getStringId("m4399_ope_pay_help_tel_forwarding"));
        return readServiceTel().replace(",", pattern);
    }

    public static void dialHelpTel(Activity activity) {
        String dialStr = String.format("tel:%s", readServiceTel());
        UiHelper.startActivityWithTransition(activity,
                new Intent(Intent.ACTION_DIAL, Uri.parse(dialStr)));
    }

    private static String readServiceTel() {
        AppConfig appConfig = SdkProvider.getInstance().getServerInfo();
        if (appConfig != null && appConfig.support != null && appConfig.support.phone != null) {
            return appConfig.support.phone.number;
        }
        // Any missing link in the config chain yields "", so callers get "" or "tel:" rather than
        // null.
        return "";
    }
}
