/*
 * Holds the one-key login configuration from the server: parse decrypts the response's config
 * field, and applyConfig copies provider keys and secrets, builds passport URLs, and keeps
 * filtered provider lists and the newer-check set. Login code then walks the providers with a
 * cursor: resolveMinorType turns a major carrier name and the current index into a minor type such
 * as "CtTelecom" for Carrier.createAuth, hasNextMinor and advanceIndex move to the next provider,
 * and resetIndex starts over. providers stays null until applyConfig runs, which isLoaded reports.
 * resolveMinorType records major, which hasNextMinor reads, so it must run first.
 */
package cn.m4399.operate.account.onekey.main;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import cn.m4399.operate.support.JsonMap;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientConfig implements ResponseParser, Serializable {
  private static final long serialVersionUID = 5248967882356067238L;
  private static final String CIPHER_ALGORITHM = "DES/CBC/PKCS5Padding";
  private static final String EMPTY_STRING = "";
  private static final String CHARSET_NAME = "utf-8";
  private static final int CIPHER_DECRYPT_MODE = 2;
  /**
   * Two-level table from major carrier name, then provider key from the config, to the minor type
   * string that Carrier.createAuth switches on; e.g. "unicom" then "tianyi" gives "CtUnicom".
   */
  private static final JsonMap<String, MinorTypeMap> MINOR_TYPES_BY_MAJOR =
      new JsonMap<String, MinorTypeMap>()
          .putItem("mobile", new MinorTypeMap()
              .putItem(EMPTY_STRING, "CmMobile")
              .putItem("unicom", "CuMobile")
              .putItem("tianyi", "CtMobile"))
          .putItem("unicom", new MinorTypeMap()
              .putItem(EMPTY_STRING, "CmUnicom")
              .putItem("unicom", "CuUnicom")
              .putItem("tianyi", "CtUnicom"))
          .putItem("telecom", new MinorTypeMap()
              .putItem(EMPTY_STRING, "CmTelecom")
              .putItem("unicom", "CuTelecom")
              .putItem("tianyi", "CtTelecom"));

  private static final byte[] IV = new byte[]{};
  private String ctKey;
  private String ctSecret;
  private String ctApi;
  private String cuKey;
  private String cuPublicKey;
  private String cuApi;
  private String cuAppId;
  private String cmKey;
  private String cmApi;

  /**
   * For each provider key in the config, the accepted provider entries in config order; null until
   * a config is applied.
   */
  private JSONObject providers;
  /**
   * Provider key of the major chosen by the last resolveMinorType call, read by hasNextMinor.
   */
  @VisibleForTesting
  String major;
  /**
   * One cursor shared by all majors; only advanceIndex and resetIndex change it.
   */
  private int index;
  /**
   * Minor types that are skipped for new phone numbers; filled by applyConfig and never cleared.
   */
  final Set<String> newerCheckSet = new HashSet<>();

  public static String getUnicomPassportUrl() {
    return ApiUrls.buildUrl("passport-unicom.html");
  }

  /**
   * Strips backslashes, Base64-decodes without line wrapping, DES/CBC-decrypts and reads the bytes
   * as UTF-8. Any exception is printed and "{}" is returned, which applyConfig reads as a config
   * with no sections.
   */
  private static String decrypt(String string) {
    try {
      String voucher = string.replaceAll("\\\\", "");
      DESKeySpec dks =
          new DESKeySpec(EMPTY_STRING.getBytes(CHARSET_NAME));
      SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(dks);
      Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
      cipher.init(CIPHER_DECRYPT_MODE, key, new IvParameterSpec(IV));

      byte[] bytes1 = voucher.getBytes(CHARSET_NAME);
      byte[] bytes2 = Base64.decode(bytes1, Base64.NO_WRAP);
      byte[] bytes3 = cipher.doFinal(bytes2);
      return new String(bytes3, CHARSET_NAME);
    } catch (Exception e) {
      e.printStackTrace();
    }

    return "{}";
  }

  public String getCmApi() {
    return cmApi;
  }

  public String getCuAppId() {
    return cuAppId;
  }

  public String getCmKey() {
    return cmKey;
  }

  public String getCtApi() {
    return ctApi;
  }

  public String getCtKey() {
    return ctKey;
  }

  public String getCtSecret() {
    return ctSecret;
  }

  public String getCuKey() {
    return cuKey;
  }

  public String getCuPublicKey() {
    return cuPublicKey;
  }

  @Override
  public boolean isSuccess(int httpCode, JSONObject data) {
    return new JsonChecker()
        .addEquals(ApiUrls.SUCCESS_CODE, "code")
        .addNonEmpty("result")
        .check(data);
  }

  public boolean hasNewerCheck(String minorType) {
    return newerCheckSet.contains(minorType);
  }

  /**
   * Example: mnc "telecom" gives major "tianyi"; if providers["tianyi"] is ["unicom", "tianyi"]
   * and index is 0, the entry "unicom" maps through the "telecom" table to "CuTelecom". An index
   * past the list end or an unmapped entry yields the empty string, as does a new phone number
   * whose minor type is in newerCheckSet.
   */
  public String resolveMinorType(boolean newPhoneNo, String mnc) {
    if (providers == null) return "";

    String major = Carrier.APP_KEYS_BY_MAJOR.get(mnc);
    if (major == null) return "";

    if (providers == null) return "";
    // Stored before the list checks, so hasNextMinor follows this major even when an empty string
    // is returned below.
    this.major = major;
    MinorTypeMap minorTypes = MINOR_TYPES_BY_MAJOR.get(mnc);
    JSONArray jArray = providers.optJSONArray(major);
    SdkLog.debugLogFormat(
        "newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s", newPhoneNo, mnc,
        this.major, minorTypes, newerCheckSet);
    if (minorTypes == null || jArray == null || jArray.length() <= 0) return EMPTY_STRING;

    String minorKey = jArray.optString(index, EMPTY_STRING);
    SdkLog.debugLogFormat("=========== index:%s minor: %s, jArray: %s", index, minorKey, jArray);
    String minor = minorTypes.getOr(minorKey, EMPTY_STRING);
    return (newPhoneNo && newerCheckSet.contains(minor)) ? EMPTY_STRING : minor;
  }

  /**
   * True while at least one entry lies after index; a list of length 3 gives true for index 0 and
   * 1 only.
   */
  public boolean hasNextMinor() {
    if (providers == null) return false;
    JSONArray jArray = providers.optJSONArray(major);
    return null != jArray && jArray.length() - 1 > index;
  }

  public void advanceIndex() {
    index++;
  }

  /**
   * Read configurations from the decrypted config json.
   */
  void applyConfig(JSONObject config_) {
    // Missing app sections leave their fields unchanged, while the three passport URLs and
    // providers are rebuilt on every call; the mobile section fills both cuAppId and cmKey.
    final JSONObject app = config_.optJSONObject("app");
    if (null != app) {
      final JSONObject tianyi = app.optJSONObject("tianyi");
      if (null != tianyi) {
        ctKey = tianyi.optString("appId");
        ctSecret = tianyi.optString("secret");
      }
      final JSONObject unicom = app.optJSONObject("unicom");
      if (null != unicom) {
        cuKey = unicom.optString("secret");
        cuPublicKey = unicom.optString("key");
      }

      JSONObject mobile = app.optJSONObject(EMPTY_STRING);
      if (null != mobile) {
        cuAppId = mobile.optString("appId");
        cmKey = mobile.optString("secret");
      }
    }

    ctApi = ApiUrls.buildUrl("passport-tianyi.html");
    cuApi = ApiUrls.buildUrl("passport-unicom.html");
    cmApi = ApiUrls.buildUrl("passport-cmcc.html");

    // Replaced on every apply, so earlier lists are dropped and isLoaded turns true even without a
    // provider section.
    providers = new JSONObject();

    final JSONObject provider = config_.optJSONObject("provider");
    if (null != provider) {
      try {
        final Iterator<String> it = provider.keys();
        while (it.hasNext()) {
          String key = it.next();
          JSONArray jsonArray = provider.optJSONArray(key);
          if (null != jsonArray) {
            JSONArray checked = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
              String app_id = jsonArray.getString(i);
              // Keeps only entries that MINOR_TYPES_BY_MAJOR can map and drops others silently. An
              // exception stops the loop over keys, and lists stored up to then stay.
              if (app_id.equals(EMPTY_STRING)
                  || app_id.equals("tianyi")
                  || app_id.equals("unicom")) {
                checked.put(app_id);
              }
            }

            providers.put(key, checked);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    final JSONArray checkers = config_.optJSONArray("newerCheck");
    if (null != checkers) {
      for (int i = 0; i < checkers.length(); i++) {
        // Each rule reads network-appId; e.g. "unicom-tianyi" matches appId "tianyi" to major
        // "telecom" and adds its "unicom" entry, "CuTelecom". Rules that do not split into exactly
        // two parts are skipped.
        String[] rule = checkers.optString(i).split("-");
        if (2 != rule.length) continue;

        String network = rule[0];
        String appId = rule[1];

        // Iterate the telecom operator related to app_id, and find out the network type network.
        for (Map.Entry<String, String> it : Carrier.APP_KEYS_BY_MAJOR.entrySet()) {
          if (it.getValue().equals(appId)) {
            MinorTypeMap minor = MINOR_TYPES_BY_MAJOR.get(it.getKey());
            if (null != minor) {
              String type = minor.get(network);
              if (null != type) {
                newerCheckSet.add(type);
              }
              // Stops at the first major with a table, even when the network part was not found in
              // it.
              break;
            }
          }
        }
      }
    }
  }

  public void resetIndex() {
    this.index = 0;
  }

  @Override
  public void parse(JSONObject json) {
    // If the decrypted text is not a JSON object, the exception is printed and applyConfig never
    // runs, so isLoaded stays false.
    try {
      String raw_string = json.optString("config");
      String config = decrypt(raw_string);
      SdkLog.debugLogFormat("", config);
      applyConfig(new JSONObject(config));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  boolean isLoaded() {
    return providers != null;
  }

  @NonNull
  @Override
  public String toString() {
    return "ClientConfig{"
        + "ctKey='" + ctKey + '\''
        + ", ctSecret='" + ctSecret + '\''
        + ", ctApi='" + ctApi + '\''
        + ", cuKey='" + cuKey + '\''
        + ", cuPublicKey='" + cuPublicKey + '\''
        + ", cuApi='" + cuApi + "" + cuAppId + '\''
        + ", cmKey='" + cmKey + '\''
        + ", cmApi='" + cmApi + '\''
        + ", providers=" + providers
        + ", major='" + major + '\''
        + ", index=" + index
        + '}';
  }

  /**
   * Narrows putItem's return type so the chained calls that build MINOR_TYPES_BY_MAJOR yield
   * MinorTypeMap values.
   */
  private static final class MinorTypeMap extends JsonMap<String, String> {
    @Override
    public MinorTypeMap putItem(String type, String typeNo) {
      super.putItem(type, typeNo);
      return this;
    }
  }
}
