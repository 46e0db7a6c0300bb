/*
 * Robolectric tests drive the example game's Player through scripted commands against a
 * StubServer, then check its output lines, the views on screen and the server's recorded calls.
 * They cover the floating ball, the user-centre web view and its JS bridge, customer-service
 * extensions, sharing, comment prompts, page links, retrying loaders, the banner countdown and
 * heartbeat popup parsing. All tests except the heartbeat one start from signedIn(), which
 * switches on the assist setting and waits for init to report back. The heartbeat test parses a
 * JSON object directly with no Player. setUp resets the one server before each test.
 */
package cn.m4399.operate.ui;

import static org.example.game.Player.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import cn.m4399.operate.LoaderFactory;
import cn.m4399.operate.extension.ics.ComplaintHelper.ComplaintInfo;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JsonResponse;

import org.example.game.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.List;

import stub.server.StubServer;

/**
 * The user-centre area's jobs, played through the example game against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UiJobsTest {
    /**
     * The server is started while the test instance is built, before setUp, so setUp always has a
     * server to reset.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        // Runs before every test so each one starts from a reset server rather than one changed by
        // an earlier test's settings.
        server.reset();
    }


    /** A returning player signed in by init, with the floating ball switched on in the config. */
    private Player signedIn() {
        // Set before the Player runs init, so the setting is already in place for the requests
        // init makes.
        server.settings.put("assist", "1");
        Player p = new Player();
        p.run("returning alice", "init");
        // Settles at most ten rounds, stopping early once a line containing onInitFinished
        // appears. If it never appears, the helper still returns after the tenth round and the
        // caller's own assertions fail instead.
        for (int i = 0; i < 10 && !has(p.lines(), "onInitFinished"); i++) {
            p.settle();
        }
        return p;
    }

    /** The entry URL of the user centre's web view, or null when the user centre is not on screen. */
    private static String userCentre(Player p) {
        View web = p.onScreen("UCWebView");
        // A missing UCWebView gives null, which lets tests check that the user centre has closed
        // with assertNull.
        return web == null ? null : ((AlWebView) web).getEntryUrl();
    }

    @Test
    public void ballShowsAtTheConfiguredSideWithItsTipAndOpensTheUserCentre() {
        Player p = signedIn();
        View ball = p.onScreen("FloatBallView");
        assertNotNull("ball on screen", ball);
        // An x of 0 in the ball's window layout params is the horizontal origin, the side the test
        // expects the config to choose.
        assertEquals(0, ((WindowManager.LayoutParams) ball.getLayoutParams()).x);
        assertNotNull("close tip bubble", p.onScreen("FloatingBubble"));

        p.run("ball tap");
        // The URL doubles as the failure message, so a wrong page shows what was actually loaded.
        assertTrue(userCentre(p), userCentre(p).endsWith("/h5/assist.html"));
    }

    @Test
    public void draggingTheBallToTheBinHidesItAndAFlipBringsItBack() {
        Player p = signedIn();
        p.run("ball bin");
        // Dragging to the bin must first bring up the hide prompt, found by its
        // m4399_fab_hide_sensor view.
        assertNotNull(p.find("m4399_fab_hide_sensor"));

        SensorManager sm = (SensorManager) p.game().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sm);
        // The gravity sensor is registered before the hide is confirmed, so one already exists
        // when the hidden ball looks for a sensor to listen to.
        sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GRAVITY));
        p.run("tap 确定隐藏");
        assertNull("ball hidden", p.onScreen("FloatBallView"));

        long now = SystemClock.elapsedRealtimeNanos();
        Sensor gravity = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
        // Two gravity events 500_000_000 ns (half a second) apart, with z going from +9.75 to
        // -9.79, model the device being turned over. Both timestamps come from the
        // elapsedRealtimeNanos clock.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setTimestamp(now).setValues(new float[]{0, 0, 9.75f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setTimestamp(now + 500_000_000L).setValues(new float[]{0, 0, -9.79f}).build());
        // Lets the work posted by the sensor listener run, so the ball can be added back to the
        // window.
        p.settle();
        assertNotNull("ball back after the flip", p.onScreen("FloatBallView"));
    }

    @Test
    public void userCentreOpensItsPageAndTheBridgeDoesItsNativeWork() {
        Player p = signedIn();
        // run returns only this call's output lines. The bridge's user answer must carry the nick
        // alice, the name signedIn used.
        List<String> out = p.run("user-center", "js opeNativeApi.user");
        assertTrue(userCentre(p), userCentre(p).endsWith("/h5/assist.html"));
        assertTrue(out.toString(), has(out, "\"nick\":\"alice\""));

        // hideWindow from the page closes the user centre, so no web view remains and userCentre
        // gives null.
        p.run("js opeNativeApi.hideWindow");
        assertNull(userCentre(p));

        // Switching starts the account's sign-in again, beginning with its agreement.
        out = p.run("user-center", "js opeNativeApi.switchAccount", "screen");
        assertTrue(out.toString(), has(out, "协议"));

        // The argument is a JSON object with single quotes, passed as the page would pass it to
        // the bridge.
        out = p.run("user-center", "js opeNativeApi.openHtmlPage {'url':'https://m.sdkapi.example/uc/gift.html','title':'gift'}");
        assertTrue(out.toString(), has(out, "GeneralHtmlFragment"));
    }

    @Test
    public void userCentreBridgeOpensRealNameAndPhoneBinding() {
        Player p = signedIn();
        // cb1 is the callback name handed to the bridge. The real-name screen is detected by its
        // main button id.
        p.run("user-center", "js opeNativeApi.authenticate cb1");
        assertNotNull(p.find("m4399_ope_auth_logic_main_btn"));
        p.run("js opeNativeApi.bindPhoneClick 绑定手机 请绑定手机号 true");
        assertNotNull(p.find("绑定手机"));
    }

    @Test
    public void logoutFromTheUserCentreSignsThePlayerOut() {
        Player p = signedIn();
        p.run("user-center", "js opeNativeApi.logoutClick");
        // logoutClick only asks for confirmation. The sign-out happens after the tap that follows.
        assertNotNull(p.find("确定退出当前账号吗？"));
        List<String> out = p.run("tap 退出登录", "logged-in");
        assertNull(userCentre(p));
        // Both the logout callback reporting true and the logged-in query reporting false must
        // appear in the same output.
        assertTrue(out.toString(), has(out, "onUserAccountLogout(true)") && has(out, "isLoggedIn = false"));
    }

    @Test
    public void customerServiceRunsThroughRunExtension() throws Exception {
        Player p = signedIn();
        // The last output line is the bridge's arg value, printed after the complaint extension
        // opened with server s1.
        List<String> out = p.run("extension func=complaint server=s1", "js reportViolationNatives.arg");
        // The first game-geturl request must carry type=complaint, the func given to the
        // extension.
        assertEquals("complaint", server.callsTo("/game-geturl.html").get(0).param("type"));
        // Removing the printed prefix leaves only the JSON text of arg.
        String arg = out.get(out.size() - 1).replace("js reportViolationNatives.arg = ", "");
        assertTrue(arg, arg.contains("\"server\":\"s1\""));

        // The page posts its form with the values arg() gave it, then tells the SDK it is done.
        org.json.JSONObject form = new org.json.JSONObject(arg);
        // The body is form-urlencoded: content comes first, then every key of arg's JSON with its
        // value URL-encoded as UTF-8.
        StringBuilder body = new StringBuilder("content=" + java.net.URLEncoder.encode("the boss drops nothing", "UTF-8"));
        for (java.util.Iterator<String> k = form.keys(); k.hasNext(); ) {
            String key = k.next();
            body.append('&').append(key).append('=').append(java.net.URLEncoder.encode(form.getString(key), "UTF-8"));
        }
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://m.sdkapi.example/complaint/submit.html").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the server's answer, which must be 200.
        assertEquals(200, c.getResponseCode());
        p.run("js CommitComplaintsSuccess.onCommitSuccess");
        // The server value from arg must arrive with the posted form.
        assertEquals("s1", server.callsTo("/complaint/submit.html").get(0).param("server"));

        out = p.run("extension func=complaintAdd");
        assertTrue(out.toString(), has(out, "extension.ics.FeedbackFragment"));
        out = p.run("extension func=customer");
        assertTrue(out.toString(), has(out, "CustomerServiceFragment"));

        // An extension call with no func must make no request, so the server's call count is
        // unchanged.
        int before = server.calls.size();
        p.run("extension server=s1");
        assertEquals(before, server.calls.size());
    }

    @Test
    public void shareListsTheChannelsAndSaysWhenAnAppIsMissing() throws Exception {
        Player p = signedIn();
        p.run("share");
        assertNotNull(p.find("动态"));
        assertNotNull(p.find("微信好友"));
        // Sets the game box version the Player reports before the share channel is tapped.
        p.run("box 8.0");
        // Tapping a channel whose app is not installed must produce a toast line rather than a
        // launch.
        List<String> out = p.run("tap QQ");
        assertTrue(out.toString(), has(out, "toast: 未安装QQ"));
    }

    @Test
    public void commentDialogShowsOnlyForAPlayerWhoHasNotCommented() {
        Player p = signedIn();
        // The server's commented flag for alice picks the outcome: 1 gives a toast, 0 shows the
        // comment dialog.
        List<String> out = p.run("player alice commented=1", "comment");
        assertTrue(out.toString(), has(out, "toast: 已评论过本游戏"));
        p.run("player alice commented=0", "comment");
        assertNotNull(p.find("去评论"));
    }

    @Test
    public void aCommentMadeInGameBoxTenIsCheckedWithTheServer() {
        Player p = signedIn();
        // With game box version 10.0.0 set, tapping the comment button goes through the box, whose
        // reply is delivered below.
        p.run("player alice commented=0", "comment", "box 10.0.0", "tap 去评论");
        // Counts the check requests made so far, so only the one caused by the result below is
        // measured.
        int checks = server.callsTo("m.sdkapi.example/openapiv2/comment-check.html").size();
        // Delivers an OK result for the router intent to the top activity, as the box would on
        // return. After 100 ms exactly one more comment check must have reached the server.
        shadowOf(p.top()).receiveResult(new android.content.Intent("com.m4399.gamecenter.action.ROUTER")
                .setPackage("com.m4399.gamecenter"), android.app.Activity.RESULT_OK, null);
        p.run("wait 100");
        assertEquals(checks + 1, server.callsTo("m.sdkapi.example/openapiv2/comment-check.html").size());
    }

    @Test
    public void startupAdShowsItsImageAndThenTheCommentPrompt() {
        // Set before signedIn so init already sees the comment switch.
        server.settings.put("switch.comment", "1");
        Player p = signedIn();
        p.run("startup-ad");
        // A drawable on the image view shows the ad picture was loaded and set.
        assertNotNull(((android.widget.ImageView) p.find("m4399_ope_special_shaped_iv_pic")).getDrawable());
        // After the ad is closed, a 4000 ms wait lets the comment prompt come up.
        p.run("tap m4399_ope_special_shaped_iv_close", "wait 4000");
        assertNotNull(p.find("去评论"));
    }

    @Test
    public void linksFromAPageOpenTheirTargets() {
        Player p = signedIn();
        // A copy: link puts its text on the system clipboard, read back below.
        p.run("link copy:GIFT-2024");
        ClipboardManager cm = (ClipboardManager) p.game().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("GIFT-2024", String.valueOf(cm.getPrimaryClip().getItemAt(0).getText()));
        List<String> out = p.run("link jump-to-feedback");
        assertTrue(out.toString(), has(out, "component.FeedbackFragment"));
        out = p.run("link https://m.sdkapi.example/uc/gift.html");
        assertTrue(out.toString(), has(out, "HtmlFullScreenFragment"));
        // Without the game box app a game-box link offers its download.
        p.run("link jump-to-strategy");
        assertNotNull(p.find("m4399_ope_box_download_dialog_content"));
    }

    @Test
    public void retryingLoadersShowTheirDialogsWhenTheStandInFails() {
        Player p = signedIn();
        // Set only after sign-in, so init's own config request is not affected and only the
        // loader's request below fails.
        server.settings.put("fail.conf", "1");
        int confCalls = server.callsTo("/conf.html").size();
        final List<cn.m4399.operate.support.Result<?>> results = new java.util.ArrayList<>();
        // The loader takes a function that starts the request with the loader's callback, and a
        // consumer for the final result. While its retry dialog is up, no result has been
        // delivered.
        LoaderFactory.<JsonResponse>createAltLoader(p.game(),
                cb -> Request.post().setUrl("https://m.sdkapi.example/openapiv2/conf.html")
                        .executeTyped(JsonResponse.class, cb),
                r -> results.add(r)).load();
        p.settle();
        assertNotNull(p.find("网络连接失败"));
        assertTrue(results.isEmpty());
        p.run("tap 重试");
        // confCalls + 2 counts the failed request and the retried one. The retry's result is the
        // first delivered and must be a success.
        assertEquals(confCalls + 2, server.callsTo("/conf.html").size());
        assertTrue(results.get(0).isSuccess());

        // The unknown state makes the game-geturl request fail. This loader shows a different
        // dialog and delivers nothing, so results still holds one entry.
        LoaderFactory.<ComplaintInfo>createAltLoader(p.game(),
                cb -> Request.post().setUrl("https://m.sdkapi.example/openapiv2/game-geturl.html")
                        .addBodyParam("state", "no-such-state")
                        .executeTyped(ComplaintInfo.class, cb),
                r -> results.add(r)).load();
        p.settle();
        assertNotNull(p.find("请求失败"));
        assertEquals(1, results.size());
    }

    @Test
    public void bannerCountsDownAndClosesItself() {
        Player p = signedIn();
        p.idleFor(5000);
        android.widget.LinearLayout content = new android.widget.LinearLayout(p.game());
        android.widget.TextView close = new android.widget.TextView(p.game());
        // The close view gets the id the banner looks up to write its countdown text into.
        close.setId(cn.m4399.operate.support.ResUtils.getIdId("m4399_ope_id_banner_action_negative"));
        content.addView(close);
        cn.m4399.operate.BannerNotification.create().setContentView(content).setCountdownText(3000, true).show(true);
        p.settle();
        assertTrue(close.isAttachedToWindow());
        // At show the full 3000 ms reads as 3s. After idling 2000 ms, 3000 - 2000 = 1000 ms is
        // left, shown as 1s.
        assertEquals("关闭(3s)", close.getText().toString());
        p.idleFor(2000);
        assertEquals("关闭(1s)", close.getText().toString());
        // Three more seconds take the countdown past zero, and the banner removes itself and its
        // close view from the window.
        p.idleFor(3000);
        p.settle();
        assertFalse(close.isAttachedToWindow());
    }

    @Test
    public void heartbeatPopupModelsFollowTheirTypes() throws Exception {
        // org.json accepts the unquoted keys and single-quoted strings in this text.
        org.json.JSONObject beat = new org.json.JSONObject("{token:'t1',interval:60,time_remaining:600,verify_status:1,idcard_status:1,"
                + "pop_config:[{type:1,content:'notice',buttons:[{name:'ok',func:'close'}]},{type:2,content:'float',id:'f1'},"
                + "{type:3,title:'login tips',only_first:1},{type:5,content:'note',popup_id:'n1'}],"
                + "countdown:[{type:2,moment:60,content:'one minute'},{type:1,moment:30}]}");
        cn.m4399.operate.PopupConfig3 config = new cn.m4399.operate.PopupConfig3();
        config.parse(beat);
        // verify_status 1 in the beat gives idVerified true.
        assertTrue(config.idVerified);
        assertNotNull(config.dialogPopup);
        assertEquals("float", config.floatPopup.content);
        assertTrue(config.tipPopup.onlyFirst);
        assertEquals("note", config.notePopup.content);
        // The pop_config entries have types 1, 2, 3 and 5, and fullscreenPopup stays null.
        assertNull(config.fullscreenPopup);
        // Only moment 60 is kept. The type 1 entry at moment 30 does not appear in moments.
        assertEquals(java.util.Collections.singletonList(60), config.countdown.moments);
        assertEquals("one minute", config.countdown.popupsByMoment.get(60).content);
    }
}
