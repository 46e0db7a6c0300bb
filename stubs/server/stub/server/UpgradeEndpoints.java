package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-ins for the servers of the upgrade area: check-upgrade (in-app upgrade, answered here) and
 * the apk and patch downloads, check-version (upgrade through the game box), the quit dialog's
 * exit-index (the DLL check, in StartupEndpoints, answers that there is no plug-in, so the built-in
 * quit dialog runs), the game box apk and its fallback web pages, exclusive popups and gifts, and
 * the game service:
 * achievements, rankings and cloud saves (bodies AES-encrypted under an RSA-wrapped key, see
 * {@link #publicKeyPem()}), and friends.
 * <p>
 * Settings (StubServer.settings): "upgrade.versioncode" (with "upgrade.compel"=1) announces an
 * in-app release when none was announced; "upgrade.customized"=1 and "upgrade.jump_box"=1 set those
 * switches of the start-up config (StartupEndpoints); "quit.kill_process"=1 makes the quit dialog's
 * quit button end the process.
 */
public final class UpgradeEndpoints {
    /** The game service's key pair; the game is given the public key (LeaderboardApi.reportEvent ...). */
    private static final KeyPair KEYS = newKeyPair();
    /** The announced release (null: none), and the published builds a patch can start from, by md5. */
    private static volatile Release release;
    private static final Map<String, byte[]> builds = new ConcurrentHashMap<>();
    private static final byte[] BOX_APK = bytes(7, 160 * 1024);
    /** Exclusive popups and gifts: id -> title. */
    public static final Map<String, String> popups = new ConcurrentHashMap<>();
    public static final Map<String, String> gifts = new ConcurrentHashMap<>();
    /** Achievements by game key|uid|server|role: achievement id -> step; the catalogue: id -> target step. */
    private static final Map<String, Map<String, Integer>> achievements = new ConcurrentHashMap<>();
    private static final Map<String, Integer> catalogue = new TreeMap<>(Map.of("first_win", 1, "collector", 10, "veteran", 100));
    /** Ranking boards: id -> (role id -> entry). */
    private static final Map<String, Map<String, JSONObject>> boards = new ConcurrentHashMap<>();
    /** Friends: uid -> uids followed; uid -> uids blocked. */
    private static final Map<String, Set<String>> following = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> blocked = new ConcurrentHashMap<>();
    /** Cloud saves by game key|uid: slot -> {index,title,updateTime,data}. */
    private static final Map<String, Map<Integer, JSONObject>> saves = new ConcurrentHashMap<>();

    private static final class Release {
        final int versionCode;
        final String versionName;
        final boolean forced;
        final String mode;
        final byte[] apk;

        Release(int versionCode, String versionName, boolean forced, String mode, byte[] apk) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.forced = forced;
            this.mode = mode;
            this.apk = apk;
        }
    }

    private UpgradeEndpoints() {
    }

    static void register(StubServer s) {
        popups.putIfAbsent("summer", "夏日独家活动");
        gifts.putIfAbsent("newbie", "独家新手礼包");
        boards.putIfAbsent("1", new ConcurrentHashMap<>());
        s.route("/openapiv2/check-upgrade.html", UpgradeEndpoints::checkUpgrade);
        s.route("/openapiv2/check-version.html", UpgradeEndpoints::checkVersion);
        for (String p : new String[]{"/upgrade/game.apk", "/upgrade/game.apk.patch", "/download/gamebox.apk"}) {
            s.route(p, UpgradeEndpoints::download);
        }
        s.route("/upgrade/release.html", c -> Reply.html("<html><body><h1>" + release() + "</h1></body></html>"));
        s.route("/gamebox/page.html", c -> Reply.html("<html><body>" + c.param("title") + "</body></html>"));
        s.route("/h5/coupon.html", c -> Reply.html("<html><body><script>"
                + "document.write(opeNativeApi.user());</script></body></html>"));
        s.route("/openapiv2/exit-index.html", UpgradeEndpoints::exitIndex);
        s.route("/openapiv2/dujia-activity.html", c -> popup(c, popups));
        s.route("/openapiv2/dujia-gift.html", c -> popup(c, gifts));
        for (String a : new String[]{"initialize", "list", "grow-steps", "reach", "make-steps"}) {
            s.route("/achievement/" + a, UpgradeEndpoints::achievement);
        }
        for (String a : new String[]{"list", "range", "around", "submit"}) {
            s.route("/ranking/" + a, UpgradeEndpoints::ranking);
        }
        for (String a : new String[]{"following", "follower", "list", "blackList", "search", "invite", "follow", "unfollow"}) {
            s.route("/openapiv2/friend-" + a + ".html", UpgradeEndpoints::friends);
        }
        for (String a : new String[]{"get", "list", "save"}) {
            s.route("/archive/api/" + a, UpgradeEndpoints::archive);
        }
    }

    // ---------------------------------------------------------------- set-up for the start and tests

    /**
     * Announces a release: versionCode/versionName, forced or optional, mode "inner" (in-app
     * download), "wap" (box-only upgrade, a web page without the box) or "box".
     */
    public static void announce(int versionCode, String versionName, boolean forced, String mode) {
        release = new Release(versionCode, versionName, forced, mode, bytes(versionCode, 96 * 1024));
    }

    public static void withdraw() {
        release = null;
    }

    /** Publishes an installed build (its bytes), from which check-upgrade then offers a patch. */
    public static void publishBuild(byte[] apk) {
        builds.put(md5(apk), apk);
    }

    /** The announced release's apk, or null. */
    public static byte[] releaseApk() {
        Release r = release;
        return r == null ? null : r.apk;
    }

    /** The game service's public key (PEM), which the game hands to the SDK. */
    public static String publicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(KEYS.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----";
    }

    /** The game box settings the start-up config carries (GameBoxDownloader.init). */
    public static JSONObject gameBoxConfig() throws Exception {
        JSONObject tips = new JSONObject();
        for (String[] t : new String[][]{{"game_box_game_forum_msg", "论坛"}, {"game_box_gift_bag_msg", "礼包"},
                {"game_box_user_raiders_msg", "攻略"}, {"game_box_website_msg", "游戏详情"},
                {"game_box_empty_description", "活动"}, {"game_box_down_msg_ask", "更多内容"},
                {"game_box_coupon_tip", "代金券"}, {"game_box_qa", "问答"}, {"game_box_login", "游戏盒登录"},
                {"game_box_switch", "游戏盒切换账号"}}) {
            tips.put(t[0], "下载4399游戏盒，查看" + t[1]);
        }
        return new JSONObject().put("apk_download_url", StartupEndpoints.SDKAPI + "/download/gamebox.apk")
                .put("logo", "").put("card", "").put("tips", tips)
                .put("download", prompt("下载4399游戏盒", "下次再说", "立即下载"))
                .put("upgrade", prompt("升级4399游戏盒", "下次再说", "立即升级"))
                .put("download_tip", new JSONObject().put("title", "正在下载游戏盒").put("left_button", "暂停下载"))
                .put("install_tip", new JSONObject().put("title", "游戏盒已下载").put("left_button", "稍后安装")
                        .put("right_button", "立即安装"));
    }

    private static JSONObject prompt(String title, String left, String right) throws Exception {
        return new JSONObject().put("title", title).put("tips", "4399游戏盒：礼包、攻略、论坛一站搞定")
                .put("buttons", new JSONArray().put(new JSONObject().put("name", left)).put(new JSONObject().put("name", right)));
    }

    // ---------------------------------------------------------------- upgrade

    private static String release() {
        Release r = release;
        return r == null ? "no release" : "version " + r.versionName + " (" + r.versionCode + ")";
    }

    private static Reply checkUpgrade(Call c) throws Exception {
        int announced = parseInt(StubServer.get().setting("upgrade.versioncode", "0"), 0);
        if (release == null && announced > 0) {
            announce(announced, "v" + announced, "1".equals(StubServer.get().setting("upgrade.compel", "0")), "inner");
        }
        Release r = release;
        int installed = parseInt(c.param("versioncode"), 0);
        if (r == null || installed >= r.versionCode) {
            return Reply.ok(10501, "已是最新版本", null);
        }
        String base = "https://" + c.host() + "/upgrade/";
        JSONObject config = new JSONObject().put("alt_url", "wap".equals(r.mode) ? base + "release.html" : "")
                .put("game_box_only", "inner".equals(r.mode) ? 0 : 1).put("game_box_show", 0);
        JSONObject result = new JSONObject().put("id", String.valueOf(r.versionCode)).put("version", r.versionName)
                .put("versioncode", r.versionCode).put("dateline", System.currentTimeMillis() / 1000)
                .put("is_compel", r.forced ? "1" : "0").put("applog", "新版本 " + r.versionName + "\r\n修复已知问题")
                .put("packag", "game").put("md5_file", md5(r.apk)).put("size", mb(r.apk.length))
                .put("size_byte", r.apk.length).put("downurl", base + "game.apk?v=" + r.versionCode)
                .put("config", config);
        String from = c.param("md5File");
        byte[] old = from == null ? null : builds.get(from);
        if (old != null) {
            byte[] patch = diff(old, r.apk);
            result.put("patch", base + "game.apk.patch?from=" + from).put("patchSize", mb(patch.length))
                    .put("patchSizeByte", patch.length).put("patchMd5", md5(patch));
        }
        return Reply.ok(200, "有新版本", result);
    }

    private static Reply checkVersion(Call c) {
        Release r = release;
        return r != null && parseInt(c.param("versioncode"), 0) < r.versionCode
                ? Reply.ok(200, "有新版本 " + r.versionName, null) : Reply.ok(10501, "已是最新版本", null);
    }

    /** The release apk, a patch from a published build to it, or the game box apk; HEAD gives the size, GET honours Range. */
    private static Reply download(Call c) {
        byte[] body;
        if (c.path().endsWith(".patch")) {
            byte[] old = builds.get(String.valueOf(c.param("from")));
            body = old == null || release == null ? null : diff(old, release.apk);
        } else if (c.path().startsWith("/upgrade/")) {
            body = releaseApk();
        } else {
            body = BOX_APK;
        }
        if (body == null) {
            return Reply.status(404);
        }
        if ("HEAD".equals(c.method())) {
            return Reply.bytes("application/octet-stream", new byte[0]).header("Content-Length", String.valueOf(body.length));
        }
        String range = c.header("Range");
        // Only the first byte position of the Range header is used, so "bytes=100-199" returns
        // every byte from 100 to the end of the file. Under HTTP, a range that gives a last
        // position asks for only those bytes, which here would be 100 of them.
        int from = range == null ? 0 : parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"), 0);
        byte[] part = new byte[Math.max(0, body.length - from)];
        System.arraycopy(body, Math.min(from, body.length), part, 0, part.length);
        return Reply.bytes("application/vnd.android.package-archive", part);
    }

    /**
     * The patch format the native merge applies: "M4PT", then 'C' offset length (copy from the
     * installed build) and 'A' length bytes (add), ended by 'E' and the size of the result; all
     * numbers 8-byte big-endian. Here: the common head and tail are copied, the middle is added.
     */
    public static byte[] diff(byte[] old, byte[] now) {
        int head = 0;
        while (head < old.length && head < now.length && old[head] == now[head]) {
            head++;
        }
        int tail = 0;
        while (tail < old.length - head && tail < now.length - head
                && old[old.length - 1 - tail] == now[now.length - 1 - tail]) {
            tail++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("M4PT".getBytes(StandardCharsets.US_ASCII));
        out.write('C');
        out.writeBytes(ByteBuffer.allocate(16).putLong(0).putLong(head).array());
        out.write('A');
        out.writeBytes(ByteBuffer.allocate(8).putLong(now.length - head - tail).array());
        out.write(now, head, now.length - head - tail);
        out.write('C');
        out.writeBytes(ByteBuffer.allocate(16).putLong(old.length - tail).putLong(tail).array());
        out.write('E');
        out.writeBytes(ByteBuffer.allocate(8).putLong(now.length).array());
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- quit dialog, popups

    private static Reply exitIndex(Call c) throws Exception {
        JSONObject user = StubServer.get().userOfState(c.param("state"));
        String who = user == null ? "" : user.optString("nick") + "，";
        JSONArray list = new JSONArray();
        String[][] items = {{"1", "游戏论坛", "和玩家一起聊聊"}, {"2", "独家礼包", "今日礼包还未领取"}, {"3", "代金券", "你有代金券即将过期"}};
        for (String[] i : items) {
            list.put(new JSONObject().put("type", Integer.parseInt(i[0])).put("title", i[1]).put("desc", i[2])
                    .put("key", "quit_" + i[0]).put("action_type", "inner_link")
                    .put("action_args", new JSONObject().put("url", "https://" + c.host() + "/gamebox/page.html?title=" + i[1])));
        }
        boolean kill = "1".equals(StubServer.get().setting("quit.kill_process", "0"));
        return Reply.ok(200, "ok", new JSONObject().put("title", who + "确定要离开游戏吗？")
                .put("empty_title", "确定要离开游戏吗？").put("isEmpty", 0).put("list", list)
                .put("left_button", new JSONObject().put("name", "退出游戏").put("func", kill ? "kill_process" : ""))
                .put("right_button", new JSONObject().put("name", "继续游戏").put("func", "")));
    }

    private static Reply popup(Call c, Map<String, String> known) throws Exception {
        String title = known.get(String.valueOf(c.param("value")));
        if (StubServer.get().userOfState(c.param("state")) == null) {
            return Reply.ok(401, "未登录", null);
        }
        return title == null ? Reply.ok(404, c.param("key") + "=" + c.param("value") + " 不存在", null)
                : Reply.ok(200, "ok", new JSONObject().put("title", title)
                .put("url", "https://" + c.host() + "/gamebox/page.html?title=" + title));
    }

    // ---------------------------------------------------------------- achievements and rankings

    private static Reply achievement(Call c) throws Exception {
        JSONObject raw = decrypt(c).body;
        JSONObject user = StubServer.get().userOfState(raw.optString("state"));
        if (user == null || !user.optString("uid").equals(raw.optString("uid"))) {
            return Reply.ok(401, "登录状态无效", null);
        }
        String key = raw.optString("gamekey") + "|" + raw.optString("uid") + "|" + raw.optString("server_id")
                + "|" + raw.optString("role_id");
        String action = c.path().substring("/achievement/".length());
        Map<String, Integer> steps = achievements.get(key);
        if ("initialize".equals(action)) {
            if (steps != null) {
                return Reply.ok(126, "已初始化", null);
            }
            achievements.put(key, new ConcurrentHashMap<>());
            return Reply.ok(200, "ok", null);
        }
        if (steps == null) {
            return Reply.ok(403, "角色未初始化", null);
        }
        if ("list".equals(action)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Integer> a : catalogue.entrySet()) {
                list.put(achievementJson(raw.optString("gamekey"), a.getKey(), steps)
                        .put("achievement_id", a.getKey()).put("achievement_name", a.getKey()).put("is_hide", 0)
                        .put("target_step", a.getValue()));
            }
            return Reply.ok(200, "ok", new JSONObject().put("list", list));
        }
        String id = raw.optString("achievement_id");
        if (!catalogue.containsKey(id)) {
            return Reply.ok(404, "成就不存在: " + id, null);
        }
        int step = raw.optInt("step"), now = steps.getOrDefault(id, 0);
        steps.put(id, "grow-steps".equals(action) ? now + step : "reach".equals(action) ? Math.max(now, step) : step);
        return Reply.ok(200, "ok", achievementJson(raw.optString("gamekey"), id, steps));
    }

    private static JSONObject achievementJson(String game, String id, Map<String, Integer> steps) throws Exception {
        int all = 0, done = 0;
        for (Map.Entry<String, Map<String, Integer>> e : achievements.entrySet()) {
            if (e.getKey().startsWith(game + "|")) {
                all++;
                done += e.getValue().getOrDefault(id, 0) >= catalogue.get(id) ? 1 : 0;
            }
        }
        int step = steps.getOrDefault(id, 0);
        return new JSONObject().put("achievement_rarity", new JSONObject().put("count_completed", done).put("count_all", all))
                .put("user_achievement", new JSONObject().put("step", step)
                        .put("complete_time", step >= catalogue.get(id) ? System.currentTimeMillis() / 1000 : 0));
    }

    private static Reply ranking(Call c) throws Exception {
        JSONObject raw = decrypt(c).body;
        if (StubServer.get().userOfState(raw.optString("state")) == null) {
            return Reply.ok(401, "登录状态无效", null);
        }
        String action = c.path().substring("/ranking/".length());
        if ("list".equals(action)) {
            JSONArray list = new JSONArray();
            for (String id : new TreeMap<>(boards).keySet()) {
                list.put(new JSONObject().put("ranking_id", id).put("ranking_name", "排行榜 " + id)
                        .put("game_key", raw.optString("gamekey")).put("interval", "forever").put("strategy", "max")
                        .put("order", "desc").put("version", "1").put("maintain", "0"));
            }
            return Reply.ok(200, "ok", new JSONObject().put("list", list));
        }
        Map<String, JSONObject> board = boards.get(raw.optString("ranking_id"));
        if (board == null) {
            return Reply.ok(404, "排行榜不存在: " + raw.optString("ranking_id"), null);
        }
        if ("submit".equals(action)) {
            JSONObject old = board.get(raw.optString("role_id"));
            if (old == null || old.optDouble("score") < raw.optDouble("score")) {
                board.put(raw.optString("role_id"), new JSONObject().put("role_id", raw.optString("role_id"))
                        .put("role_name", raw.optString("role_name")).put("role_avatar", raw.optString("role_avatar"))
                        .put("score", String.valueOf(raw.optDouble("score"))));
            }
            return Reply.ok(200, "ok", null);
        }
        List<JSONObject> sorted = new ArrayList<>(board.values());
        sorted.sort((a, b) -> Double.compare(b.optDouble("score"), a.optDouble("score")));
        int from = 0, to = sorted.size();
        if ("range".equals(action)) {
            from = Math.max(0, raw.optInt("offset"));
            to = Math.min(to, from + Math.max(0, raw.optInt("limit")));
        } else {
            for (int i = 0; i < sorted.size(); i++) {
                if (sorted.get(i).optString("role_id").equals(raw.optString("role_id"))) {
                    from = Math.max(0, i - 2);
                    to = Math.min(sorted.size(), i + 3);
                }
            }
        }
        JSONArray list = new JSONArray();
        for (int i = from; i < to; i++) {
            list.put(new JSONObject(sorted.get(i).toString()).put("rank", String.valueOf(i + 1)));
        }
        return Reply.ok(200, "ok", new JSONObject().put("list", list));
    }

    // ---------------------------------------------------------------- friends

    private static Reply friends(Call c) throws Exception {
        StubServer s = StubServer.get();
        JSONObject me = s.userOfState(c.param("state"));
        if (me == null) {
            return Reply.ok(401, "登录状态无效", null);
        }
        String uid = me.optString("uid");
        String action = c.path().replaceAll(".*/friend-(\\w+)\\.html", "$1");
        Set<String> mine = following.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet());
        switch (action) {
            case "follow":
            case "unfollow":
            case "invite": {
                String other = c.param("follow".equals(action) || "unfollow".equals(action) ? "uid" : "to_uid");
                if (other == null || !s.users.containsKey(other) || other.equals(uid)) {
                    return Reply.ok(404, "用户不存在: " + other, null);
                }
                if ("follow".equals(action)) {
                    mine.add(other);
                } else if ("unfollow".equals(action)) {
                    mine.remove(other);
                }
                return Reply.ok(200, "ok", null);
            }
            case "search": {
                JSONArray found = new JSONArray();
                for (JSONObject u : s.users.values()) {
                    if (!u.optString("uid").equals(uid) && u.optString("nick").contains(String.valueOf(c.param("uid")))) {
                        found.put(person(u).put("rela", mine.contains(u.optString("uid")) ? 1 : 0));
                    }
                }
                return Reply.ok(200, "ok", found);
            }
            default: {
                List<String> uids = new ArrayList<>();
                for (String other : s.users.keySet()) {
                    boolean iFollow = mine.contains(other);
                    boolean followsMe = following.getOrDefault(other, Set.of()).contains(uid);
                    if ("following".equals(action) ? iFollow : "follower".equals(action) ? followsMe
                            : "list".equals(action) ? iFollow && followsMe
                            : blocked.getOrDefault(uid, Set.of()).contains(other)) {
                        uids.add(other);
                    }
                }
                int page = Math.max(1, parseInt(c.param("page"), 1)), size = 20;
                JSONArray data = new JSONArray();
                for (int i = (page - 1) * size; i < Math.min(uids.size(), page * size); i++) {
                    String other = uids.get(i);
                    boolean mutual = mine.contains(other) && following.getOrDefault(other, Set.of()).contains(uid);
                    data.put(person(s.users.get(other)).put("isfriend", mutual ? "1" : "0")
                            .put("dateline", String.valueOf(System.currentTimeMillis() / 1000)).put("facetime", ""));
                }
                return Reply.ok(200, "ok", new JSONObject().put("data", data).put("count", uids.size())
                        .put("more", uids.size() > page * size ? 1 : 0));
            }
        }
    }

    private static JSONObject person(JSONObject u) throws Exception {
        return new JSONObject().put("pt_uid", u.optString("uid")).put("nick", u.optString("nick"))
                .put("sface", u.optString("avatar"));
    }

    // ---------------------------------------------------------------- cloud saves

    private static Reply archive(Call c) throws Exception {
        Sealed in = decrypt(c);
        JSONObject raw = in.body;
        JSONObject user = StubServer.get().userOfState(raw.optString("state"));
        if (user == null || !user.optString("uid").equals(raw.optString("uid"))) {
            return Reply.json(new JSONObject().put("code", 401).put("message", "登录状态无效"));
        }
        Map<Integer, JSONObject> slots = saves.computeIfAbsent(raw.optString("gamekey") + "|" + raw.optString("uid"),
                k -> new ConcurrentHashMap<>());
        String action = c.path().substring("/archive/api/".length());
        JSONObject plain;
        if ("save".equals(action)) {
            if (raw.optString("title").isEmpty() || raw.optString("data").isEmpty()) {
                return Reply.json(new JSONObject().put("code", 102).put("message", "存档标题和数据不能为空"));
            }
            slots.put(raw.optInt("index"), new JSONObject().put("index", raw.optInt("index")).put("title", raw.optString("title"))
                    .put("updateTime", (int) (System.currentTimeMillis() / 1000)).put("data", raw.optString("data")));
            return Reply.json(new JSONObject().put("code", 100).put("message", "ok"));
        } else if ("get".equals(action)) {
            plain = slots.get(raw.optInt("index"));
            if (plain == null) {
                return Reply.json(new JSONObject().put("code", 104).put("message", "存档 " + raw.optInt("index") + " 不存在"));
            }
        } else {
            JSONArray list = new JSONArray();
            for (JSONObject slot : new TreeMap<>(slots).values()) {
                list.put(new JSONObject().put("index", slot.getInt("index")).put("title", slot.getString("title"))
                        .put("updateTime", slot.getInt("updateTime")));
            }
            plain = new JSONObject().put("list", list);
        }
        String data = in.seal(plain.toString());
        Signature sig = Signature.getInstance("MD5withRSA");
        sig.initSign(KEYS.getPrivate());
        sig.update(data.getBytes(StandardCharsets.UTF_8));
        return Reply.json(new JSONObject().put("code", 100).put("message", "ok").put("data", data)
                .put("sign", Base64.getEncoder().encodeToString(sig.sign())));
    }

    // ---------------------------------------------------------------- crypto and helpers

    /** A request body opened with the private key, and the session key to answer with. */
    private static final class Sealed {
        final SecretKeySpec key;
        final IvParameterSpec iv;
        final JSONObject body;

        Sealed(SecretKeySpec key, IvParameterSpec iv, JSONObject body) {
            this.key = key;
            this.iv = iv;
            this.body = body;
        }

        String seal(String text) throws Exception {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, key, iv);
            return Base64.getEncoder().encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static Sealed decrypt(Call c) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        byte[] key = rsa.doFinal(Base64.getMimeDecoder().decode(c.param("es")));
        rsa.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
        byte[] iv = rsa.doFinal(Base64.getMimeDecoder().decode(c.param("eiv")));
        Sealed s = new Sealed(new SecretKeySpec(key, "AES"), new IvParameterSpec(iv), null);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, s.key, s.iv);
        String text = new String(aes.doFinal(Base64.getMimeDecoder().decode(c.param("data"))), StandardCharsets.UTF_8);
        return new Sealed(s.key, s.iv, new JSONObject(text));
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in package bytes: a zip-like head shared by every build, then content that differs by seed. */
    private static byte[] bytes(int seed, int size) {
        byte[] b = new byte[size];
        new Random(42).nextBytes(b);
        Random r = new Random(seed);
        for (int i = size / 2; i < size / 2 + 4096 && i < size; i++) {
            b[i] = (byte) r.nextInt();
        }
        b[0] = 'P';
        b[1] = 'K';
        return b;
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String mb(int n) {
        return String.format("%.1fM", n / 1048576f);
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Forgets the release, published builds and the game service data (for tests). */
    public static void reset() {
        release = null;
        builds.clear();
        achievements.clear();
        following.clear();
        blocked.clear();
        saves.clear();
        boards.clear();
        boards.put("1", new ConcurrentHashMap<>());
    }
}
