package stub.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the billing servers: pay config, pay-index, balance, coupons, cashier extras,
 * order placement and order status, pay tips, and the coupon and VIP popups. Orders are kept
 * here and are never paid: an inquiry answers "processing" (order_stat 0, ministat "0") unless
 * code among the tests marks the order paid in {@link #orders}. The balance is always 0.
 */
public final class PayEndpoints {
    static final String PAY_HOST = "https://cz.gamepay.example";
    static final String PAY_PATH = "/v3/netpay/sdkpay.php";

    /** Orders placed: order number -> {uid, money, pay_money, pay_type, mark, coupon_id, paid}. */
    public static final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /** Coupons of each uid, made on first sight of the user and kept; "locked" marks one in use. */
    public static final Map<String, List<JSONObject>> coupons = new ConcurrentHashMap<>();

    private static final Map<String, Long> firstSeen = new ConcurrentHashMap<>();
    private static final AtomicLong nextOrder = new AtomicLong(System.currentTimeMillis() / 1000 * 1000);

    /** A 16x16 green PNG: the channel icons. */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAYAAAAf8/9hAAAAGUlEQVR4nGOwXWD6nxLMMGrAqAGjBgwXAwDdbxEfRsC9cAAAAABJRU5ErkJggg==";

    private PayEndpoints() {
    }

    public static void register(StubServer s) {
        s.route("m.4399api.com", "/openapiv2/conf.html", c -> payConf());
        s.route(PAY_PATH, c -> pay(s, c));
        s.route("/v3/netpay/ministat", c -> Reply.bytes("text/plain", paid(c.param("porder")) ? "1".getBytes() : "0".getBytes()));
        s.route("/openapiv2/pay-index.html", c -> payIndex(s, c));
        s.route("/openapiv2/pay-couponList.html", c -> couponList(s, c));
        s.route("/openapiv2/pay-couponLock.html", c -> couponLock(s, c, true));
        s.route("/openapiv2/pay-couponUnlock.html", c -> couponLock(s, c, false));
        s.route("/openapiv2/pay-info.html", c -> payInfo(s, c));
        s.route("/openapiv2/pay-virtualRecharge.html", c -> user(s, c) == null ? Reply.ok(99, "invalid state", null)
                : Reply.ok(200, "ok", new JSONObject().put("is_white", 0)));
        s.route("/openapiv2/pay-tips.html", c -> payTips(c));
        s.route("/openapiv2/pay-followUp.html", c -> Reply.ok(404, "no follow-up for unpaid orders", null));
        s.route("/openapiv2/label-index.html", c -> Reply.ok(200, "ok", new JSONObject().put("cycle", s.setting("pay.vip.cycle", "60,300"))));
        s.route("/openapiv2/boxVip-notice.html", c -> vipNotice(s, c));
        s.route("/openapiv2/boxVip-read.html", c -> Reply.ok(200, "ok", new JSONObject()));
        s.route("/openapiv2/gbcoupon-popup.html", c -> couponPopup(s, c));
        s.route("/openapiv2/gbcoupon-get.html", c -> couponGet(s, c));
        s.route("/openapiv2/coupon-delay.html", c -> couponDelay(s, c));
        for (int rank = 1; rank <= 7; rank++) {
            s.route("/icons/" + rank + ".png", c -> Reply.bytes("image/png", java.util.Base64.getDecoder().decode(ICON)));
        }
        for (String page : new String[]{"cashier.html", "card.html", "wxh5.html", "faq.html", "coupon-select.html", "pay-success.html"}) {
            // Each of these pages is a placeholder that shows only its own file name and the
            // porder parameter, with no payment form or card entry.
            s.route("/v3/netpay/" + page, c -> Reply.html("<html><body><h3>" + page + "</h3><p>porder "
                    + c.param("porder") + "</p></body></html>"));
        }
    }

    private static JSONObject user(StubServer s, Call c) {
        JSONObject u = s.userOfState(c.param("state"));
        if (u == null && c.param("uid") != null) {
            u = s.users.get(c.param("uid"));
            if (u != null && !u.optString("access_token").equals(c.param("token"))) {
                u = null;
            }
        }
        return u;
    }

    private static boolean paid(String porder) {
        JSONObject o = porder == null ? null : orders.get(porder);
        return o != null && o.optBoolean("paid");
    }

    private static int money(Call c, String name) {
        try {
            return Integer.parseInt(c.param(name));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Reply payConf() throws JSONException {
        return Reply.ok(200, "ok", new JSONObject().put("pay", new JSONObject()
                .put("pay_order_lifetime", 48)
                .put("game_union", "stub-union")
                .put("customer_qq", "800000000")
                .put("common_problem_url", PAY_HOST + "/v3/netpay/faq.html")
                .put("virtual_recharge_switch", 0)
                .put("virtual_recharge_url", "")
                .put("coupon_select_url", PAY_HOST + "/v3/netpay/coupon-select.html")
                .put("result_success_url", PAY_HOST + "/v3/netpay/pay-success.html")
                .put("currency_rate", 10)
                .put("currency_name", "coins")));
    }

    private static JSONObject channel(String name, int rank, int min, int max) throws JSONException {
        return new JSONObject().put("name", name).put("icon", PAY_HOST + "/icons/" + rank + ".png")
                .put("intro", "").put("maintain", 0).put("rank", rank).put("min_money", min).put("max_money", max);
    }

    private static Reply pay(StubServer s, Call c) throws JSONException {
        String ac = c.param("ac");
        if ("payconfig".equals(ac)) {
            return Reply.json(new JSONObject().put("perm_num", 3).put("pay_config", new JSONObject()
                    .put("77", channel("Alipay", 1, 1, 50000))
                    .put("54", channel("WeChat", 2, 1, 3000))
                    .put("55", channel("WeChat mini program", 3, 1, 3000))
                    .put("39", channel("QQ wallet", 4, 1, 50000))
                    .put("126", channel("Bank card", 5, 1, 50000))
                    .put("0", channel("Youbi", 6, 1, 50000).put("money_mode", 1))
                    .put("222", channel("Game card", 7, 5, 1000).put("coupon_disabled", 1))));
        }
        if ("amount".equals(ac)) {
            return user(s, c) == null ? Reply.json(new JSONObject().put("stat", "error").put("msg", "invalid user"))
                    : Reply.json(new JSONObject().put("stat", "success").put("amount", new JSONObject().put("u_avallable_amount", 0)));
        }
        if ("display".equals(ac)) {
            JSONObject o = orders.get(String.valueOf(c.param("porder")));
            if (o == null) {
                return Reply.json(new JSONObject().put("stat", "error").put("msg", "order not found"));
            }
            return o.optBoolean("paid")
                    ? Reply.json(new JSONObject().put("stat", "success").put("upstat", 1).put("order_stat", "1"))
                    : Reply.json(new JSONObject().put("stat", "processing").put("upstat", 0).put("order_stat", "0"));
        }
        return placeOrder(s, c);
    }

    /** Any ac other than the queries above (the SDK sends "order", the mini program "chinaums"). */
    private static Reply placeOrder(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null || !u.optString("uid").equals(c.param("uid"))) {
            return Reply.ok(403, "login state invalid", null);
        }
        int money = money(c, "money"), payMoney = money(c, "pay_money");
        String type = String.valueOf(c.param("pay_type"));
        if (money <= 0 || payMoney < 0 || payMoney > money * 10) {
            return Reply.ok(3, "money out of range", null);
        }
        String porder = String.valueOf(nextOrder.incrementAndGet());
        orders.put(porder, new JSONObject().put("uid", u.optString("uid")).put("money", money).put("pay_money", payMoney)
                .put("pay_type", type).put("mark", c.param("mark")).put("coupon_id", c.param("coupon_id"))
                .put("kastr", c.param("kastr")).put("paid", false));
        JSONObject r = new JSONObject().put("order", porder);
        switch (type) {
            case "77":
                // Alipay order strings carry a signature computed over these parameters, but this
                // stub sends only fixed text followed by the order number.
                r.put("url", PAY_HOST + "/alipay").put("params", "partner=\"stub\"&out_trade_no=\"" + porder
                        + "\"&total_fee=\"" + payMoney + "\"").put("sign", "stub-sign-" + porder);
                break;
            case "54":
                r.put("url", PAY_HOST + "/v3/netpay/wxh5.html?porder=" + porder);
                break;
            case "55":
                r.put("url", "pages/pay/index?porder=" + porder).put("is_client_jump", 1)
                        .put("client_appid", "wxstubappid").put("gn_appid", "gh_stub").put("env_version", "release");
                break;
            case "39":
                r.put("url", "mqqapi://forward/url?porder=" + porder);
                break;
            case "222":
            case "160":
                r.put("url", PAY_HOST + "/v3/netpay/card.html?porder=" + porder);
                break;
            default:
                r.put("url", PAY_HOST + "/v3/netpay/cashier.html?porder=" + porder);
                break;
        }
        return Reply.ok(200, "ok", r);
    }

    private static Reply payIndex(StubServer s, Call c) throws JSONException {
        if (user(s, c) == null || c.param("sdk_sign") == null || c.param("sdk_sign").length() != 16) {
            return Reply.ok(99, "login state invalid", null);
        }
        int code = Integer.parseInt(s.setting("pay.index.code", "200"));
        JSONObject r = new JSONObject().put("yun_game", 0);
        if (code == 11320 || code == 11321 || code == 11323) {
            r.put("title", "Notice").put("content", "Pay limit for this account").put("btns",
                    new JSONArray().put(new JSONObject().put("name", "OK").put("type", "close")));
            AntiEndpoints.payIntercept(code, r, user(s, c));
        }
        return Reply.ok(code, code == 200 ? "ok" : "intercepted", r);
    }

    static List<JSONObject> couponsOf(String uid) {
        return coupons.computeIfAbsent(uid, k -> {
            List<JSONObject> list = new CopyOnWriteArrayList<>();
            try {
                list.add(coupon(uid + "01", "2 off 10", 2, 10, 0));
                list.add(coupon(uid + "02", "10 off 50", 10, 50, 1));
                list.add(coupon(uid + "03", "Free 6", 6, 0, 0));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return list;
        });
    }

    private static JSONObject coupon(String id, String name, int quota, int min, int type) throws JSONException {
        return new JSONObject().put("id", id).put("name", name).put("quota", quota).put("min_recharge", min)
                .put("expire_time", "2099-12-31").put("use_time", "").put("limit_games", "")
                .put("icon_title", type == 1 ? "VIP" : "").put("icon_type", type).put("type", type)
                .put("status", 1).put("useable", 1);
    }

    private static Reply couponList(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null) {
            return Reply.ok(99, "login state invalid", null);
        }
        int money = money(c, "money");
        JSONArray usable = new JSONArray(), unusable = new JSONArray();
        JSONObject best = null;
        for (JSONObject cp : couponsOf(u.optString("uid"))) {
            if (money >= cp.optInt("min_recharge") && !cp.optBoolean("locked")) {
                usable.put(cp);
                if (best == null || cp.optInt("quota") > best.optInt("quota")) {
                    best = cp;
                }
            } else {
                unusable.put(new JSONObject(cp.toString()).put("useable", 0));
            }
        }
        JSONObject r = new JSONObject().put("useAbleList", new JSONArray()).put("vipUseAbleList", new JSONArray())
                .put("unUseAbleList", unusable);
        for (int i = 0; i < usable.length(); i++) {
            if (usable.get(i) != best) {
                r.getJSONArray("useAbleList").put(usable.get(i));
            }
        }
        if (best != null) {
            r.put("best", best);
        }
        return Reply.ok(200, "ok", r);
    }

    private static Reply couponLock(StubServer s, Call c, boolean lock) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null) {
            return Reply.ok(99, "login state invalid", null);
        }
        for (JSONObject cp : couponsOf(u.optString("uid"))) {
            if (cp.optString("id").equals(c.param("coupon_id"))) {
                if (lock && (cp.optBoolean("locked") || money(c, "money") < cp.optInt("min_recharge"))) {
                    return Reply.ok(3, "coupon not usable for this order", null);
                }
                cp.put("locked", lock);
                return Reply.ok(200, "ok", new JSONObject().put("mark", c.param("mark")));
            }
        }
        return Reply.ok(3, "coupon not found", null);
    }

    private static Reply payInfo(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null) {
            return Reply.ok(99, "login state invalid", null);
        }
        int money = money(c, "money");
        JSONObject r = new JSONObject().put("moneyTips", "Price " + money)
                .put("quotaTips", "Coupon -%d").put("overflowTips", "Coupon exceeds the price by <b>%d</b>")
                .put("vipLevel", "0")
                .put("vipInfo", new JSONObject().put("level", 0).put("show", 0).put("text", "").put("rate", 1))
                .put("vip_channels", new JSONArray())
                .put("gift", new JSONArray());
        if (!"0".equals(s.setting("pay.retain", "1"))) {
            r.put("interrupt", new JSONObject().put("title", "Leave the cashier?").put("content", "Your order is not paid yet.")
                    .put("buttons", new JSONArray().put(new JSONObject().put("name", "Leave")).put(new JSONObject().put("name", "Stay"))));
        }
        return Reply.ok(200, "ok", r);
    }

    private static Reply payTips(Call c) throws JSONException {
        String status = String.valueOf(c.param("status"));
        String detail = "2".equals(status) ? "The order is waiting for the payment result."
                : "1".equals(status) ? "The payment was cancelled." : "The payment did not go through.";
        return Reply.ok(200, "ok", new JSONObject().put("detail", detail)
                .put("tips", new JSONArray().put("Do not pay twice for one order.").put("Ask customer service with the order number.")));
    }

    private static Reply vipNotice(StubServer s, Call c) throws JSONException {
        if (user(s, c) == null || "0".equals(s.setting("pay.popups", "1"))) {
            return Reply.ok(404, "no notice", null);
        }
        return Reply.ok(200, "ok", new JSONObject().put("title", "VIP level up").put("tips", "You reached VIP 1")
                .put("content", new JSONArray().put(new JSONObject().put("name", "Coupon pack").put("desc", "x1")))
                .put("button", new JSONObject().put("name", "See more").put("url", PAY_HOST + "/v3/netpay/faq.html")
                        .put("is_tab", false).put("url_tab", "")));
    }

    private static Reply couponPopup(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null || "0".equals(s.setting("pay.popups", "1"))) {
            return Reply.ok(404, "no popup", null);
        }
        JSONArray items = new JSONArray();
        for (JSONObject cp : couponsOf(u.optString("uid"))) {
            items.put(new JSONObject().put("coupon_ids", new JSONArray().put(cp.optString("id"))).put("type", cp.optInt("type"))
                    .put("quota", cp.optInt("quota")).put("name", cp.optString("name")).put("expire_time", cp.optString("expire_time"))
                    .put("icon_type", cp.optInt("icon_type")).put("icon_title", cp.optString("icon_title")).put("icon_num", "")
                    .put("button", "Use").put("status", cp.optBoolean("got") ? 2 : 1).put("check_false_msg", ""));
        }
        JSONObject config = new JSONObject().put("title", "Coupons for you").put("btn_type", 1)
                .put("btn_x", new JSONObject())
                .put("buttons", new JSONArray().put(new JSONObject().put("name", "Get all").put("func", "close_get").put("url", "")))
                .put("buttons_use", new JSONArray().put(new JSONObject().put("name", "Use")))
                .put("title_1", "Coupons").put("title_2", "for you").put("title", "Coupons for you")
                .put("not_reminding", 0).put("not_reminding_days", 3).put("activity_time", "").put("id", "p1");
        JSONObject result = new JSONObject().put("0", new JSONObject().put("type", Integer.parseInt(s.setting("pay.popup.type", "3")))
                .put("get_type", 1).put("config", config).put("coupons", items));
        JSONObject body = new JSONObject().put("code", 200).put("message", "ok").put("result", result)
                .put("connects", new JSONObject().put("uid", u.optString("uid")));
        return Reply.json(body);
    }

    /** The delay coupon: receivable ten minutes after the user was first seen here. */
    private static Reply couponDelay(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null) {
            return Reply.ok(99, "login state invalid", null);
        }
        long first = firstSeen.computeIfAbsent(u.optString("uid"), k -> System.currentTimeMillis());
        long left = Math.max(0, 600 - (System.currentTimeMillis() - first) / 1000);
        return Reply.ok(200, "ok", new JSONObject().put("delay", left));
    }

    private static Reply couponGet(StubServer s, Call c) throws JSONException {
        JSONObject u = user(s, c);
        if (u == null) {
            return Reply.ok(99, "login state invalid", null);
        }
        for (JSONObject cp : couponsOf(u.optString("uid"))) {
            if (cp.optString("id").equals(c.param("cid"))) {
                if (cp.optBoolean("got")) {
                    return Reply.ok(11803, "already taken", null);
                }
                cp.put("got", true);
                return Reply.ok(200, "taken", new JSONObject());
            }
        }
        return Reply.ok(11803, "coupon not found", null);
    }
}
