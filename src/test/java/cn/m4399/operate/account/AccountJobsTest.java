package cn.m4399.operate.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.example.game.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.server.StubServer;

/**
 * Account jobs, played through the example game against the stand-in sign-in service.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
        server.settings.put("account.agreement", "0");
    }

    private static boolean has(List<String> lines, String text) {
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean signedInAs(List<String> lines, String call, String name) {
        return has(lines, call + ".onLoginFinished(true, 16, User: [") && has(lines, "," + name + ", " + name + ", st-");
    }

    /** A game that has started the SDK (the start-up ends without a user). */
    private static Player started() {
        Player p = new Player();
        List<String> out = p.run("init");
        for (int i = 0; i < 50 && !has(out, "onInitFinished"); i++) {
            p.settle();
            out = p.lines();
        }
        return p;
    }

    /** A game with NAME signed in through the web login page. */
    private static Player signedIn(String name) {
        Player p = started();
        List<String> out = p.run("login", "sign-in " + name + " pw-" + name);
        assertTrue(out.toString(), signedInAs(out, "login", name));
        return p;
    }

    @Test
    public void loginAsksTheAgreementThenSignsInOnTheWebPage() {
        server.settings.put("account.agreement", "1");
        server.addUser("alice", "secret");
        Player p = started();
        List<String> out = p.run("login", "tap 不同意");
        assertTrue(out.toString(), has(out, "login.onLoginFinished(false, 24"));

        out = p.run("login", "tap 同意", "sign-in alice wrong");
        assertTrue(out.toString(), has(out, "page: 密码错误"));
        assertFalse(has(out, "onLoginFinished"));

        out = p.run("sign-in alice secret");
        assertTrue(out.toString(), signedInAs(out, "login", "alice"));
        out = p.run("login");
        assertTrue(out.toString(), signedInAs(out, "login", "alice"));
        assertEquals(1, server.callsTo("/openapi/oauth-callback.html").size());
    }

    @Test
    public void quickLoginAndTheUserCentreSwitchTheAccount() {
        server.settings.put("assist", "1");
        Player p = signedIn("alice");
        List<String> out = p.run("quick-login", "screen", "sign-in bob pw-bob", "user");
        assertTrue(out.toString(), has(out, "'切换账号'"));
        assertTrue(out.toString(), signedInAs(out, "quick-login", "bob"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [") && has(out, ",bob, bob, st-"));
        out = p.run("user-center", "js opeNativeApi.switchAccount", "sign-in carol pw-carol");
        assertTrue(out.toString(), has(out, "onSwitchUserAccountFinished(true, User: [") && has(out, ",carol, carol, st-"));
    }

    @Test
    public void oneKeyLoginWithoutAReadableCarrierConfigFallsBackToTheWebPage() {
        server.settings.put("account.quick", "1");
        Player p = started();
        List<String> out = p.run("onekey-server https://m.sdkapi.example", "login", "screen");
        assertEquals(1, server.callsTo("/onekey/sdk/android/v2.0/passport-config.html").size());
        assertTrue(out.toString(), has(out, "oauth-login.html"));
    }

    @Test
    public void gameBoxPreferredWithoutTheBoxFallsBackToTheWebPage() {
        server.settings.put("game_box.preferred", "1");
        Player p = started();
        List<String> out = p.run("login", "screen");
        assertTrue(out.toString(), has(out, "LoginWebFragment"));
        assertFalse(out.toString(), has(out, "GameBoxFragment"));
    }

    @Test
    public void jigsawCaptchaRefusesAWrongSlideAndPassesTheRightOne() {
        server.settings.put("account.verify", "jigsaw");
        Player p = started();
        List<String> out = p.run("login", "sign-in dave pw", "slide 10");
        assertFalse(out.toString(), has(out, "onLoginFinished"));
        out = p.run("slide");
        assertTrue(out.toString(), signedInAs(out, "login", "dave"));
        assertEquals(2, server.callsTo("/captcha/jigsaw-check.html").size());
    }

    @Test
    public void smsVerificationRefusesAWrongCodeAndPassesTheRightOne() {
        server.settings.put("account.verify", "sms");
        Player p = started();
        List<String> out = p.run("login", "sign-in fay pw", "type m4399_sms_verify_phone_number 13800000000",
                "tap m4399_sms_verify_code_btn", "type-code picture m4399_ope_sms_verify_dialog_editor",
                "tap m4399_ope_sms_verify_dialog_confirm_btn", "type m4399_sms_verify_sms_code 000000",
                "tap m4399_ope_sms_verify_confirm_btn");
        assertTrue(out.toString(), has(out, "toast: 短信验证码错误"));
        assertFalse(has(out, "onLoginFinished"));
        out = p.run("type-code sms m4399_sms_verify_sms_code", "tap m4399_ope_sms_verify_confirm_btn");
        assertTrue(out.toString(), signedInAs(out, "login", "fay"));
    }

    @Test
    public void logoutAndTheServersKickEndTheSession() {
        server.settings.put("heartbeat.interval", "1");
        server.settings.put("assist", "1");
        Player p = signedIn("gus");
        List<String> out = p.run("logout", "user");
        assertTrue(out.toString(), has(out, "onUserAccountLogout(false)"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [,"));
        assertEquals(1, server.callsTo("/openapiv2/oauth-out.html").size());

        out = p.run("login", "sign-in gus pw-gus", "user-center", "js opeNativeApi.logoutClick", "tap 退出登录");
        assertTrue(out.toString(), has(out, "onUserAccountLogout(true)"));

        out = p.run("login", "sign-in gus pw-gus", "stub account.heartbeat=606", "sleep 3000", "user");
        assertTrue(out.toString(), has(out, "toast: 账号已在其他设备登录"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [,"));
    }

    @Test
    public void bindPhoneOpensThePageAndTheStateFollowsTheServer() {
        Player p = signedIn("hal");
        List<String> out = p.run("bind-state", "bind-phone", "bind-form 13800138000", "js bindPhoneCallback.onResult 0 ok",
                "bind-state", "bind-phone");
        assertTrue(out.toString(), has(out, "bind-state.onResult(0,"));
        assertTrue(out.toString(), has(out, "bind-phone.onResult(0, ok)"));
        assertTrue(out.toString(), has(out, "bind-state.onResult(2,"));
        assertTrue(out.toString(), has(out, "bind-phone.onResult(2, 已绑定手机)"));
    }

    @Test
    public void declinedProtocolAtStartShowsTheLoginPopupWhichStartsLogin() {
        Player p = new Player();
        p.run("returning jay");
        server.settings.put("protocol", "protocol-v2");
        List<String> out = p.run("init", "tap 不同意", "screen");
        assertTrue(out.toString(), has(out, "onInitFinished(false"));
        assertTrue(out.toString(), has(out, "'登录后才能保存游戏进度'"));
        out = p.run("tap 去登录", "screen");
        assertTrue(out.toString(), has(out, "oauth-login.html"));
    }

    @Test
    public void storedStateLogsInAtStart() {
        List<String> out = new Player().run("returning jay", "init");
        assertTrue(out.toString(), has(out, "onInitFinished(true, User: [") && has(out, ",jay, jay, st-"));
    }

    @Test
    public void noticesFollowLoginAndTheAbnormalCheckLogsOut() {
        server.settings.put("account.notices", "1");
        server.settings.put("kick", "1");
        server.settings.put("kick.interval", "1");
        Player p = signedIn("ivy");
        List<String> out = p.run("screen");
        assertTrue(out.toString(), has(out, "'公告1'"));
        out = p.run("tap m4399_ope_id_base_dialog_iv_close", "stub account.abnormal=1", "sleep 3000", "screen");
        assertTrue(out.toString(), has(out, "账号在其他设备登录，即将退出"));
        out = p.run("tap m4399_id_tv_positive");
        assertTrue(out.toString(), has(out, "onUserAccountLogout(false)"));
    }
}
