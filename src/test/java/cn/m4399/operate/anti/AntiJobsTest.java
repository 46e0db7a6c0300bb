/*
 * Runs the example game's anti-addiction, real-name, face, pad and activation scenarios with
 * Robolectric against StubServer. game builds a fresh Player on a reset server and applies setup
 * commands before init. It closes the other areas' dialogs and keeps the start-up output in
 * initOut for the assertions. idOfAge builds ID numbers of a chosen age for the real-name and age
 * checks. Heartbeat counts and ShadowProcess show whether a watch ran and whether the game was
 * killed.
 */
package cn.m4399.operate.anti;

import static org.example.game.Player.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.example.game.Player;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import stub.server.StubServer;

/**
 * The anti-addiction, real-name, face-verification, pad and activation jobs from the example game,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiJobsTest {
    /**
     * Overwritten by each call to game, so it holds only the latest start-up's output.
     */
    private final List<String> initOut = new ArrayList<>();


    /** An ID number (with its check digit) of someone born the given number of years ago. */
    static String idOfAge(int years) {
        // The birth date is set 3 days earlier than exactly years ago, so the birthday has passed
        // and the age is the full years.
        String body = "110101" + LocalDate.now().minusYears(years).minusDays(3).format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        // One weight per digit of the 17-digit body; the sum of digit times weight, modulo 11,
        // picks the check character.
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (body.charAt(i) - '0') * w[i];
        }
        // A remainder of 0 gives '1' and a remainder of 2 gives 'X'.
        return body + "10X98765432".charAt(sum % 11);
    }

    /** A returning player NAME starts the game (other areas' login popups off) after the setup commands. */
    private Player game(String name, String... setup) {
        Player p = new Player();
        StubServer.get().reset();
        // The account exists and the pay and account popups are off before the setup commands,
        // which may change further settings.
        p.run("account " + name + " pass", "stub pay.popups=0", "stub account.popup=0");
        p.run(setup);
        initOut.clear();
        // returning and init run after setup, so settings take effect at start-up.
        initOut.addAll(p.run("returning " + name, "init"));
        initOut.addAll(closeOthers(p));
        return p;
    }

    /** Closes the integration check and the start-up ad of other areas when they are on top. */
    private static List<String> closeOthers(Player p) {
        List<String> out = new ArrayList<>();
        // Reads the screen after each tap and stops only when neither the integration check nor
        // the ad's close button is on top.
        for (List<String> s = p.run("screen"); has(s, "Integration check") || has(s, "special_shaped_iv_close"); s = p.run("screen")) {
            out.addAll(p.run(has(s, "Integration check") ? "tap 确定" : "tap m4399_ope_special_shaped_iv_close"));
        }
        return out;
    }

    private static void endGame(Player p) {
        // Takes the activity through pause, stop and destroy in that order, ending one game before
        // the test starts another.
        p.gameController().pause().stop().destroy();
    }

    private static int heartbeats() {
        return StubServer.get().callsTo("/online/heartbeat").size();
    }

    @Test
    public void heartbeatLetsAnAdultPlayAndEndsAMinorsGameAtItsLimit() {
        // With an interval of 20, a 45000 ms wait leaves room for at least 2 more heartbeats, as
        // 45000 / 20000 = 2.25.
        Player adult = game("grown", "stub anti.interval=20");
        assertTrue(initOut.toString(), has(initOut, "onInitFinished(true"));
        int first = heartbeats();
        List<String> out = adult.run("wait 45000", "screen");
        assertTrue("the watch sends the heartbeat on its timer", heartbeats() >= first + 2);
        assertFalse(out.toString(), has(out, "今日"));
        endGame(adult);

        // A 12-year-old with a limit of 90 first sees the remaining-time notice. After 100000 ms
        // the test expects the used-up dialog, whose quit kills the process.
        Player kid = game("kid", "player kid idcard=" + idOfAge(12), "stub anti.limit=90");
        out = kid.run("screen");
        assertTrue(out.toString(), has(out, "今日还可游戏"));
        out = kid.run("tap 我知道了", "wait 100000", "screen");
        assertTrue(out.toString(), has(out, "onInitFinished(true"));
        assertTrue(out.toString(), has(out, "今日游戏时间已用完"));
        kid.run("tap 退出游戏");
        assertTrue("the blocking dialog ends the game", ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void heartbeatRefusedForItsParametersStopsTheWatchAndOffersOnlyToQuit() {
        Player p = game("stale", "stub anti.interval=10");
        // An expired token gets the heartbeat refused within 15000 ms at interval 10. The count
        // must stay fixed through the next 30000 ms.
        List<String> out = p.run("player stale access_token=expired", "wait 15000", "screen");
        assertTrue(out.toString(), has(out, "防沉迷参数错误"));
        int sent = heartbeats();
        p.run("wait 30000");
        assertEquals("the watch stopped", sent, heartbeats());
        p.run("tap 退出游戏");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unverifiedPlayerIsAskedForRealNameAndTheFormKeepsItsRules() {
        Player p = game("newbie", "player newbie idcard_state=0");
        List<String> out = p.run("screen");
        assertTrue(out.toString(), has(out, "请完成实名认证"));
        assertFalse(initOut.toString(), has(initOut, "onInitFinished"));
        // Commit stays off until both fields hold text; a malformed number is refused by the server.
        out = p.run("type m4399_ope_id_edt_name 张三", "screen");
        // The name alone leaves the submit button disabled.
        assertTrue(out.toString(), has(out, "'提交' (disabled)"));
        out = p.run("type m4399_ope_id_edt_identify 123456", "tap 提交", "screen");
        assertTrue(out.toString(), has(out, "身份证号格式不正确"));
        out = p.run("type m4399_ope_id_edt_identify " + idOfAge(30), "tap 提交", "screen");
        assertTrue(out.toString(), has(out, "实名认证成功"));
        // The server records the verified state, and init finishes only after that.
        assertEquals(1, StubServer.get().findUser("newbie").optInt("validateState"));
        assertTrue(out.toString(), has(out, "onInitFinished(true"));
    }

    @Test
    public void realNameFieldsRefuseTypingPastTheServersLimits() {
        game("limits", "player limits idcard_state=0");
        Dialog d = ShadowDialog.getLatestDialog();
        Context c = d.getContext();
        EditText id = d.findViewById(c.getResources().getIdentifier("m4399_ope_id_edt_identify", "id", c.getPackageName()));
        InputConnection ic = id.onCreateInputConnection(new EditorInfo());
        // A 19-digit number is refused, and the toast names the 18-digit limit.
        assertFalse(ic.commitText("1101011990010112345", 1));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("18"));
        EditText name = d.findViewById(c.getResources().getIdentifier("m4399_ope_id_edt_name", "id", c.getPackageName()));
        ic = name.onCreateInputConnection(new EditorInfo());
        assertTrue(ic.commitText("张三", 1));
        // Two characters are accepted. Adding 11 more would make 13, and that commit is refused.
        assertFalse(ic.commitText("张三李四王五赵六钱七孙", 1));
    }

    @Test
    public void startAuthenticateShowsTheServersDialogAndReportsTheIdCardPage() throws Exception {
        Player p = game("idle", "player idle validateState=0");
        List<String> out = p.run("wait 5000", "authenticate", "screen");
        assertTrue(out.toString(), has(out, "请完成实名认证后继续游戏"));
        out = p.run("tap 去认证", "screen");
        assertTrue(out.toString(), has(out, "/h5/realname.html"));
        // The page's script submits the form (a malformed number is refused), tells the SDK and closes.
        String state = StubServer.get().newState(StubServer.get().findUser("idle").optString("uid"));
        String form = "http://m.operate-api.example/openapiv2/oauth-realName.html?state=" + state + "&realname=%E6%9D%8E%E5%9B%9B&idcard=";
        // The form is called directly: a 5-digit number is answered with 412, and a valid number
        // for age 25 with 200.
        assertTrue(read(form + "12345").contains("412"));
        assertTrue(read(form + idOfAge(25)).contains("200"));
        // The page's bridge events then report code 50 to the game's authenticate callback.
        out = p.run("js AppBridge.send {'name':'sec:realname/updated'}", "js android.finishActivity {}");
        assertTrue(out.toString(), has(out, "authenticate.onResult(50"));
    }

    private static String read(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole body and decodes it as UTF-8.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void faceVerificationRunsFromItsPopupTheUserCentreAndThePayPrecheck() {
        Player p = game("face", "player face face_required=1");
        List<String> out = p.run("screen");
        assertTrue(out.toString(), has(out, "请完成人脸识别"));
        out = p.run("tap 开始验证", "screen");
        // One verify call passes and clears face_required on the server.
        assertEquals(1, StubServer.get().callsTo("/api/verify").size());
        assertTrue(out.toString(), has(out, "人脸识别已通过"));
        assertEquals(0, StubServer.get().findUser("face").optInt("face_required"));

        out = p.run("tap 继续游戏");
        assertTrue(out.toString(), has(out, "onInitFinished(true"));
        endGame(p);

        Player q = game("face2", "stub face.result=fail", "stub assist=1");
        out = q.run("user-center", "js opeNativeApi.faceVerify fv-uc-1", "screen");
        assertTrue(out.toString(), has(out, "人脸识别未通过"));
        // A failed verification leaves the next one free to start.
        q.run("tap 重新识别", "wait 2000", "screen");
        // After a failure, retrying makes a second verify call.
        assertEquals(2, StubServer.get().callsTo("/api/verify").size());

        // The age-limit intercept of the pay precheck fails the payment.
        out = q.run("stub pay.index.code=11323", "pay 6 gem", "screen");
        assertTrue(out.toString(), has(out, "未满8周岁"));
        out = q.run("tap 我知道了");
        assertTrue(out.toString(), has(out, "pay.onPayResult(false"));
        // The pay precheck asks for a face verification; once it passes, the payment goes on.
        out = q.run("stub face.result=pass", "stub pay.index.code=11320", "pay 6 gem", "tap 开始验证", "screen");
        assertTrue(out.toString(), has(out, "场景：pay"));
        out = q.run("stub pay.index.code=200", "tap 继续游戏", "screen");
        assertTrue(out.toString(), has(out, "立即支付"));
    }

    @Test
    public void padCheckStopsAtTheMissingGameCentreAndBackEndsTheGame() {
        Player p = new Player();
        StubServer.get().reset();
        p.run("account pad pass", "returning pad", "stub switch.paid_check=1");
        List<String> out = p.run("pad-init");
        closeOthers(p);
        out.addAll(p.run("screen"));
        assertTrue(out.toString(), has(out, "未安装游戏盒"));
        // The check stops at the missing game box and never reaches onDone, and going back kills
        // the process.
        assertFalse(out.toString(), has(out, "OpeSdk.onDone"));
        p.top().onBackPressed();
        assertTrue("leaving the check ends the game", ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void activationGateHoldsTheLoginAndThePersonPagesOpen() {
        // With the activation gate on and access refused, closing the gate ends init with false.
        Player p = game("solo", "stub switch.notch=1", "stub switch.agreement=1", "stub switch.activation=1", "stub dujia.allow=0");
        List<String> out = p.run("screen");
        assertTrue(out.toString(), has(out, "独家首发"));
        out = p.run("tap m4399_ope_id_ib_close");
        assertTrue(out.toString(), has(out, "onInitFinished(false"));
        endGame(p);

        Player q = game("me", "stub assist=1");
        q.run("user-center");
        String page = "https://m.operate-api.example/h5/person.html?page=";
        // Each user-centre bridge call opens the person page with its own page parameter.
        out = q.run("js opeNativeApi.bindIdCardClick 实名认证 " + page + "idcard", "screen");
        assertTrue(out.toString(), has(out, "page=idcard"));
        out = q.run("back", "js opeNativeApi.bindPhoneClick 绑定手机 " + page + "phone true", "screen");
        assertTrue(out.toString(), has(out, "page=phone"));
        out = q.run("js bindPhoneCallback.onResult 2 ok", "js opeNativeApi.changePasswordClick 修改密码 " + page + "password true", "screen");
        assertTrue(out.toString(), has(out, "page=password"));
        out = q.run("back", "js opeNativeApi.cancelAccountClick 注销账号 " + page + "cancel true", "screen");
        assertTrue(out.toString(), has(out, "page=cancel"));
    }
}
