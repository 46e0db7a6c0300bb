/*
 * Drives payment scenarios through the example game's Player against a stub server whose
 * PayEndpoints keep each placed order as JSON keyed by its porder, so tests assert on order fields
 * and on the requests the server received. Before each test the server and the order and coupon
 * maps are cleared and popups are switched off. The PayManager and CouponManager singletons live
 * for the whole process, so their private fields are reset by reflection. Helpers build the common
 * states: loggedIn waits for a successful init and closes any start-up ad, cashier then opens a 60
 * yuan order, and until polls the screen with real sleeps so worker threads can finish.
 */
package cn.m4399.operate.pay;

import static org.example.game.Player.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.example.game.Player;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.coupon.CouponManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.recharge.order.history.OrderHistoryStore;
import stub.server.PayEndpoints;
import stub.server.StubServer;

/**
 * Payment jobs, played by a logged-in player through the example game against the billing
 * stand-in, which never reports an order paid on its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class PayJobsTest {
    /**
     * A field initializer, so StubServer.start runs for every test's new instance; setUp then
     * clears what earlier tests left.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() throws Exception {
        server.reset();
        PayEndpoints.orders.clear();
        PayEndpoints.coupons.clear();
        // Popups are off by default; only the VIP and coupon popup test turns them on.
        server.settings.put("pay.popups", "0");
        // PayManager and CouponManager are final singletons: their state starts afresh per game.
        Constructor<?> c = Class.forName("cn.m4399.operate.CloudPayManager").getDeclaredConstructor();
        c.setAccessible(true);
        set(PayManager.getInstance(), "rechargeState", c.newInstance());
        // These three fields are nulled and recharging is set to false, so no status, session or
        // callback from an earlier test remains.
        for (String name : new String[]{"status", "rechargeSession", "callback"}) {
            set(PayManager.getInstance(), name, null);
        }
        set(PayManager.getInstance(), "recharging", false);
        set(CouponManager.getInstance(), "callback", null);
        set(CouponManager.getInstance(), "canShow", true);
    }

    /**
     * Sets a field declared on the object's own class, whatever its access; a field declared only
     * on a superclass makes getDeclaredField throw NoSuchFieldException.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }


    /** A returning player, logged in once start-up is over, with the start-up ad closed. */
    private static Player loggedIn() {
        Player p = new Player();
        // Init may finish late: up to 20 more half-second waits, 10 s of device clock in all,
        // before the init assertion fails.
        boolean done = has(p.run("returning alice", "init"), "onInitFinished(true");
        for (int i = 0; i < 20 && !done; i++) {
            done = has(p.run("wait 500"), "onInitFinished(true");
        }
        assertTrue("init", done);
        // After 2.5 s the start-up ad's close button is tapped only if the screen shows it.
        if (has(p.run("wait 2500", "screen"), "special_shaped_iv_close")) {
            p.run("tap m4399_ope_special_shaped_iv_close");
        }
        return p;
    }

    /** A logged-in player at the cashier of a 60 yuan order (its best coupon, 10 off, applied). */
    private static Player cashier() {
        // The 2.5 s wait gives the cashier time to load; the 10-off coupon makes the payable 50,
        // which the first test checks.
        Player p = loggedIn();
        p.run("pay 60 mark-1 sword", "wait 2500");
        return p;
    }

    private static String onlyOrder() {
        // Fails, printing the orders, unless exactly one order was placed, and returns that
        // order's porder key.
        assertEquals(PayEndpoints.orders.toString(), 1, PayEndpoints.orders.size());
        return PayEndpoints.orders.keySet().iterator().next();
    }

    /** Runs the main looper and real time until the screen shows the text (worker threads finish). */
    private static List<String> until(Player p, String text) throws InterruptedException {
        // Up to 40 rounds, each a 250 ms real sleep plus 1600 ms of device clock, which is about
        // 10 s real and 64 s device time. The last screen is returned even if the text never
        // appeared.
        List<String> out = p.run("screen");
        for (int i = 0; i < 40 && !has(out, text); i++) {
            Thread.sleep(250);
            out = p.run("wait 1600", "screen");
        }
        return out;
    }

    /**
     * Registers the package with the shadow PackageManager, carrying a single signature, so the
     * SDK finds the app installed.
     */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature("0102")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void webCashierOrderIsPlacedPolledAndReportedUnpaid() throws Exception {
        Player p = cashier();
        List<String> out = p.run("screen");
        assertTrue(out.toString(), has(out, "'Alipay'") && has(out, "'WeChat mini program'")
                && has(out, "m4399_ope_pay_order_payable '50'"));
        // Bank card sits under the more-payment-methods list; confirming places an order with
        // pay_type 126 for 50, the price after the coupon.
        out = p.run("tap 更多支付方式", "wait 100", "tap Bank card", "tap m4399_ope_pay_view_confirm_text", "screen");
        String porder = onlyOrder();
        JSONObject order = PayEndpoints.orders.get(porder);
        assertEquals("126", order.getString("pay_type"));
        assertEquals(50, order.getInt("pay_money"));
        assertTrue(out.toString(), has(out, "cashier.html?porder=" + porder));
        // The cashier page ends on its result page, which the SDK answers with an order inquiry.
        out = p.run("web https://cz.gamepay.example/v3/netpay/sdkpay.php?ac=display&porder=" + porder, "screen");
        assertTrue(server.callsTo("/sdkpay.php").stream().anyMatch(c -> "display".equals(c.param("ac"))));
        assertTrue(out.toString(), has(out, "支付处理中"));
        out = p.run("back");
        // Backing out of the result page reports true with code 2, since the order was never
        // marked paid.
        assertTrue(out.toString(), has(out, "callback: pay.onPayResult(true, 2"));
    }

    @Test
    public void alipayOrderIsHandedToTheAlipaySdk() throws Exception {
        Player p = cashier();
        // Confirming without choosing a channel places a pay_type 77 order, the Alipay one.
        p.run("tap m4399_ope_pay_view_confirm_text");
        JSONObject order = PayEndpoints.orders.get(onlyOrder());
        assertEquals("77", order.getString("pay_type"));
        // The Alipay SDK answers for the stand-in's unsigned order; the status page shows its result.
        List<String> out = until(p, "m4399_ope_pay_status_subject");
        assertTrue(out.toString(), has(out, "m4399_ope_pay_status_subject"));
        out = p.run("back");
        assertTrue(out.toString(), has(out, "callback: pay.onPayResult("));
    }

    @Test
    public void wechatAndQqChannelsNeedTheirApps() {
        Player p = cashier();
        // Neither WeChat nor QQ is installed on the host, so each confirm ends in a toast and no
        // order reaches the server.
        List<String> out = p.run("tap WeChat", "tap m4399_ope_pay_view_confirm_text");
        assertTrue(out.toString(), has(out, "toast: 未安装微信"));
        out = p.run("tap 更多支付方式", "wait 100", "tap QQ wallet", "wait 2500", "tap m4399_ope_pay_view_confirm_text");
        assertTrue(out.toString(), has(out, "toast: 未安装 QQ"));
        assertTrue(PayEndpoints.orders.isEmpty());
    }

    @Test
    public void wechatMiniProgramGoesThroughTheOpenSdkAndIsPolled() throws Exception {
        // Installing the WeChat package lets the mini-program channel pass its app check.
        install("com.tencent.mm");
        Player p = cashier();
        p.run("tap WeChat mini program", "wait 2500", "tap m4399_ope_pay_view_confirm_text");
        String porder = onlyOrder();
        // The order is placed through sdkpay.php with ac=chinaums; the SDK then polls ministat
        // with the same porder while the screen shows processing.
        assertTrue(server.callsTo("/sdkpay.php").stream().anyMatch(c -> "chinaums".equals(c.param("ac"))));
        List<String> out = until(p, "支付处理中");
        assertTrue(out.toString(), has(out, "支付处理中"));
        assertTrue(server.callsTo("/ministat").stream().anyMatch(c -> porder.equals(c.param("porder"))));
    }

    @Test
    public void prepaidCardChecksTheCardLengthsBeforeOrdering() throws Exception {
        Player p = cashier();
        // A four-digit number and password fail the 16-digit length check before any order is
        // placed.
        List<String> out = p.run("tap 更多支付方式", "wait 100", "tap Game card", "wait 2500", "tap m4399_ope_pay_view_confirm_text",
                "type 卡号 1234", "type 密码 5678", "tap m4399_ope_pay_view_confirm_text");
        assertTrue(out.toString(), has(out, "toast: Game card 卡号应为 16 位"));
        assertTrue(PayEndpoints.orders.isEmpty());
        // Sixteen-digit values pass, and the order carries the card number as kastr and the full
        // 60 rather than the 50 after the coupon.
        out = p.run("type 卡号 1234567890123456", "type 密码 6543210987654321", "wait 2500",
                "tap m4399_ope_pay_view_confirm_text", "screen");
        JSONObject order = PayEndpoints.orders.get(onlyOrder());
        assertEquals("1234567890123456", order.optString("kastr"));
        assertEquals(60, order.getInt("pay_money"));
        assertTrue(out.toString(), has(out, "card.html?porder="));
    }

    @Test
    public void refusedAmountAndMarkAreReportedWithTheirMessages() {
        Player p = loggedIn();
        // 60000 is above the 50000 limit and the asterisk is refused in the mark; both fail with
        // code 5 and place no order.
        List<String> out = p.run("pay 60000 mark-1");
        assertTrue(out.toString(), has(out, "pay.onPayResult(false, 5, 充值金额须在 1～50000 元之间)"));
        out = p.run("pay 6 mark*1");
        assertTrue(out.toString(), has(out, "pay.onPayResult(false, 5, 订单号含非法字符：*)"));
        assertTrue(PayEndpoints.orders.isEmpty());
    }

    @Test
    public void leavingTheCashierCancelsWithCode1() {
        Player p = cashier();
        // Back asks for confirmation first; Leave then cancels with code 1.
        List<String> out = p.run("back", "screen");
        assertTrue(out.toString(), has(out, "'Leave'"));
        out = p.run("tap Leave");
        assertTrue(out.toString(), has(out, "callback: pay.onPayResult(false, 1"));
    }

    @Test
    public void cloudPayOpensTheCashierForTheGivenUser() {
        Player p = loggedIn();
        // The logged-in user's state goes into the cloud-pay command together with uid 10001 and
        // server 2.
        String state = SdkProvider.getInstance().getUser().state;
        List<String> out = p.run("cloud-pay money=6 mark=cloud-1 commodity=gem state=" + state + " uid=10001 server_id=2"
                + " device={\"GAME_KEY\":\"139\",\"DEVICE_MODEL\":\"cloud\"}", "wait 2500", "screen");
        assertTrue(out.toString(), has(out, "m4399_ope_pay_order_commodity 'gem'"));
        out = p.run("back", "tap Leave");
        assertTrue(out.toString(), has(out, "callback: cloud-pay.onPayResult(false, 1"));
    }

    @Test
    public void couponSelectorAppliesTheChosenCouponToThePrice() {
        Player p = cashier();
        // The coupon row opens the selector page; the js command answers as that page would,
        // choosing a 2-yuan coupon, so 60 becomes 58.
        List<String> out = p.run("tap m4399_ope_pay_success_coupon_ll_container", "screen");
        assertTrue(out.toString(), has(out, "coupon-select.html"));
        out = p.run("js opeNativeApi.couponSelector {\"useAbleList\":[{\"id\":\"1000101\",\"quota\":2,\"min_recharge\":10}],\"coupon_id\":\"1000101\"}",
                "screen");
        assertTrue(out.toString(), has(out, "m4399_ope_pay_order_payable '58'"));
    }

    @Test
    public void loginVipNoticeThenCouponPopupAndTheGameMallCallback() throws Exception {
        // Popups are on for this game only; the next setUp turns them off again.
        server.settings.put("pay.popups", "1");
        Player p = new Player();
        p.run("returning alice", "init");
        List<String> out = until(p, "VIP level up");
        assertTrue(out.toString(), has(out, "VIP level up"));
        p.run("game-mall");
        p.run("tap m4399_ope_vip_upgrade_iv_close");
        out = until(p, "Coupons for you");
        assertTrue(out.toString(), has(out, "Coupons for you") && has(out, "10 off 50"));
        out = p.run("tap m4399_ope_id_btn_coupon_get");
        assertTrue(out.toString(), has(out, "callback: game-mall.onResult(0"));
    }

    @Test
    public void pendingOrderIsInHistoryAndAskedAgainAtTheNextStart() throws Exception {
        Player p = cashier();
        p.run("tap 更多支付方式", "wait 100", "tap Bank card", "tap m4399_ope_pay_view_confirm_text");
        String porder = onlyOrder();
        p.run("web https://cz.gamepay.example/v3/netpay/sdkpay.php?ac=display&porder=" + porder);
        List<String> out = p.run("tap 充值记录", "screen");
        assertTrue(out.toString(), has(out, "m4399_ope_pay_history_pid '" + porder + "'") && has(out, "未完成"));
        p.run("back", "back");
        // Paid later (only a test can say so); the pay reset of the next start asks again.
        PayEndpoints.orders.get(porder).put("paid", true);
        // resetState runs the start-time inquiry of the latest order; up to 20 rounds of 250 ms
        // sleep and 1 s device time let its answer set code 0.
        PayManager.getInstance().resetState();
        for (int i = 0; i < 20 && PayManager.getInstance().getLatestOrder().list().get(0).code != 0; i++) {
            Thread.sleep(250);
            p.run("wait 1000");
        }
        OrderHistoryStore.Entry entry = PayManager.getInstance().getLatestOrder().list().get(0);
        assertEquals(porder, entry.payId);
        assertEquals(0, entry.code);
    }
}
