/*
 * A plain holder filled in place. parse, setFuncSwitch and setSdkCheck each write their own set of
 * nested holder objects, so code that keeps a reference to a group, or to any of its alias fields,
 * sees the values of the latest load. Missing or non-object keys are swapped for an empty
 * JSONObject by the obj helpers, so the opt calls fall back to their defaults instead of throwing.
 * isSuccess is the ResponseParser check of a body. The three fill methods touch disjoint fields,
 * so their order does not matter.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.GameBoxDownloader;
import cn.m4399.operate.support.network.ResponseParser;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The game's server configuration, loaded at init: conf.html's "result" (parse), func-switch's
 * on/off switches (setFuncSwitch) and conf-init's "sdk_check" (setSdkCheck). Each value is read
 * from one key. Several callers name one group by several fields; those fields hold the same
 * instance, so a value never has two copies. Every group exists (switched off) when its key is
 * missing.
 */
public class AppConfig implements ResponseParser {
    /**
     * parse passes the current value as optString's fallback, so a response without game_key keeps
     * the previous key rather than resetting it.
     */
    public String gameKey = "";

    /** The game: client id, game-box ids, name and team. */
    public final ClientInfo gameInfo = new ClientInfo();
    /**
     * gameInfo and its nine alias fields all reference one ClientInfo object; a write through any
     * of them is visible through all the others.
     */
    public final ClientInfo game = gameInfo, clientInfo = gameInfo, app = gameInfo, oauth = gameInfo,
            communityInfo = gameInfo, community = gameInfo, boxInfo = gameInfo, gameBoxInfo = gameInfo,
            gameBoxConfig = gameInfo;
    /**
     * Only appKey, taken from the response's quick_login object, is stored here.
     */
    public final ServerConfig serverConfig = new ServerConfig();

    /** The account's agreement protocol, login popup and avatar URL rule. */
    public final AvatarRule avatarRule = new AvatarRule();
    /**
     * Same AvatarRule object as avatarRule, not a copy.
     */
    public final AvatarRule accountConfig = avatarRule;

    public final UpgradeConfig upgrade = new UpgradeConfig();
    /**
     * Both names reference the upgrade object.
     */
    public final UpgradeConfig upgradeConfig = upgrade, updateConfig = upgrade;
    public final MaintainConfig maintain = new MaintainConfig();
    /**
     * Filled by setSdkCheck; unlike most groups this field is not final, so it can be swapped for
     * another InitIssueInfo as well as filled in.
     */
    public InitIssueInfo lintInfo = new InitIssueInfo();

    /**
     * Seven single-flag switches written by setFuncSwitch; each stays false until that call and
     * turns false again when a later call lacks its key.
     */
    public final Switch notchConfig = new Switch(), agreement = new Switch(), payConfig = new Switch(),
            idCardConfig = new Switch(), paidCheck = new Switch(), statistics = new Switch(),
            commentOption = new Switch();
    /**
     * Holds the game-box and activation flags, also set by setFuncSwitch.
     */
    public final Switches switches = new Switches();

    public final Heartbeat heartbeat = new Heartbeat();
    public final KickConfig kick = new KickConfig();
    public final LoginPolicy login = new LoginPolicy();
    public final AntiAddiction antiAddiction = new AntiAddiction();
    public final Link config = new Link();
    public final ActivationConfig activation = new ActivationConfig();

    public final Contacts contacts = new Contacts();
    /**
     * Alias of contacts.
     */
    public final Contacts support = contacts;
    public final ServiceInfo customerService = new ServiceInfo();
    public final FabHide fabHide = new FabHide();
    public final ServiceInfo assist = new ServiceInfo();
    public final CouponConfig coupon = new CouponConfig();
    /**
     * Both names reference the coupon object.
     */
    public final CouponConfig couponConfig = coupon, couponPage = coupon;
    public final StatConfig statConfig = new StatConfig();
    public final PayInfo payInfo = new PayInfo();
    public final GameBox gameBox = new GameBox();

    @Override
    public boolean isSuccess(int statusCode, JSONObject body) {
        // optInt gives 0 for a missing code, and optJSONObject gives null for a missing or
        // non-object result, so both must be present; for example {"code":200,"result":[]} fails
        // because result is an array.
        return body != null && body.optInt("code") == 200 && body.optJSONObject("result") != null;
    }

