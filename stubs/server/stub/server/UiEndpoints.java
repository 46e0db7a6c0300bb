package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the user-centre area's endpoints: the complaint/customer-service pages and their
 * game-url lookup, the customer-service config, new-message and recommendation checks of the
 * floating ball, share channels, the comment prompt and the start-up ads, plus the small pages and
 * images these answers point at. Complaints and comments are kept in memory per user.
 */
final class UiEndpoints {
    static final String PAGES = "https://m.sdkapi.example";
    /** Complaints submitted from the report/feedback pages, per uid, newest last. */
    static final Map<String, List<JSONObject>> complaints = new ConcurrentHashMap<>();

    private UiEndpoints() {
    }

    /**
     * Most routes answer code 99 when the state parameter matches no login state in
     * StubServer.states. The complaints map is static, so StubServer.reset() leaves it untouched.
     */
    static void register(StubServer s) {
        s.route("/openapiv2/game-geturl.html", c -> gameUrl(s, c));
        s.route("api.example", "/openapiv2/conf.html", c -> s.userOfState(c.param("state")) == null
                ? Reply.ok(99, "invalid state", null)
                : "customer".equals(c.param("func")) ? Reply.ok(200, "ok", new JSONObject().put("customer",
                        new JSONObject().put("enter_url", PAGES + "/cs/index.html")
                                .put("config", new JSONObject().put("title", "客服").put("navigation", 0))))
                : Reply.ok(404, "unknown func " + c.param("func"), null));
        s.route("/openapiv2/complaint-newinformation.html", c -> newInformation(s, c));
        s.route("/openapiv2/recommend-cunstomrecommend.html", c -> recommend(s, c));
        s.route("/openapiv2/share.html", c -> share(s, c));
        s.route("/openapiv2/comment-check.html", c -> {
            JSONObject u = s.userOfState(c.param("state"));
            // The game box records a comment on the player ("commented"=1 on the stand-in's record).
            boolean done = u != null && "1".equals(u.optString("commented"));
            return Reply.json(new JSONObject().put("code", u == null ? 99 : 200).put("result", done)
                    .put("message", done ? "已评论过本游戏" : "未评论"));
        });
        s.route("/openapiv2/comment.html", c -> comment(s, c));
        s.route("/openapiv2/startupAd-index.html", c -> startupAds(s, c));
        s.route("/complaint/submit.html", c -> submitComplaint(s, c));
        // The activation-key service: it keeps no keys, so every key is refused.
        s.route("/openapiv2/dujia-cdkey.html", c -> Reply.ok(403, "激活码无效或已被使用", null));
        for (String page : new String[]{"/h5/assist.html", "/h5/service.html", "/h5/coupon.html", "/complaint/complaint.html", "/complaint/complaintAdd.html",
                "/complaint/complaintList.html", "/cs/index.html", "/uc/gift.html"}) {
            s.route(page, c -> Reply.html("<html><body><h3>" + c.path() + "</h3><p>" + c.params() + "</p></body></html>"));
        }
        // A missing or non-hex rgb makes parseInt throw, and StubServer.answer turns that into a
        // 500.
        s.route("/ad/image.png", c -> Reply.bytes("image/png", png(Integer.parseInt(c.param("rgb"), 16))));
    }

