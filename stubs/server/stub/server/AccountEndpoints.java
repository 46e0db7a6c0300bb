package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the account servers: login labels (agreement, quick-login switch, login popup,
 * captcha tips), oauth with the web login page (username and password, accounts kept in
 * StubServer.users), the oauth callback and the refresh-token exchange, the one-key labels and
 * carrier token exchange, jigsaw / click / SMS verification, agreement and protocol notices, the
 * game protocol, bind-phone URL and state, the abnormal-login check, the heartbeat, logout and the
 * notice list. Everything is computed from the request and the state kept here.
 * <p>
 * Settings read (StubServer.settings): account.agreement ("0" = no agreement label),
 * account.verify (jigsaw | click | sms | popup: the sign-in asks for that verification first),
 * account.quick ("1" = one-key login switched on), account.popup ("0" = no login popup label),
 * account.bindphone ("1" = the login asks to bind a phone), account.abnormal ("1" = the abnormal
 * check kicks), account.login_page_down (main | all: the web login page's main / both addresses answer 503),
 * account.heartbeat (a code the heartbeat answers, e.g. 606), account.notices ("1" =
 * notices after login), protocol (the current privacy protocol, as the start-up config gives it).
 */
public final class AccountEndpoints {
    private static final String WEB = "https://m.sdkapi.example/openapi/";
    /** Devices that accepted the login agreement / the privacy protocol. */
    static final Set<String> agreed = ConcurrentHashMap.newKeySet();
    /** One-time codes the web login page hands to the oauth callback: code -> uid. */
    static final Map<String, String> authCodes = new ConcurrentHashMap<>();
    /** Refresh tokens (one-key, game box): token -> uid. */
    static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** Captchas: id -> the x offset (jigsaw) or the points "x,y;x,y" (click) or image code (sms). */
    static final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Tokens of passed verifications. */
    static final Set<String> passed = ConcurrentHashMap.newKeySet();
    /** SMS codes sent: phone parameter -> code. */
    public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Game protocol version agreed per device. */
    static final Map<String, String> gameProtocol = new ConcurrentHashMap<>();
    static final Map<String, String> closedNotices = new ConcurrentHashMap<>();

    private AccountEndpoints() {
    }

    static void register(StubServer s) {
        StubServer.Handler label = c -> label(s, c);
        for (String host : new String[]{"sdk.example", "m.sdkapi.example", "m.gameservice.example", "m.gamesdk.example"}) {
            s.route(host, "/openapiv2/label-index.html", label);
        }
        s.route("/openapiv2/oauth.html", c -> oauth(s, c));
        s.route("/openapi/oauth-login.html", c -> {
            String down = s.setting("account.login_page_down", "");
            return down.equals("all") || down.equals("main") && c.param("backup") == null ? Reply.status(503) : loginPage(c, null);
        });
        s.route("/openapi/oauth-login-submit.html", c -> submit(s, c));
        s.route("/openapi/oauth-callback.html", c -> callback(s, c));
        s.route("/openapiv2/oauth-getinfobyrefresh.html", c -> refresh(s, c));
        s.route("/openapiv2/oauth-out.html", c -> {
            String uid = s.states.remove(str(c.param("state")));
            return Reply.ok(uid == null ? 99 : 200, uid == null ? "state unknown" : "logged out", null);
        });
        s.route("/openapiv2/oauth-oneKeyEnter.html", c -> Reply.ok(200, "ok", new JSONObject()
                .put("agreement_checked", 1).put("pre_protocol", "登录即同意%1$s")
                .put("privacies", new JSONArray().put(new JSONObject().put("name", "用户协议").put("url", WEB + "agreement.html")))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "账号登录").put("url", WEB + "oauth-login.html"))
                        .put(new JSONObject().put("name", "短信登录").put("url", WEB + "oauth-login.html?sms=1")))));
        s.route("/onekey/sdk/android/v2.0/passport-config.html", c -> Reply.ok(100, "ok", new JSONObject()
                .put("config", Base64.getEncoder().encodeToString(("config of " + c.param("clientId")).getBytes(StandardCharsets.UTF_8)))));
        for (String carrier : new String[]{"tianyi", "unicom", "cmcc"}) {
            s.route("/onekey/sdk/android/v2.0/passport-" + carrier + ".html", c -> passport(s, c));
        }
        s.route("/openapiv2/protocol-notice.html", c -> {
            String latest = s.setting("protocol", "protocol-v1");
            if (latest.equals(c.param("protocol"))) {
                return Reply.ok(200, "agreed", null);
            }
            return Reply.ok(200, "ok", new JSONObject().put("title", "隐私政策更新").put("content", "隐私政策已更新到 " + latest)
                    .put("read", "请阅读后同意").put("buttons", new JSONArray()
                            .put(new JSONObject().put("name", "不同意").put("func", "cancel"))
                            .put(new JSONObject().put("name", "同意").put("func", "ok"))));
        });
        s.route("/openapiv2/protocol-agree.html", c -> {
            agreed.add(str(c.param("device")));
            return Reply.ok(200, "agreed " + c.param("protocol"), null);
        });
        s.route("/openapiv2/gameProtocol-index.html", c -> {
            int latest = Integer.parseInt(s.setting("account.game_protocol", "1"));
            if (Integer.parseInt(str(c.param("version"), "0")) >= latest) {
                return Reply.ok(160001, "protocol already agreed", null);
            }
            return Reply.ok(200, "ok", new JSONObject().put("version", latest).put("title", "游戏协议")
                    .put("content", "游戏协议第 " + latest + " 版").put("btn_ok", new JSONObject().put("name", "同意"))
                    .put("btn_cancel", new JSONObject().put("name", "拒绝"))
                    .put("reject", new JSONObject().put("content", "不同意协议将无法进入游戏")
                            .put("btn_ok", new JSONObject().put("name", "再看看")).put("btn_cancel", new JSONObject().put("name", "退出游戏"))));
        });
        s.route("/openapiv2/gameProtocol-agree.html", c -> {
            gameProtocol.put(str(c.param("device")), str(c.param("version")));
            return Reply.ok(200, "agreed", null);
        });
        s.route("m.4399api.com", "/openapiv2/oauth-geturl.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            if (u == null) {
                return Reply.ok(606, "请重新登录", null);
            }
            if (!u.optString("bindedphone").isEmpty()) {
                return Reply.ok(201, "已绑定手机", null);
            }
            return Reply.ok(200, "ok", new JSONObject().put("url", WEB + "bind-phone.html?state=" + enc(c.param("state"))));
        });
        s.route("/openapi/bind-phone.html", c -> Reply.html("<html><body><form action='" + WEB
                + "bind-phone-submit.html'><input type='hidden' name='state' value='" + str(c.param("state"))
                + "'/><input name='phone'/><button>绑定</button></form></body></html>"));
        s.route("/openapi/bind-phone-submit.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            String phone = str(c.param("phone"));
            if (u == null || !phone.matches("1\\d{10}")) {
                return Reply.ok(10211, "手机号错误", null);
            }
            u.put("bindedphone", phone.substring(0, 3) + "****" + phone.substring(7)).put("phone_bound", 1);
            return Reply.ok(200, "绑定成功", null);
        });
        s.route("m.4399api.com", "/openapiv2/oauth-userInfoCheck.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            if (u == null) {
                return Reply.ok(606, "账号已在其他设备登录", null);
            }
            return Reply.ok(200, "ok", new JSONObject().put("bind_phone", u.optString("bindedphone").isEmpty() ? "0" : "1"));
        });
        s.route("m.4399api.com", "/openapiv2/oauth-abnormalCheck.html", c -> {
            if (s.userOfState(c.param("state")) != null && !"1".equals(s.setting("account.abnormal", "0"))) {
                return Reply.ok(200, "normal", null);
            }
            return Reply.ok(105, "abnormal", new JSONObject().put("content", "账号在其他设备登录，即将退出")
                    .put("btn_ok", "知道了").put("time", 5));
        });
        s.route("/openapiv2/heartbeat.html", c -> {
            int code = Integer.parseInt(s.setting("account.heartbeat", "200"));
            return Reply.ok(code, code == 200 ? "beat " + c.param("action") : "账号已在其他设备登录",
                    new JSONObject().put("msg", code == 200 ? "" : "账号已在其他设备登录")
                            .put("buttons", new JSONArray().put(new JSONObject().put("name", "确定"))));
        });
        s.route("/openapiv2/complaint-noticeList.html", c -> {
            if (!"1".equals(s.setting("account.notices", "0")) || s.userOfState(c.param("state")) == null) {
                return Reply.ok(200, "none", null);
            }
            JSONArray list = new JSONArray();
            for (int i = 1; i <= 2; i++) {
                String id = "n" + i;
                if (!closedNotices.containsKey(c.param("state") + id)) {
                    list.put(new JSONObject().put("id", id).put("title", "公告" + i).put("sub_title", "通知" + i)
                            .put("content", "<p>第 " + i + " 条公告</p>").put("banner", new JSONArray()));
                }
            }
            return Reply.ok(200, "ok", new JSONObject().put("list", list).put("config", new JSONObject()
                    .put("dark_mode", false).put("frequency", new JSONObject().put("switch", 1).put("text", "今日不再提示").put("expire", 86400))));
        });
        s.route("/openapiv2/complaint-closeNoticeList.html", c -> {
            for (String id : str(c.param("nid")).split(",")) {
                closedNotices.put(c.param("state") + id, "1");
            }
            return Reply.ok(200, "closed", null);
        });
        s.route("/captcha/jigsaw-get.html", c -> jigsawGet(s));
        s.route("/captcha/jigsaw-check.html", c -> jigsawCheck(c));
        s.route("/captcha/click-get.html", c -> clickGet(s));
        s.route("/captcha/click-check.html", c -> clickCheck(c));
        s.route("/openapiv2/oauth-captcha.html", c -> {
            if (c.param("phone") != null) {
                return Reply.ok(200, "ok", null);
            }
            String id = UUID.randomUUID().toString();
            String code = String.valueOf(1000 + ThreadLocalRandom.current().nextInt(9000));
            captchas.put(id, code);
            s.settings.put("account.last_image_code", code);
            return Reply.ok(200, "ok", new JSONObject().put("captcha_id", id).put("image", png(120, 40, code.hashCode())));
        });
        s.route("/openapiv2/oauth-smPhoneSms.html", c -> {
            String expected = captchas.get(str(c.param("captcha_id")));
            if (expected == null || !expected.equals(c.param("captcha_code"))) {
                return Reply.ok(10212, "图片验证码错误", null);
            }
            String phone = str(c.param("phone"));
            if (phone.isEmpty()) {
                return Reply.ok(10211, "手机号错误", null);
            }
            smsCodes.put(phone, String.valueOf(100000 + ThreadLocalRandom.current().nextInt(900000)));
            s.settings.put("account.last_sms", smsCodes.get(phone));
            return Reply.ok(200, "验证码已发送", null);
        });
        s.route("/openapiv2/oauth-doPhoneValidate.html", c -> {
            String sent = smsCodes.get(str(c.param("phone")));
            if (sent == null || !sent.equals(c.param("sms_code"))) {
                return Reply.ok(10213, "短信验证码错误", null);
            }
            passed.add("sms:" + sent);
            return Reply.ok(200, "验证通过", null);
        });
    }

    /** The game box app signed in as uid: the refresh token it hands to the SDK (exchanged by oauth-getinfobyrefresh). */
    public static String gameBoxToken(String uid) {
        String refresh = "rt-" + UUID.randomUUID();
        refreshTokens.put(refresh, uid);
        return refresh;
    }

    /** The captcha JSON the SDK sends back after a verification: passes when it names a passed check. */
    static boolean verified(String captcha) throws JSONException {
        if (captcha == null || captcha.isEmpty()) {
            return false;
        }
        JSONObject v = new JSONObject(captcha);
        return passed.contains(v.optString("v_token"))
                || passed.contains("sms:" + v.optString("sms_code"));
    }

    private static Reply label(StubServer s, Call c) throws JSONException {
        String key = str(c.param("key"));
        switch (key) {
            case "sdk_login_window":
                if ("0".equals(s.setting("account.agreement", "1")) || agreed.contains(str(c.param("device")))) {
                    return Reply.ok(200, "no agreement", "");
                }
                return Reply.ok(200, "ok", new JSONObject().put("title", "用户协议与隐私政策")
                        .put("content", "登录前请阅读并同意《用户协议》和《隐私政策》。").put("tips", "")
                        .put("read", "我已阅读").put("btn_ok", new JSONObject().put("name", "同意").put("func", "ok"))
                        .put("btn_cancel", new JSONObject().put("name", "不同意").put("func", "cancel")));
            case "sdk_third_login_swith":
                return Reply.ok(200, "ok", new JSONObject().put("func_switch", "1".equals(s.setting("account.quick", "0")) ? 1 : 0));
            case "sdk_login_popup":
                if ("0".equals(s.setting("account.popup", "1"))) {
                    return Reply.ok(200, "no popup", "");
                }
                return Reply.ok(200, "ok", new JSONObject().put("title", "登录提示").put("content", "登录后才能保存游戏进度")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "去登录").put("func", "login"))));
            case "sdk_captcha_sms":
                return Reply.ok(200, "ok", new JSONObject().put("tips", "为了账号安全，请完成短信验证"));
            case "sdk_captcha_captcha":
                return Reply.ok(200, "ok", new JSONObject().put("tips", "请完成安全验证"));
            default:
                return Reply.ok(404, "unknown label " + key, null);
        }
    }

    private static Reply oauth(StubServer s, Call c) throws JSONException {
        String state = c.param("state");
        JSONObject u = s.userOfState(state);
        if (u != null) {
            return Reply.ok(100, "已登录", userResult(s, u, state));
        }
        if (c.param("source") != null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        String page = WEB + "oauth-login.html?usernames=" + enc(c.param("usernames"));
        return Reply.ok(607, "请登录", new JSONObject().put("login_url", page).put("login_url_backup", page + "&backup=1")
                .put("login_url_phone", page + "&sms=1").put("login_url_backup_phone", page + "&sms=1&backup=1"));
    }

    /** The web login page: a username and password form. */
    static Reply loginPage(Call c, String error) {
        String name = str(c.param("username"), str(c.param("usernames")).split(",")[0]);
        return Reply.html("<html><head><title>登录</title></head><body>"
                + (error == null ? "" : "<p class='error'>" + error + "</p>")
                + "<form method='get' action='" + WEB + "oauth-login-submit.html'>"
                + "<input name='username' value='" + name + "'/><input name='password' type='password'/>"
                + "<button type='submit'>登录</button></form></body></html>");
    }

    /** The login form: a new name opens an account, a known name needs its password. */
    private static Reply submit(StubServer s, Call c) throws JSONException {
        String name = str(c.param("username")).trim();
        String password = str(c.param("password"));
        if (name.isEmpty() || password.isEmpty()) {
            return loginPage(c, "请输入账号和密码");
        }
        JSONObject u = s.findUser(name);
        if (u == null) {
            u = s.addUser(name, password);
        } else if (!password.equals(u.optString("password"))) {
            return loginPage(c, "密码错误");
        }
        String code = UUID.randomUUID().toString();
        authCodes.put(code, u.getString("uid"));
        return Reply.status(302).header("Location", WEB + "oauth-callback.html?code=" + code);
    }

    private static Reply callback(StubServer s, Call c) throws JSONException {
        String uid = authCodes.get(str(c.param("code")));
        if (uid == null || !s.users.containsKey(uid)) {
            return Reply.ok(99, "登录已失效，请重新登录", null);
        }
        Reply verify = verifyFirst(s, c);
        if (verify != null) {
            return verify;
        }
        authCodes.remove(c.param("code"));
        String state = s.newState(uid);
        return Reply.json(withConnects(s, new JSONObject().put("code", 100).put("message", "登录成功")
                .put("result", userResult(s, s.users.get(uid), state))));
    }

    private static Reply refresh(StubServer s, Call c) throws JSONException {
        String uid = refreshTokens.get(str(c.param("refresh_token")));
        if (uid == null) {
            return Reply.ok(99, "refresh_token 无效", null);
        }
        Reply verify = verifyFirst(s, c);
        if (verify != null) {
            return verify;
        }
        return Reply.json(withConnects(s, new JSONObject().put("code", 100).put("message", "登录成功")
                .put("result", userResult(s, s.users.get(uid), s.newState(uid)))));
    }

    /** A carrier access token (from the carrier stand-ins) for an account of the masked number. */
    private static Reply passport(StubServer s, Call c) throws JSONException {
        String token = str(c.param("accessCode"), str(c.param("accessToken")));
        if (token.isEmpty()) {
            return Reply.ok(101, "token missing", null);
        }
        String name = "phone-" + Integer.toHexString(token.hashCode());
        JSONObject u = s.findUser(name);
        boolean register = u == null;
        if (register) {
            u = s.addUser(name, UUID.randomUUID().toString());
        }
        String refresh = "rt-" + UUID.randomUUID();
        refreshTokens.put(refresh, u.getString("uid"));
        return Reply.ok(100, "ok", new JSONObject().put("uid", u.getString("uid")).put("accessToken", "at-" + token)
                .put("refreshToken", refresh).put("register", register));
    }

    /** With account.verify set, a sign-in answers 101/103/104 until the captcha names a passed check. */
    private static Reply verifyFirst(StubServer s, Call c) throws JSONException {
        String type = s.setting("account.verify", "");
        if (type.isEmpty() || verified(c.param("captcha"))) {
            return null;
        }
        JSONObject v = new JSONObject().put("ab_id", "ab-" + UUID.randomUUID());
        switch (type) {
            case "jigsaw":
                return Reply.ok(101, "请完成验证", v.put("type", 0).put("url", "https://m.sdkapi.example/captcha/jigsaw-get.html"));
            case "click":
                return Reply.ok(101, "请完成验证", v.put("type", 0).put("url", "https://m.sdkapi.example/captcha/click-get.html"));
            case "popup":
                return Reply.ok(104, "账号存在风险", v.put("type", 3).put("config", new JSONObject().put("content", "账号存在风险，暂时无法登录")
                        .put("buttons", new JSONArray().put(new JSONObject().put("name", "知道了").put("func", "exit_popup")))));
            default:
                return Reply.ok(103, "请完成短信验证", v.put("type", 1));
        }
    }

    private static JSONObject userResult(StubServer s, JSONObject u, String state) throws JSONException {
        JSONObject r = new JSONObject(u.toString());
        r.remove("password");
        return r.put("state", state).put("code", state).put("hello", "欢迎回来，" + u.optString("nick"))
                .put("account_type", "account");
    }

    /** With account.bindphone set and no phone bound, the login result asks for the bind-phone page. */
    private static JSONObject withConnects(StubServer s, JSONObject reply) throws JSONException {
        JSONObject user = reply.getJSONObject("result");
        if ("1".equals(s.setting("account.bindphone", "0")) && user.optString("bindedphone").isEmpty()) {
            reply.put("connects", new JSONObject().put("event", new JSONObject().put("type", "redirect").put("title", "绑定手机")
                    .put("btn_skip", new JSONObject().put("name", "跳过"))
                    .put("url", new JSONObject().put("type", "phone").put("value", WEB + "bind-phone.html#bind"))));
        }
        return reply;
    }

    private static Reply jigsawGet(StubServer s) throws JSONException {
        String id = UUID.randomUUID().toString();
        int x = 100 + ThreadLocalRandom.current().nextInt(340);
        captchas.put(id, String.valueOf(x));
        s.settings.put("account.last_jigsaw", String.valueOf(x));
        return Reply.json(new JSONObject().put("code", 100).put("captchaId", id)
                .put("img", png(544, 306, x)).put("img2", png(80, 306, x + 1)));
    }

    /** Passes when v is the SDK's encryption of {"x":n} for an n within 6 of the gap. */
    private static Reply jigsawCheck(Call c) throws Exception {
        String id = str(c.param("captchaId"));
        String expected = captchas.remove(id);
        String v = str(c.param("v"));
        if (expected != null) {
            int x = Integer.parseInt(expected);
            for (int n = x - 6; n <= x + 6; n++) {
                if (v.equals(jigsawCipher("{\"x\":" + n + "}"))) {
                    String token = "vt-" + UUID.randomUUID();
                    passed.add(token);
                    return Reply.ok(100, "验证通过", new JSONObject().put("token", token));
                }
            }
        }
        return Reply.ok(110, "验证失败，请重试", null);
    }

    /** The position encryption of the SDK's jigsaw check, to compare with what it sends. */
    public static String jigsawCipher(String source) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update("YOUR_CAPTCHA_AES_KEY".getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(md5.digest(), "AES"),
                new IvParameterSpec("79c83220d9974edf".getBytes(StandardCharsets.UTF_8)));
        return Base64.getEncoder().encodeToString(cipher.doFinal(source.getBytes(StandardCharsets.UTF_8)));
    }

    private static Reply clickGet(StubServer s) throws JSONException {
        String id = UUID.randomUUID().toString();
        ThreadLocalRandom r = ThreadLocalRandom.current();
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            points.append(i == 0 ? "" : ";").append(30 + r.nextInt(480)).append(',').append(30 + r.nextInt(240));
        }
        captchas.put(id, points.toString());
        s.settings.put("account.last_click", points.toString());
        return Reply.json(new JSONObject().put("code", 100).put("captchaId", id).put("img", png(544, 306, id.hashCode()))
                .put("text", "春,夏,秋,冬"));
    }

    /** Passes when the clicks (in the 544x306 frame) hit the four characters in order, within 30. */
    private static Reply clickCheck(Call c) throws JSONException {
        String expected = captchas.remove(str(c.param("captchaId")));
        if (expected != null) {
            JSONArray clicks = new JSONObject(str(c.param("v"), "{}")).optJSONArray("c");
            String[] points = expected.split(";");
            boolean ok = clicks != null && clicks.length() == points.length;
            for (int i = 0; ok && i < points.length; i++) {
                String[] p = points[i].split(",");
                JSONObject click = clicks.getJSONObject(i);
                ok = Math.abs(click.optInt("x") - Integer.parseInt(p[0])) <= 30 && Math.abs(click.optInt("y") - Integer.parseInt(p[1])) <= 30;
            }
            if (ok) {
                String token = "vt-" + UUID.randomUUID();
                passed.add(token);
                return Reply.ok(100, "验证通过", new JSONObject().put("token", token));
            }
        }
        return Reply.ok(110, "验证失败，请重试", null);
    }

    private static String png(int w, int h, int seed) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, 0x3DA035 ^ ((x * 7 + y * 13 + seed) & 0x3F3F3F));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }

    private static String str(String v, String def) {
        return v == null || v.isEmpty() ? def : v;
    }

    private static String enc(String v) {
        return URLEncoder.encode(str(v), StandardCharsets.UTF_8);
    }
}