    /**
     * Gets conf.html's "result" object.
     */
    @Override
    public void parse(JSONObject r) {
        gameKey = r.optString("game_key", gameKey);

        // obj never returns null: a missing or non-object "game" becomes an empty object, so each
        // read below falls back to its default of empty string, 0 or false.
        JSONObject o = obj(r, "game");
        gameInfo.clientId = o.optString("client_id");
        gameInfo.gameId = o.optInt("game_id");
        gameInfo.gameName = o.optString("game_name");
        gameInfo.team = o.optString("team");
        gameInfo.circleId = o.optInt("circle_id");
        gameInfo.forumsId = o.optInt("forum_id");
        gameInfo.giftId = o.optString("gift_id");
        gameInfo.activityCount = o.optInt("activity_count");
        gameInfo.hasForum = o.optBoolean("has_forum");
        serverConfig.appKey = obj(r, "quick_login").optString("app_key");

        o = obj(r, "account");
        avatarRule.protocol = o.optString("protocol");
        avatarRule.loginPopupEnabled = o.optBoolean("login_popup");
        avatarRule.alwaysClosePopup = o.optBoolean("always_close_popup");
        avatarRule.from = o.optString("avatar_from");
        avatarRule.to = o.optString("avatar_to");

        o = obj(r, "upgrade");
        upgrade.enabled = o.optBoolean("enabled");
        upgrade.skipQuickCheck = o.optBoolean("skip_quick_check");
        upgrade.customized = o.optBoolean("customized");
        upgrade.jumpBoxEnabled = o.optBoolean("jump_box");
        // The jump texts live in an object nested inside upgrade, so they are read from o, not
        // from r.
        JSONObject jump = obj(o, "jump");
        upgrade.jump.title = jump.optString("title");
        upgrade.jump.jumpText = jump.optString("jump_text");
        upgrade.jump.pauseText = jump.optString("pause_text");

        o = obj(r, "maintain");
        maintain.enabled = o.optBoolean("enabled");
        maintain.active = o.optBoolean("active");
        maintain.url = o.optString("url");
        maintain.title = o.optString("title");
        maintain.closable = o.optBoolean("closable");

        o = obj(r, "heartbeat");
        heartbeat.url = o.optString("url");
        // A missing interval yields 75, the field's initial value, rather than 0; kick.interval
        // below does the same with 30.
        heartbeat.interval = o.optInt("interval", 75);
        heartbeat.ptid = o.optString("ptid");
        heartbeat.secret = o.optString("secret");
        heartbeat.signRequired = o.optBoolean("sign_required");
        // maxRetry and delaySeconds have no explicit fallback and read as 0 when absent.
        heartbeat.maxRetry = o.optInt("max_retry");
        heartbeat.delaySeconds = o.optInt("delay_seconds");
        o = obj(r, "kick");
        kick.enabled = o.optBoolean("enabled");
        kick.interval = o.optInt("interval", 30);

        o = obj(r, "login");
        login.enabled = o.optBoolean("enabled");
        login.maxCount = o.optInt("max_count");
        login.title = o.optString("title");
        login.message = o.optString("message");
        // When the array is absent, login.buttons is left as it was, which is null before any
        // response has had one. When present, it is rebuilt to the array's length, and a
        // non-object element still yields a Button whose text and action are empty strings.
        JSONArray buttons = o.optJSONArray("buttons");
        if (buttons != null) {
            login.buttons = new LoginPolicy.Button[buttons.length()];
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject b = obj(buttons.optJSONObject(i));
                login.buttons[i] = new LoginPolicy.Button();
                login.buttons[i].text = b.optString("text");
                login.buttons[i].action = b.optString("action");
            }
        }
        antiAddiction.forceLogout = obj(r, "anti_addiction").optBoolean("force_logout");
        // The auth object's url goes into the Link held by config.
        config.url = obj(r, "auth").optString("url");
        o = obj(r, "activation");
        activation.enabled = o.optBoolean("enabled");
        activation.title = o.optString("title");
        activation.buttonText = o.optString("button_text");

