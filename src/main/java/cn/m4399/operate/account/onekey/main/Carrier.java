/*
 * Identifies the device's mobile carrier from the SIM operator code and supplies per-carrier UI
 * resources, agreement URLs and login provider construction. detectCarrier reads the code through
 * getSimOperator and maps fixed code lists to one of four constants, which callers then query for
 * logo, title and agreement URL. Other answers with a system drawable, an empty URL and no auth
 * object. APP_KEYS_BY_MAJOR is shared with ClientConfig, which uses it to choose which provider
 * list to read.
 */
package cn.m4399.operate.account.onekey.main;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.m4399.operate.CmccLoginProvider;
import cn.m4399.operate.CtUnionLogin;
import cn.m4399.operate.OperatorAuthApi;
import cn.m4399.operate.account.onekey.cu.CuLogin;
import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.SdkLog;

public enum Carrier {
  /**
   * Carriers: Mobile, unicom, telecom, unknown.
   */
  Mobile {
    @Override
    public int getDefaultLogo() {
      return ResUtils.getDrawableId("mobile_account_default_app_logo");
    }

    @Override
    public int getTitleRes() {
      return ResUtils.getStringId("m4399_login_sp_mobile");
    }

    @Override
    public String getAgreementUrl() {
      return ApiUrls.CMCC_AGREEMENT_URL;
    }
  },

  Unicom {
    @Override
    public int getDefaultLogo() {
      return ResUtils.getDrawableId("unicom_account_default_app_logo");
    }

    @Override
    public int getTitleRes() {
      return ResUtils.getStringId("m4399_login_sp_unicom");
    }

    @Override
    public String getAgreementUrl() {
      return ApiUrls.UNICOM_AGREEMENT_URL;
    }
  },

  Telecom {
    @Override
    public int getDefaultLogo() {
      return ResUtils.getDrawableId("ct_account_default_app_logo");
    }

    @Override
    public int getTitleRes() {
      return ResUtils.getStringId("m4399_login_sp_telecom");
    }


    @Override
    public String getAgreementUrl() {
      return ApiUrls.TIANYI_AGREEMENT_URL;
    }
  },

  Other {
    @Override
    public int getTitleRes() {
      return ResUtils.getStringId("m4399_login_sp_other");
    }

    @Override
    public int getDefaultLogo() {
      return android.R.drawable.alert_dark_frame;
    }

    // Replaces the prefix-based choice, so an unknown carrier gets no login provider whatever the
    // arguments are.
    @Override
    public OperatorAuthApi createAuth(String appId, String maxFailures) {
      return null;
    }

    @Override
    public String getAgreementUrl() {
      return "";
    }
  };

  /**
   * Maps a major carrier name to the provider key used in the config's provider and newerCheck
   * data, e.g. "telecom" gives "tianyi". ClientConfig looks it up by key in resolveMinorType and
   * by value in applyConfig.
   */
  public static final JsonMap<String, String> APP_KEYS_BY_MAJOR =
      new JsonMap<String, String>()
          .putItem("mobile", "")
          .putItem("unicom", "")
          .putItem("telecom", "tianyi");

  /**
   * Any code outside the three lists, including the empty string from getSimOperator, yields
   * Other.
   */
  public static Carrier detectCarrier() {
    String code = getSimOperator();

    if ("46000".equals(code)
        || "46002".equals(code)
        || "46004".equals(code)
        || "46007".equals(code)) {
      return Mobile;
    } else if ("46001".equals(code)
        || "46006".equals(code)
        || "46009".equals(code)) {
      return Unicom;
    } else if ("46003".equals(code)
        || "46005".equals(code)
        || "46011".equals(code)) {
      return Telecom;
    } else {
      return Other;
    }
  }

  /**
   * Uses the same code lists as detectCarrier but returns provider key names, e.g. "46003" gives
   * "tianyi"; unlisted codes give "unknown".
   */
  public static String getCarrierNameByMnc(String mnc) {
    if ("46000".equals(mnc)
        || "46002".equals(mnc)
        || "46004".equals(mnc)
        || "46007".equals(mnc)) {
      return "";
    } else if ("46001".equals(mnc)
        || "46006".equals(mnc)
        || "46009".equals(mnc)) {
      return "unicom";
    } else if ("46003".equals(mnc)
        || "46005".equals(mnc)
        || "46011".equals(mnc)) {
      return "tianyi";
    } else {
      return "unknown";
    }
  }

  public static void logLoginInfo(int resId) {
    // The carrier is detected again on every call, so the logged title follows the current SIM.
    String s1 = ResUtils.getString2(Carrier.detectCarrier().getTitleRes());
    String s2 = ResUtils.getString2(resId);
    SdkLog.forceLogError(ResUtils.getStringFormat(
        ResUtils.getStringId("m4399_login_3rd_info"), s1, s2));
  }

  public static String getSimOperator() {
    TelephonyManager telephonyManager = (TelephonyManager) SdkCore.getAppContext()
        .getSystemService(Context.TELEPHONY_SERVICE);
    // Falls back to the empty string when the telephony service is unavailable.
    if (telephonyManager != null) {
      return telephonyManager.getSimOperator();
    }
    return "";
  }

  public abstract int getDefaultLogo();

  /**
   * Picks the provider class from the prefix of app_key (Cm, Ct or Cu), matching the minor type
   * strings ClientConfig.resolveMinorType returns; the carrier suffix only decides which case
   * matches. Any other value, including an empty string, gives null. app_key must not be null,
   * because a switch on a null string throws NullPointerException.
   */
  public OperatorAuthApi createAuth(String app_key, String app_id) {
    switch (app_key) {
      case "CmMobile":
      case "CmUnicom":
      case "CmTelecom":
        return new CmccLoginProvider(app_key, app_id);
      case "CtMobile":
      case "CtUnicom":
      case "CtTelecom":
        return new CtUnionLogin(app_key, app_id);
      case "CuMobile":
      case "CuUnicom":
      case "CuTelecom":
        return new CuLogin(app_key, app_id);
      default:
        return null;
    }
  }

  public abstract int getTitleRes();

  public abstract String getAgreementUrl();
}