    /** The page of the asked type (complaint, complaintAdd, complaintList) for a signed-in user. */
    private static Reply gameUrl(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        String type = c.param("type");
        if (u == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        if (!List.of("complaint", "complaintAdd", "complaintList").contains(type)) {
            return Reply.ok(404, "unknown type " + type, null);
        }
        String title = "complaint".equals(type) ? "举报" : "complaintAdd".equals(type) ? "反馈" : "消息中心";
        return Reply.ok(200, "ok", new JSONObject().put("title", title)
                .put("url", PAGES + "/complaint/" + type + ".html?uid=" + u.optString("uid")));
    }

    /** What the complaint page posts: its arg() fields plus the player's text. */
    private static Reply submitComplaint(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        String content = c.param("content");
        if (content == null || content.trim().isEmpty()) {
            return Reply.ok(400, "请填写内容", null);
        }
        List<JSONObject> list = complaints.computeIfAbsent(u.optString("uid"), k -> Collections.synchronizedList(new ArrayList<>()));
        // Ids count from 1000 per uid and are taken before the add, so a user's third complaint
        // gets 1002.
        JSONObject complaint = new JSONObject(c.params()).put("id", String.valueOf(1000 + list.size()));
        list.add(complaint);
        return Reply.ok(200, "提交成功", new JSONObject().put("id", complaint.getString("id")));
    }

    /** The newest complaint of the user is the message the ball points at; none gives 404. */
    private static Reply newInformation(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        List<JSONObject> list = u == null ? null : complaints.get(u.optString("uid"));
        if (list == null || list.isEmpty()) {
            return Reply.ok(404, "no new information", null);
        }
        return Reply.ok(200, "ok", new JSONObject().put("id", list.get(list.size() - 1).getString("id")));
    }

    /** One recommendation a day for the game: today's gift page inside the user centre. */
    private static Reply recommend(StubServer s, Call c) throws Exception {
        if (s.userOfState(c.param("state")) == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        return Reply.ok(200, "ok", new JSONObject().put("time", today).put("title", "今日礼包")
                .put("content", "游戏 " + c.param("gamekey") + " 的今日礼包已上架")
                .put("url", PAGES + "/uc/gift.html?gamekey=" + c.param("gamekey") + "#/gift").put("enterUc", true));
    }

    private static Reply share(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        JSONObject internal = new JSONObject().put("feed", channel("动态", "feed")).put("pm", channel("私信", "pm"));
        JSONObject external = new JSONObject().put("qq", channel("QQ", "qq")).put("wxhy", channel("微信好友", "wxhy"));
        return Reply.ok(200, "ok", new JSONObject()
                .put("detail", new JSONObject().put("4399", internal).put("other", external))
                .put("share", new JSONObject().put("title", "分享给好友").put("not_gamebox", "未安装游戏盒")
                        .put("not_qq", "未安装QQ").put("not_qq_space", "未安装QQ空间").put("not_weixin", "未安装微信")
                        .put("save_success", "已保存").put("save_fail", "保存失败").put("share_success", "分享成功"))
                .put("config", new JSONObject().put("uid", u.optString("uid")).toString()));
    }

    private static JSONObject channel(String name, String func) throws Exception {
        return new JSONObject().put("name", name).put("func", func);
    }

    /** The prompt text and buttons; type 2 (automatic) comes after 3 s of play, type 1 at once. */
    private static Reply comment(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        JSONArray buttons = new JSONArray().put(new JSONObject().put("name", "去评论").put("func", "comment"))
                .put(new JSONObject().put("name", "不再提示").put("func", "never"))
                .put(new JSONObject().put("name", "再玩一会").put("func", "later"));
        JSONObject body = new JSONObject().put("content", u.optString("nick") + "，喜欢这个游戏吗？去游戏盒评论吧")
                .put("times", 3).put("total_times", 3).put("cycle", "2".equals(c.param("type")) ? 3 : 0)
                .put("btn_x", new JSONObject()).put("buttons", buttons);
        return Reply.ok(200, "ok", new JSONObject().put("2".equals(c.param("type")) ? "auto" : "manual", body)
                .put("comment", new JSONObject().put("not_comment", "还没有评论哦").put("comment_success", "感谢评论")));
    }

    /** Ads for the user's day: a PNG image whose colour follows the uid, opening the gift page. */
    private static Reply startupAds(StubServer s, Call c) throws Exception {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null) {
            return Reply.ok(99, "登录状态已失效", null);
        }
        // Masking each channel to 0..127 and then setting 0x40 keeps it between 0x40 and 0x7f: a
        // hash byte of 0xff gives 0x7f, and 0x00 gives 0x40.
        int rgb = (u.optString("uid").hashCode() & 0x7f7f7f) | 0x404040;
        JSONObject ad = new JSONObject().put("id", "ad-" + u.optString("uid")).put("activity_id", "gift")
                .put("image", PAGES + "/ad/image.png?rgb=" + Integer.toHexString(rgb) + "&fmt=png")
                .put("enter", new JSONObject().put("action_type", "inner_link")
                        .put("action_args", new JSONObject().put("url", PAGES + "/uc/gift.html")));
        return Reply.ok(200, "ok", new JSONArray().put(ad));
    }

    /** A 64x64 PNG of one colour. */
    static byte[] png(int rgb) throws Exception {
        int w = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            // Each scanline starts with filter byte 0 (none) before its 64 RGB triples, so the raw
            // data is 64 * 193 = 12352 bytes.
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16 & 0xff);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        byte[] buf = new byte[65536];
        // The 12352 raw bytes deflate to well under the 65536-byte buffer, so one call yields the
        // whole stream.
        int n = d.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width and height are 64 as big-endian ints, then bit depth 8, colour type 2 (RGB), and
        // default compression, filter and interlace.
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws Exception {
        out.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        byte[] t = type.getBytes("US-ASCII");
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The CRC covers the type and data but not the length, as PNG requires.
        out.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
