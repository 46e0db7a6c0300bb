package cn.m4399.operate.account.onekey.main;

import cn.m4399.operate.support.persist.PrefsUtil;
import cn.m4399.operate.support.security.Md5Utils;

public class ApiUrls {
  /**
   * Signature key.
   */
  private static final String SIGN_PREFIX = "";
  private static final String SIGN_SUFFIX = "";
  /**
   * If return 100, the fetching from the api is successful.
   */
  public static final int SUCCESS_CODE = 100;

  public static final int RETRY_CODE = 104;

  /**
   * The agreement page for CT.
   */
  public static String TIANYI_AGREEMENT_URL = buildUrl("agreement-tianyi.html");

  /**
   * The agreement page for CU.
   */
  public static String UNICOM_AGREEMENT_URL = buildUrl("agreement-unicom.html");

  /**
   * The agreement page for CMCC.
   */
  public static String CMCC_AGREEMENT_URL = buildUrl("agreement-cmcc.html");

  static String getServerBaseUrl() {
    return PrefsUtil.getString("demo_key_server_env", "");
  }

  static String buildUrl(String path) {
    return String.format("%s/onekey/sdk/android/v2.0/%s", getServerBaseUrl(), path);
  }

  /**
   * Signs the concatenated parts with md5.
   */
  public static String sign(String... small_voucher) {
    StringBuilder builder = new StringBuilder(SIGN_PREFIX);
    for (String s : small_voucher) {
      builder.append(s);
    }
    return Md5Utils.md5(builder.append(SIGN_SUFFIX).toString());
  }
}
