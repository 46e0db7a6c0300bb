package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the anti-addiction, real-name, face-verification, exclusive-activation and pad
 * purchase-check services. A player's age comes from the ID number recorded at real-name time; play
 * time is the heartbeat's reported duration added to the user record ("played", seconds). Settings:
 * "anti.limit" (a minor's seconds per day, 5400), "anti.interval" (heartbeat interval, 60),
 * "face.result" (pass/fail, what the verification service decides; a user record's
 * "face_required" = 1 makes the heartbeat ask for a face verification), "face.history" (1: the order
 * was already verified), "dujia.allow" (1/0, the exclusive-activation answer).
 */
final class AntiEndpoints {
    static final String PAGES = "https://m.operate-api.example";
    private static final Map<String, Long> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger SEQ = new AtomicInteger(1);

    static void register(StubServer s) {
        s.route("apps.operator.example", "/online/heartbeat", c -> heartbeat(s, c));
        s.route("m.operate-api.example", "/openapiv2/label-index.html", c -> Reply.ok(200, "ok", realNameForm()));
        s.route("m.operate-api.example", "/openapiv2/oauth-realName.html", c -> realName(s, c.param("state"),
                c.param("realname"), c.param("idcard")));
        s.route("sdk-api.example", "/openapiv2/flex-index.html", c -> flexIndex(s, c));
        s.route("m.operate-api.example", "/h5/realname.html", c -> Reply.html(page("实名认证",
                "<input id=n><input id=i><button onclick=\"fetch('/openapiv2/oauth-realName.html?state="
                        + str(c.param("state")) + "&realname='+n.value+'&idcard='+i.value).then(function(){"
                        + "AppBridge.send('{\\\"name\\\":\\\"sec:realname/updated\\\"}');android.finishActivity('{}')})\">提交</button>")));
        s.route("m.operate-api.example", "/h5/person.html", c -> Reply.html(page(str(c.param("page")),
                "<button onclick=\"bindPhoneCallback.onResult(2,'ok')\">确定</button>")));
        s.route("m.4399api.com", "/openapiv2/oauth-isAdult.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            return Reply.ok(u != null && age(u) >= 18 ? 200 : 201, "adult check", null);
        });
        s.route("m.operate-api.example", "/openapiv2/faceDetect-index.html", c -> faceStatus(c.param("key"), c.param("type")));
        s.route("service.4399api.com", "/facedetector/index.html", c -> faceOrder(s, c));
        s.route("service.gameapi.example", "/facedetector/index-result.html", c -> {
            JSONObject u = s.users.get(str(c.param("uid")));
            boolean passed = "1".equals(c.param("isSuccess"));
            if (u != null && passed) {
                u.put("face_required", 0);
            }
            return Reply.ok(passed ? 200 : 202, "recorded", null);
        });
        s.route("service.4399api.com", "/facedetector/monitor.html", c -> Reply.ok(200, "ok", null));
        s.route("kyc.face-verify.example", "/api/login", c -> Reply.json(new JSONObject()
                .put("success", str(c.param("faceId")).startsWith("face-"))));
        s.route("kyc.face-verify.example", "/api/verify", c -> {
            boolean pass = !"fail".equals(s.setting("face.result", "pass"));
            JSONObject r = new JSONObject().put("success", pass).put("liveRate", pass ? "99" : "12")
                    .put("similarity", pass ? "95.5" : "20.1").put("sign", md5(c.param("faceId")));
            if (!pass) {
                r.put("error", new JSONObject().put("domain", "WBFaceErrorDomainCompareServer").put("code", "66660004")
                        .put("desc", "人脸比对未通过").put("reason", "similarity below threshold"));
            }
            return Reply.json(r);
        });
        s.route("api.example", "/openapiv2/dujia-check.html", c -> dujia(s, c));
        s.route("api.example", "/openapiv2/dujia-activated.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            if (u != null) {
                u.put("dujia_activated", true);
            }
            return Reply.ok(200, "ok", null);
        });
        // The play-time report of the pad flavour, at the report_url the game centre app hands out.
        s.route("pad.gamecenter.example", "/playtime/report.html", c -> Reply.ok(200, "ok", null));
    }

    // ---- anti-addiction heartbeat ----

    static Reply heartbeat(StubServer s, Call c) throws Exception {
        JSONObject u = s.users.get(str(c.param("uid")));
        if (u == null || !u.optString("access_token").equals(c.param("access_token"))) {
            return signed(s, c, 401, "参数错误", new JSONObject());
        }
        String token = str(c.param("token"));
        if (token.isEmpty()) {
            token = "hb-" + u.optString("uid") + "-" + SEQ.getAndIncrement();
            SESSIONS.put(token, u.optLong("played"));
        }
        int duration = Math.max(0, Integer.parseInt(str(c.param("duration")).isEmpty() ? "0" : c.param("duration")));
        long played = Math.max(u.optLong("played"), SESSIONS.getOrDefault(token, u.optLong("played")) + duration);
        u.put("played", played);

        boolean verified = verified(u);
        JSONObject result = new JSONObject().put("token", token)
                .put("interval", Integer.parseInt(s.setting("anti.interval", "60")))
                .put("verify_status", verified ? 1 : 0).put("idcard_status", verified ? 1 : 0);
        if (!verified) {
            result.put("pop_config", new JSONArray().put(realNameForm().put("type", 3)));
            return signed(s, c, 201, "请完成实名认证", result);
        }
        if (u.optInt("face_required") == 1) {
            result.put("pop_config", new JSONArray().put(new JSONObject().put("type", 7).put("id", "fv")
                    .put("title", "请完成人脸识别").put("content", "为确认是本人在游戏，请进行人脸识别验证")
                    .put("buttons", new JSONArray().put(button("退出游戏", "exit_game"))
                            .put(button("开始验证", "face_detect").put("order_no", "fv-" + u.optString("uid") + "-" + SEQ.getAndIncrement())))));
            return signed(s, c, 201, "请完成人脸识别", result);
        }
        if (age(u) >= 18) {
            return signed(s, c, 200, "success", result);
        }
        long remaining = Long.parseLong(s.setting("anti.limit", "5400")) - played;
        if (remaining <= 0) {
            result.put("time_remaining", 0).put("pop_config", new JSONArray().put(blocking().put("must", 1)));
            return signed(s, c, 203, "今日游戏时间已用完", result);
        }
        result.put("time_remaining", remaining)
                .put("pop_config", new JSONArray().put(new JSONObject().put("type", 1).put("id", "limit")
                        .put("content", "你是未成年人，今日还可游戏 %before_start%")
                        .put("tips", "根据防沉迷规定，未成年人每日游戏时长受限")
                        .put("before_start", remaining).put("before_start_format", "%min%分%sec%秒")
                        .put("buttons", new JSONArray().put(button("我知道了", "exit_popup")))))
                .put("countdown", new JSONArray().put(new JSONObject().put("type", 2).put("moment", 60)
                        .put("content", "1分钟后将结束今日游戏").put("final", new JSONObject().put("time", 5).put("text", "关闭(%s)"))))
                .put("offline", blocking());
        return signed(s, c, 202, "未成年人游戏时间受限", result);
    }

    private static JSONObject blocking() throws Exception {
        return new JSONObject().put("type", 1).put("id", "offline")
                .put("content", "今日游戏时间已用完，请注意休息")
                .put("tips", "未成年人游戏时间已达上限，游戏将结束")
                .put("buttons", new JSONArray().put(button("退出游戏", "kill_process")));
    }

    /** The real-name form (LoginConfig) of the heartbeat and of label-index. */
    static JSONObject realNameForm() throws Exception {
        return new JSONObject().put("id", "smrz").put("title", "请完成实名认证")
                .put("tips", "根据国家规定，游戏用户需使用有效身份证件进行实名认证")
                .put("label_name", "姓名").put("label_idcard", "身份证号")
                .put("input_name_placeholder", "请输入真实姓名").put("input_idcard_placeholder", "请输入身份证号")
                .put("input_name_limit", 10).put("input_idcard_limit", 18)
                .put("buttons", new JSONArray().put(button("提交", "commit")))
                .put("switch_account_button", new JSONObject().put("show", true).put("name", "切换账号").put("func", "switch_account"))
                .put("law_content", new JSONObject().put("content", "实名信息仅用于防沉迷认证"));
    }

    /** Signs the answer as the SDK checks it: md5 of the body without "sign", plus the heartbeat secret. */
    private static Reply signed(StubServer s, Call c, int code, String message, JSONObject result) throws Exception {
        String secret = StartupEndpoints.conf(s, str(c.param("gid"))).getJSONObject("heartbeat").optString("secret");
        String body = new JSONObject().put("code", code).put("message", message).put("result", result == null ? JSONObject.NULL : result).toString();
        String sign = md5(body + secret);
        return Reply.json(body.substring(0, body.length() - 1) + ",\"sign\":\"" + sign + "\"}");
    }

    // ---- real name ----

    static boolean verified(JSONObject u) {
        return u.optInt("validateState") == 1 || u.optInt("idcard_state") == 1;
    }

    /** Age from the recorded ID number; else the record's "age" (30 when absent). */
    static int age(JSONObject u) {
        String id = u.optString("idcard");
        if (id.length() == 18) {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return Period.between(birth, LocalDate.now()).getYears();
        }
        return u.optInt("age", 30);
    }

    /** Checks the name (2 to 10 Chinese characters, a middle dot allowed) and the ID number (18 characters, a past birth date, the check digit). */
    static String invalid(String name, String id) {
        if (name == null || !name.matches("[\\u4e00-\\u9fa5·]{2,10}")) {
            return "姓名格式不正确";
        }
        if (id == null || !id.matches("\\d{17}[\\dXx]")) {
            return "身份证号格式不正确";
        }
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            if (birth.isAfter(LocalDate.now())) {
                return "身份证号格式不正确";
            }
        } catch (Exception e) {
            return "身份证号格式不正确";
        }
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * w[i];
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17)) ? null : "身份证号校验失败";
    }

    static Reply realName(StubServer s, String state, String name, String id) throws Exception {
        JSONObject u = s.userOfState(state);
        if (u == null) {
            return Reply.ok(401, "登录状态已失效", null);
        }
        String bad = invalid(name, id);
        if (bad != null) {
            return Reply.ok(412, bad, null);
        }
        u.put("idcard", id.toUpperCase()).put("realname", name).put("idcard_state", 1).put("validateState", 1)
                .put("id_checked", true).put("id_checked_real", true);
        return Reply.ok(200, "实名认证成功", new JSONObject().put("adult", age(u) >= 18));
    }

    static Reply flexIndex(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null) {
            return Reply.ok(401, "登录状态已失效", null);
        }
        if (u.optInt("validateState") == 1) {
            return Reply.ok(200, "ok", new JSONObject().put("status", 1));
        }
        JSONObject idcard = new JSONObject().put("type", "idcard")
                .put("value", PAGES + "/h5/realname.html?state=" + c.param("state"));
        return Reply.ok(200, "ok", new JSONObject().put("status", 0).put("config", new JSONObject()
                .put("title", "实名认证").put("content", "根据国家规定，请完成实名认证后继续游戏")
                .put("btn_x", new JSONObject().put("name", "关闭").put("func", "close"))
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "去认证").put("func", "idcard")
                        .put("url", new JSONArray().put(idcard))))));
    }

    // ---- face verification ----

    static Reply faceStatus(String key, String scene) throws Exception {
        String icon = "success".equals(key) ? "face_detect_success" : "fail".equals(key) ? "face_detect_fail"
                : "limit".equals(key) ? "face_detect" : "face_detect_maintain";
        String title = "success".equals(key) ? "人脸识别已通过" : "fail".equals(key) ? "人脸识别未通过"
                : "limit".equals(key) ? "今日识别次数已用完" : "人脸识别服务维护中";
        JSONArray buttons = new JSONArray();
        if ("fail".equals(key)) {
            buttons.put(new JSONObject().put("name", "退出游戏").put("func", "exit_game"))
                    .put(new JSONObject().put("name", "重新识别").put("func", "face_detect").put("order_no", "fv-" + SEQ.getAndIncrement()));
        } else {
            buttons.put(new JSONObject().put("name", "success".equals(key) ? "继续游戏" : "退出游戏")
                    .put("func", "success".equals(key) ? "fv_exit_popup" : "exit_game"));
        }
        return Reply.ok(200, "ok", new JSONObject().put("title", title).put("content", "场景：" + scene)
                .put("icon", icon).put("buttons", buttons)
                .put("link", new JSONObject().put("name", "有疑问？").put("url", PAGES + "/h5/person.html?page=service")));
    }

    static Reply faceOrder(StubServer s, Call c) throws Exception {
        if (str(c.param("orderNo")).isEmpty() || str(c.param("uid")).isEmpty()) {
            return Reply.ok(400, "missing order", null);
        }
        if ("1".equals(s.setting("face.history", "0"))) {
            return Reply.ok(201, "verified before", new JSONObject().put("isSuccess", 1));
        }
        String n = String.valueOf(SEQ.getAndIncrement());
        return Reply.ok(200, "ok", new JSONObject().put("faceId", "face-" + n).put("agreementNo", c.param("orderNo"))
                .put("openApiAppId", "app-" + c.param("appid")).put("openApiAppVersion", "1.0.0")
                .put("openApiNonce", "nonce" + n).put("openApiUserId", c.param("uid"))
                .put("openApiSign", md5(c.param("orderNo") + n)).put("verifyMode", "GRADE").put("keyLicence", "licence-stand-in"));
    }

    /** The popup of a pay intercept: a face verification (11320/11321) or the age limit (11323). */
    static void payIntercept(int code, JSONObject r, JSONObject u) throws JSONException {
        if (code == 11323) {
            r.put("tips", "未满8周岁的用户不能充值").put("buttons", new JSONArray()
                    .put(new JSONObject().put("name", "退出游戏").put("func", "kill_process"))
                    .put(new JSONObject().put("name", "我知道了").put("func", "exit_popup")));
        } else {
            r.put("buttons", new JSONArray().put(new JSONObject().put("name", "取消").put("func", "exit_game"))
                    .put(new JSONObject().put("name", "开始验证").put("func", "face_detect")
                            .put("order_no", "fv-pay-" + (u == null ? "" : u.optString("uid")) + "-" + SEQ.getAndIncrement())));
        }
    }

    // ---- exclusive activation ----

    static Reply dujia(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        boolean allow = u != null && ("1".equals(s.setting("dujia.allow", "1")) || u.optBoolean("dujia_activated"));
        JSONObject result = new JSONObject().put("allow", allow).put("need_check", false);
        if (!allow) {
            result.put("config", new JSONObject().put("content", "本游戏为独家首发，请前往游戏盒激活后进入")
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "去激活").put("func", "enter")
                            .put("enter", new JSONObject().put("key", "dujia").put("action_type", "box")
                                    .put("action_args", new JSONObject().put("action", "com.m4399.gamecenter.action.ROUTER")
                                            .put("min_box_version", "7.0"))
                                    .put("fallback_type", "download")
                                    .put("fallback_args", new JSONObject().put("url", StartupEndpoints.SDKAPI + "/download/gamebox.apk")
                                            .put("title", "下载4399游戏盒").put("prompt", "在游戏盒中激活后即可进入游戏")
                                            .put("negative_text", "下次再说").put("positive_text", "立即下载"))))));
        }
        return Reply.ok(200, "ok", result);
    }

    // ---- helpers ----

    private static JSONObject button(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=utf-8><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(str(text).getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(String v) {
        return v == null ? "" : v;
    }
}