        o = obj(r, "contacts");
        // contact returns null for a missing entry, so qq and tel can be null after a load, unlike
        // the other groups' fields.
        contacts.qq = contact(o.optJSONObject("qq"));
        contacts.tel = contact(o.optJSONObject("tel"));
        // phone is pointed at the same Contact as tel, including when that is null.
        contacts.phone = contacts.tel;
        o = obj(r, "customer_service");
        customerService.enabled = o.optBoolean("enabled");
        customerService.url = o.optString("url");
        o = obj(r, "fab_hide");
        fabHide.optionOneImage = o.optString("option_one_image");
        fabHide.optionOneText = o.optString("option_one_text");
        fabHide.optionTwoImage = o.optString("option_two_image");
        fabHide.optionTwoText = o.optString("option_two_text");
        o = obj(r, "assist");
        assist.enabled = o.optBoolean("enabled");
        assist.url = o.optString("url");
        o = obj(r, "coupon");
        coupon.url = o.optString("url");
        coupon.listUrl = o.optString("list_url");
        coupon.newCouponUrl = o.optString("new_url");
        statConfig.clickUrl = obj(r, "stat").optString("click_url");
        payInfo.body = obj(r, "pay").optString("body");
        o = obj(r, "game_box");
        gameBox.forced = o.optBoolean("forced");
        gameBox.preferred = o.optBoolean("preferred");
        gameBox.downloadUrl = o.optString("download_url");
        // The game_box object, or its empty placeholder, is also handed to GameBoxDownloader.init.
        new GameBoxDownloader().init(o);
        new GameBoxDownloader().resolveRedirect();
    }

    /**
     * func-switch.html's "result": one on/off value per feature.
     */
    public void setFuncSwitch(JSONObject r) {
        // r must be non-null. Each of the nine flags is read with optBoolean, so a missing key
        // switches that feature off, and every call overwrites all nine.
        notchConfig.enabled = r.optBoolean("notch");
        agreement.enabled = r.optBoolean("agreement");
        payConfig.enabled = r.optBoolean("pay");
        idCardConfig.enabled = r.optBoolean("id_card");
        paidCheck.enabled = r.optBoolean("paid_check");
        statistics.enabled = r.optBoolean("statistics");
        commentOption.enabled = r.optBoolean("comment");
        switches.gameBoxEnabled = r.optBoolean("game_box");
        // activation is package-private and read through useActivationPresenter.
        switches.activation = r.optBoolean("activation");
    }

    /**
     * conf-init.html's "sdk_check": how the integration checks at init report their issues.
     */
    public void setSdkCheck(JSONObject sdkCheck) {
        // sdkCheck must be non-null; keys that are missing give false or empty strings,
        // overwriting earlier values.
        lintInfo.showDialog = sdkCheck.optBoolean("show_dialog");
        lintInfo.title = sdkCheck.optString("title");
        lintInfo.message = sdkCheck.optString("message");
        lintInfo.helpUrl = sdkCheck.optString("help_url");
        lintInfo.wikiUrl = sdkCheck.optString("wiki_url");
    }

    /**
     * optJSONObject yields null when the key is missing or its value is not an object; the
     * one-argument overload then substitutes a fresh empty object, which is never stored back into
     * parent.
     */
    private static JSONObject obj(JSONObject parent, String key) {
        return obj(parent.optJSONObject(key));
    }

    private static JSONObject obj(JSONObject o) {
        return o == null ? new JSONObject() : o;
    }

    /**
     * Unlike obj, this keeps null for a missing entry instead of substituting an empty Contact.
     */
    private static Contacts.Contact contact(JSONObject o) {
        if (o == null) {
            return null;
        }
        Contacts.Contact c = new Contacts.Contact();
        c.title = o.optString("title");
        c.number = o.optString("number");
        return c;
    }

    /**
     * Strings start empty and numbers at 0, so reads before parse give those defaults rather than
     * null.
     */
    public static class ClientInfo {
        public String clientId = "";
        public int gameId;
        public String gameName = "";
        public String team = "";
        public int circleId;
        public int forumsId;
        public String giftId = "";
        public int activityCount;
        public boolean hasForum;
    }

    public static class ServerConfig {
        public String appKey = "";
    }

    public static class AvatarRule {
        public String protocol = "";
        public boolean loginPopupEnabled;
        public boolean alwaysClosePopup;
        public String from = "";
        public String to = "";
    }

    public static class UpgradeConfig {
        public boolean enabled;
        public boolean skipQuickCheck;
        public boolean customized;
        public boolean jumpBoxEnabled;
        /**
         * Final nested holder; parse fills its fields in place.
         */
        public final UpgradeInfo jump = new UpgradeInfo();

        public static class UpgradeInfo {
            public String title = "";
            public String jumpText = "";
            public String pauseText = "";
        }
    }

    public static class MaintainConfig {
        public boolean enabled;
        public boolean active;
        public String url = "";
        public String title = "";
        public boolean closable;
    }

    public static class InitIssueInfo {
        public boolean showDialog;
        public String title = "";
        public String message = "";
        public String helpUrl = "";
        public String wikiUrl = "";
    }

    public static class Switch {
        public boolean enabled;
    }

    public static class Switches {
        public boolean gameBoxEnabled;
        boolean activation;

        /**
         * True only after setFuncSwitch has read a true activation flag.
         */
        public boolean useActivationPresenter() {
            return activation;
        }
    }

    public static class Heartbeat {
        public String url = "";
        public int interval = 75;
        public String ptid = "";
        public String secret = "";
        public boolean signRequired;
        public int maxRetry;
        public int delaySeconds;
    }

    public static class KickConfig {
        public boolean enabled;
        public int interval = 30;
    }

    public static class LoginPolicy {
        public boolean enabled;
        public int maxCount;
        public String title = "";
        public String message = "";
        /**
         * null until a response carries a buttons array.
         */
        public Button[] buttons;

        public static class Button {
            public String text;
            public String action;
        }
    }

    public static class AntiAddiction {
        public boolean forceLogout;
    }

    public static class Link {
        public String url = "";
    }

    public static class ActivationConfig {
        public boolean enabled;
        public String title = "";
        public String buttonText = "";
    }

    public static class Contacts {
        public Contact qq;
        public Contact tel;
        /**
         * After parse this references the same Contact as tel.
         */
        public Contact phone;

        public static class Contact {
            public String title;
            public String number;
        }
    }

    public static class ServiceInfo {
        public boolean enabled;
        public String url = "";
    }

    public static class FabHide {
        public String optionOneImage = "";
        public String optionOneText = "";
        public String optionTwoImage = "";
        public String optionTwoText = "";
    }

    public static class CouponConfig {
        public String url = "";
        public String listUrl = "";
        public String newCouponUrl = "";
    }

    public static class StatConfig {
        public String clickUrl = "";
    }

    public static class PayInfo {
        public String body = "";
    }

    public static class GameBox {
        public boolean forced;
        public boolean preferred;
        public String downloadUrl = "";
    }
}
