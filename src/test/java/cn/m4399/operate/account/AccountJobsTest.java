/*
 * Drives the example game through sign-in scenarios with Robolectric against StubServer. Each test
 * sets server settings, runs text commands on a Player and checks the printed lines with has.
 * Because many steps finish over several requests, helpers call settle repeatedly with a cap of 50
 * before the assertions. setUp resets the server before each test, and tests that need a different
 * start change settings before the game starts.
 */
package cn.m4399.operate.account;

import static org.example.game.Player.has;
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
    /**
     * Each test instance starts the server; setUp then clears any state left from earlier tests.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
        // With the agreement prompt off by default, only the test that sets it to "1" sees it.
        server.settings.put("account.agreement", "0");
    }


    private static boolean signedInAs(List<String> lines, String call, String name) {
        // Both parts must appear but may be on different lines. For name "bob" it needs
        // "login.onLoginFinished(true, 16, User: [" and ",bob, bob, st-".
        return has(lines, call + ".onLoginFinished(true, 16, User: [") && has(lines, "," + name + ", " + name + ", st-");
    }

    /** Lets the game run until it has printed text (a chain of requests may outlast one settle). */
    private static boolean await(Player p, String text) {
        // At most 50 settles. It returns false rather than failing, so the callers assert on the
        // result.
        for (int i = 0; i < 50 && !has(p.lines(), text); i++) {
            p.settle();
        }
        return has(p.lines(), text);
    }

    private static int count(List<String> lines, String text) {
        int n = 0;
        for (String line : lines) {
            // Counts matching lines, not occurrences, so a line with the text twice counts once.
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** The game's login (or quick login), run until the web login page is up. */
    private static void toLoginPage(Player p, String command) {
        // The count is taken before the command, so an older page line from an earlier login
        // cannot satisfy the wait. With 1 line before, it waits until there are 2. It never fails
        // by itself.
        int before = count(p.lines(), "LoginWebFragment");
        p.run(command);
        for (int i = 0; i < 50 && count(p.lines(), "LoginWebFragment") == before; i++) {
            p.settle();
        }
    }

    /** Lets the game run until a view matching target is on screen. */
    private static void awaitView(Player p, String target) {
        for (int i = 0; i < 50; i++) {
            try {
                // find throws IllegalArgumentException while no view matches. After 50 tries the
                // helper returns quietly and the next tap or assertion fails instead.
                p.find(target);
                return;
            } catch (IllegalArgumentException e) {
                p.settle();
            }
        }
    }

    /** A game that has started the SDK (the start-up ends without a user). */
    private static Player started() {
        Player p = new Player();
        p.run("init");
        // The start-up output is not checked here; tests that need it check p.lines().
        await(p, "onInitFinished");
        return p;
    }

    /** A game with NAME signed in through the web login page. */
    private static Player signedIn(String name) {
        Player p = started();
        toLoginPage(p, "login");
        // Every helper-made user signs in with the password "pw-" followed by its name.
        List<String> out = p.run("sign-in " + name + " pw-" + name);
        assertTrue(out.toString(), signedInAs(out, "login", name));
        return p;
    }

    @Test
    public void loginAsksTheAgreementThenSignsInOnTheWebPage() {
        server.settings.put("account.agreement", "1");
        server.addUser("alice", "secret");
        Player p = started();
        p.run("login");
        awaitView(p, "不同意");
        List<String> out = p.run("tap 不同意");
        // Declining the agreement ends the login with false and code 24.
        assertTrue(out.toString(), has(out, "login.onLoginFinished(false, 24"));

        p.run("login");
        awaitView(p, "同意");
        toLoginPage(p, "tap 同意");
        out = p.run("sign-in alice wrong");
        assertTrue(out.toString(), has(out, "page: 密码错误"));
        // A wrong password leaves the page up with an error and makes no callback.
        assertFalse(has(out, "onLoginFinished"));

        out = p.run("sign-in alice secret");
        assertTrue(out.toString(), signedInAs(out, "login", "alice"));
        // A second login while signed in reports the same user without a new page. Exactly one
        // OAuth callback call reaches the server.
        out = p.run("login");
        assertTrue(out.toString(), signedInAs(out, "login", "alice"));
        assertEquals(1, server.callsTo("/openapi/oauth-callback.html").size());
    }

    @Test
    public void webLoginTakesTheBackupPageAndFailsWith23WhenBothAreDown() {
        server.settings.put("account.login_page_down", "main");
        Player p = started();
        toLoginPage(p, "login");
        List<String> out = p.run("screen");
        // With the main page down, the web page is loaded with backup=1.
        assertTrue(out.toString(), has(out, "oauth-login.html?usernames=&backup=1"));
        // back leaves the page. A stub command then takes both pages down mid-run, and the next
        // login ends with code 23.
        p.run("back", "stub account.login_page_down=all", "login");
        assertTrue(p.lines().toString(), await(p, "login.onLoginFinished(false, 23"));
    }

    @Test
    public void quickLoginAndTheUserCentreSwitchTheAccount() {
        server.settings.put("assist", "1");
        Player p = signedIn("alice");
        toLoginPage(p, "quick-login");
        // The quick login reaches the web page while alice is signed in. Signing in as bob
        // replaces her, as the "switch account" entry and getCurrentUser show.
        List<String> out = p.run("screen", "sign-in bob pw-bob", "user");
        assertTrue(out.toString(), has(out, "'切换账号'"));
        assertTrue(out.toString(), signedInAs(out, "quick-login", "bob"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [") && has(out, ",bob, bob, st-"));
        p.run("user-center");
        // The user-centre page's JavaScript bridge starts the switch, which runs through the same
        // web page.
        toLoginPage(p, "js opeNativeApi.switchAccount");
        out = p.run("sign-in carol pw-carol");
        assertTrue(out.toString(), has(out, "onSwitchUserAccountFinished(true, User: [") && has(out, ",carol, carol, st-"));
    }

    @Test
    public void oneKeyLoginWithoutAReadableCarrierConfigFallsBackToTheWebPage() {
        server.settings.put("account.quick", "1");
        Player p = started();
        // The one-key login fetches its config once and then falls back to the web page.
        p.run("onekey-server https://m.sdkapi.example", "login");
        assertTrue(p.lines().toString(), await(p, "LoginWebFragment"));
        assertEquals(1, server.callsTo("/onekey/sdk/android/v2.0/passport-config.html").size());
    }

    @Test
    public void gameBoxPreferredWithoutTheBoxFallsBackToTheWebPage() {
        server.settings.put("game_box.preferred", "1");
        Player p = started();
        p.run("login");
        assertTrue(p.lines().toString(), await(p, "LoginWebFragment"));
        // With the box preferred but not installed, the box screen never appears.
        assertFalse(has(p.lines(), "GameBoxFragment"));
    }

    @Test
    public void gameBoxPreferredAndInstalledLogsInWithTheBoxAccount() {
        server.settings.put("game_box.preferred", "1");
        Player p = started();
        // With the box installed at version 8.0, login sends the box's OAuth intent instead of
        // opening a page, and box-oauth answers it as kim.
        p.run("box 8.0", "login");
        assertTrue(p.lines().toString(), await(p, "intent: com.m4399.gamecenter.action.OAUTH"));
        p.run("box-oauth kim");
        p.run("user");
        assertTrue(p.lines().toString(), await(p, ",kim, kim, st-") && signedInAs(p.lines(), "login", "kim"));
    }

    @Test
    public void jigsawCaptchaRefusesAWrongSlideAndPassesTheRightOne() {
        server.settings.put("account.verify", "jigsaw");
        Player p = started();
        toLoginPage(p, "login");
        p.run("sign-in dave pw");
        awaitView(p, "请完成安全验证");
        // A slide of 10 is refused without a callback; the plain slide passes. The two attempts
        // make exactly two check calls.
        List<String> out = p.run("slide 10");
        assertFalse(out.toString(), has(out, "onLoginFinished"));
        out = p.run("slide");
        assertTrue(out.toString(), signedInAs(out, "login", "dave"));
        assertEquals(2, server.callsTo("/captcha/jigsaw-check.html").size());
    }

    @Test
    public void clickCaptchaRefusesWrongPointsAndPassesTheRightOnes() {
        server.settings.put("account.verify", "click");
        Player p = started();
        toLoginPage(p, "login");
        p.run("sign-in erin pw");
        awaitView(p, "请依次点击：春,夏,秋,冬");
        // Four wrong points are refused; the plain command passes. The two attempts make two check
        // calls.
        List<String> out = p.run("click-captcha 1,1 2,2 3,3 4,4");
        assertFalse(out.toString(), has(out, "onLoginFinished"));
        out = p.run("click-captcha");
        assertTrue(out.toString(), signedInAs(out, "login", "erin"));
        assertEquals(2, server.callsTo("/captcha/click-check.html").size());
    }

    @Test
    public void smsVerificationRefusesAWrongCodeAndPassesTheRightOne() {
        server.settings.put("account.verify", "sms");
        Player p = started();
        toLoginPage(p, "login");
        // The phone number, the code request and the picture code come first. The SMS code 000000
        // is then refused with a toast and no callback.
        List<String> out = p.run("sign-in fay pw", "type m4399_sms_verify_phone_number 13800000000",
                "tap m4399_sms_verify_code_btn", "type-code picture m4399_ope_sms_verify_dialog_editor",
                "tap m4399_ope_sms_verify_dialog_confirm_btn", "type m4399_sms_verify_sms_code 000000",
                "tap m4399_ope_sms_verify_confirm_btn");
        assertTrue(out.toString(), has(out, "toast: 短信验证码错误"));
        assertFalse(has(out, "onLoginFinished"));
        // type-code fills the SMS code, after which the login completes as fay.
        out = p.run("type-code sms m4399_sms_verify_sms_code", "tap m4399_ope_sms_verify_confirm_btn");
        assertTrue(out.toString(), signedInAs(out, "login", "fay"));
    }

    @Test
    public void logoutAndTheServersKickEndTheSession() {
        // An interval of 1 lets the heartbeat run within the later 3000 ms sleep.
        server.settings.put("heartbeat.interval", "1");
        server.settings.put("assist", "1");
        Player p = signedIn("gus");
        // The game's own logout reports false, and getCurrentUser then prints a user whose fields
        // start empty. One sign-out call reaches the server.
        List<String> out = p.run("logout", "user");
        assertTrue(out.toString(), has(out, "onUserAccountLogout(false)"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [,"));
        assertEquals(1, server.callsTo("/openapiv2/oauth-out.html").size());

        toLoginPage(p, "login");
        // Logging out from the user centre reports true.
        out = p.run("sign-in gus pw-gus", "user-center", "js opeNativeApi.logoutClick", "tap 退出登录");
        assertTrue(out.toString(), has(out, "onUserAccountLogout(true)"));

        toLoginPage(p, "login");
        // A heartbeat answered with 606 kicks the session with a toast and empties the current
        // user.
        out = p.run("sign-in gus pw-gus", "stub account.heartbeat=606", "sleep 3000", "user");
        assertTrue(out.toString(), has(out, "toast: 账号已在其他设备登录"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [,"));
    }

    @Test
    public void bindPhoneOpensThePageAndTheStateFollowsTheServer() {
        Player p = signedIn("hal");
        // The state is 0 before binding and 2 after the page's callback reports success. A second
        // bind request then reports 2 with the "already bound" text.
        List<String> out = p.run("bind-state", "bind-phone", "bind-form 13800138000", "js bindPhoneCallback.onResult 0 ok",
                "bind-state", "bind-phone");
        assertTrue(out.toString(), has(out, "bind-state.onResult(0,"));
        assertTrue(out.toString(), has(out, "bind-phone.onResult(0, ok)"));
        assertTrue(out.toString(), has(out, "bind-state.onResult(2,"));
        assertTrue(out.toString(), has(out, "bind-phone.onResult(2, 已绑定手机)"));
    }

    @Test
    public void loginAsksToBindThePhoneAndFinishesWhenSkipped() {
        server.settings.put("account.bindphone", "1");
        Player p = started();
        toLoginPage(p, "login");
        List<String> out = p.run("sign-in lee pw", "screen");
        assertTrue(out.toString(), has(out, "LoginBindPhone$BindPhoneFragment") && has(out, "'跳过'"));
        // With the bind-phone step on, the login waits on the bind screen, and skipping it
        // completes the sign-in.
        assertFalse(has(out, "onLoginFinished"));
        out = p.run("tap 跳过");
        assertTrue(out.toString(), signedInAs(out, "login", "lee"));
    }

    @Test
    public void declinedProtocolAtStartShowsTheLoginPopupWhichStartsLogin() {
        Player p = new Player();
        p.run("returning jay");
        // The protocol is set after the stored user is created but before init, so init asks for
        // it.
        server.settings.put("protocol", "protocol-v2");
        p.run("init");
        awaitView(p, "不同意");
        List<String> out = p.run("tap 不同意", "screen");
        // Declining ends init with false and shows the login popup; its button opens the web login
        // page.
        assertTrue(out.toString(), has(out, "onInitFinished(false"));
        assertTrue(out.toString(), has(out, "'登录后才能保存游戏进度'"));
        toLoginPage(p, "tap 去登录");
        assertTrue(p.lines().toString(), has(p.lines(), "LoginWebFragment"));
    }

    @Test
    public void storedStateLogsInAtStart() {
        List<String> out = new Player().run("returning jay", "init");
        // A stored user signs in during init, with no login call.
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
        // Closing the notice dialog and then flagging the account abnormal lets the kick check, at
        // interval 1, run within the 3000 ms sleep.
        out = p.run("tap m4399_ope_id_base_dialog_iv_close", "stub account.abnormal=1", "sleep 3000", "screen");
        assertTrue(out.toString(), has(out, "账号在其他设备登录，即将退出"));
        out = p.run("tap m4399_id_tv_positive");
        // Confirming the notice logs out with false.
        assertTrue(out.toString(), has(out, "onUserAccountLogout(false)"));
    }
}
