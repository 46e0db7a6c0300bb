/*
 * Plays the example game's Player through scripted commands against StubServer, then checks both
 * the output the player collects and the requests the server records. Each test builds a fresh
 * Player and runs commands such as init, screen or tap. It then asserts on text in the returned
 * output and on callsTo counts for server paths. Entries put into server.settings beforehand
 * switch the server into maintenance, failing fetches or a new protocol version. The later tests
 * put Recorder doubles into the aggregator's static fields to see what is forwarded.
 */
package cn.m4399.operate.startup;

import static org.example.game.Player.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.example.game.Player;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stub.server.StubServer;

/**
 * Start-up jobs, played through the example game against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    /**
     * One server per test instance, reset in setUp so the callsTo counts below count only the
     * current test's requests.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
    }


    @Test
    public void newPlayerInitFetchesTheConfigsAndEndsWithoutUser() {
        // Plain init with no stored player fetches each of the three config endpoints exactly
        // once, and the callback reports false with a user whose first field is empty.
        List<String> out = new Player().run("init");
        assertEquals(1, server.callsTo("m.sdkapi.example/openapiv2/conf-init.html").size());
        assertEquals(1, server.callsTo("m.sdkapi.example/openapiv2/func-switch.html").size());
        assertEquals(1, server.callsTo("m.sdkapi.example/openapiv2/conf.html").size());
        assertTrue(out.toString(), has(out, "callback: onInitFinished(false, User: [,"));
    }

    @Test
    public void maintenanceNoticeComesBeforeTheMainFlow() {
        server.settings.put("maintain", "1");
        Player p = new Player();
        List<String> out = p.run("init", "screen");
        // With maintain set, the notice page is on screen and holds back the init callback until
        // the close view is tapped.
        assertTrue(out.toString(), has(out, "maintain.html"));
        assertFalse(has(out, "onInitFinished"));
        out = p.run("tap m4399_ope_id_iv_close");
        assertTrue(out.toString(), has(out, "callback: onInitFinished(false"));
    }

    @Test
    public void failedConfigFetchOffersRetry() {
        server.settings.put("fail.conf", "1");
        Player p = new Player();
        List<String> out = p.run("init", "screen");
        // A failed config fetch leaves a button on screen instead of finishing. Tapping the retry
        // label makes the second conf request counted below; the label is looked up from resources
        // so it matches the shown text.
        assertTrue(out.toString(), has(out, "button#"));
        assertFalse(has(out, "onInitFinished"));
        out = p.run("tap " + org.robolectric.RuntimeEnvironment.getApplication().getString(
                cn.m4399.operate.support.ResUtils.getStringId("m4399_ope_retry")));
        assertEquals(2, server.callsTo("m.sdkapi.example/openapiv2/conf.html").size());
        assertTrue(out.toString(), has(out, "callback: onInitFinished(false"));
    }

    @Test
    public void returningPlayerIsLoggedInAgainWithTheStoredState() {
        // A returning player's stored state is exchanged once on the oauth path, and init then
        // reports true.
        List<String> out = new Player().run("returning alice", "init", "logged-in");
        assertEquals(1, server.callsTo("/oauth.html").size());
        assertTrue(out.toString(), has(out, "callback: onInitFinished(true"));
        assertTrue(out.toString(), has(out, "isLoggedIn = true"));
    }

    @Test
    public void expiredStoredStateEndsInitWithoutUser() {
        Player p = new Player();
        p.run("returning bob");
        // Clearing the server's states after the player stored one makes that state unknown, so
        // the same player's init ends with false and no login.
        server.states.clear();
        List<String> out = p.run("init", "logged-in");
        assertTrue(out.toString(), has(out, "callback: onInitFinished(false"));
        assertTrue(has(out, "isLoggedIn = false"));
    }

    @Test
    public void gameProtocolComesBeforeInit() {
        Player p = new Player();
        List<String> out = p.run("start-operate", "screen", "tap 同意");
        assertTrue(out.toString(), has(out, "游戏协议第 1 版"));
        assertTrue(has(out, "callback: startOperate.onResult(0"));
        // Raising the protocol version to 2 makes start-operate ask again; tapping 拒绝 shows the
        // refusal text and no startOperate callback is delivered.
        server.settings.put("account.game_protocol", "2");
        out = p.run("start-operate", "tap 拒绝", "screen");
        assertTrue(out.toString(), has(out, "不同意协议将无法进入游戏"));
        assertFalse(has(out, "callback: startOperate"));
    }

    @Test
    public void stateQueriesAndSetServer() {
        Player p = new Player();
        // Before init the queries report logged out, a null config and the version; after a
        // returning player's init a current user exists.
        List<String> out = p.run("logged-in", "config", "version", "returning carol", "init", "user");
        assertTrue(has(out, "isLoggedIn = false"));
        assertTrue(has(out, "getConfig = null"));
        assertTrue(has(out, "getVersion = 3.16.0"));
        assertTrue(out.toString(), has(out, "getCurrentUser = User: [1"));
        cn.m4399.operate.provider.UserModel user = cn.m4399.operate.provider.SdkProvider.getInstance().getUser();
        // A ten-digit server id is stored on the user; the eleven-digit, non-numeric and single 0
        // ids that follow are all rejected, so the value stays 1234567890.
        p.run("set-server 1234567890");
        assertEquals("1234567890", user.server);
        p.run("set-server 12345678901", "set-server 12a", "set-server 0");
        assertEquals("1234567890", user.server);
    }

    @Test
    public void licenceRefusedClearsThePlugin() throws Exception {
        Player p = new Player();
        org.renvora.sdk.xfxsdk.setPlugin(new Recorder.Plugin());
        List<String> out = p.run("xfx-init auth");
        // The plugin is cleared off the calling thread, so this polls up to 100 times at 20 ms,
        // two seconds in all, before asserting.
        for (int i = 0; i < 100 && org.renvora.sdk._xfxsdk.plugin != null; i++) {
            Thread.sleep(20);
        }
        assertNull(org.renvora.sdk._xfxsdk.plugin);
        assertEquals(1, server.callsTo(".txt").size());
        assertTrue(has(out, "callback: xfxsdk.init"));
    }

    @Test
    public void channelStartsSdkAndLifecycleReachesChannelAndPlugin() {
        Player p = new Player();
        p.run("xfx-init", "xfx-channel");
        assertEquals(1, server.callsTo("m.sdkapi.example/openapiv2/conf.html").size());
        Recorder.Channel channel = new Recorder.Channel();
        // The recorders replace the channel and plugin after start-up, so they record only the
        // calls made from here on.
        org.renvora.sdk._xfxsdk.channel = channel;
        Recorder.Plugin plugin = new Recorder.Plugin();
        org.renvora.sdk.xfxsdk.setPlugin(plugin);
        org.robolectric.Shadows.shadowOf(p.game()).callOnActivityResult(1, 2, null);
        p.gameController().pause().resume().stop().destroy();
        // The plugin gets init first, then pause and resume, but not stop or destroy; the channel
        // gets the activity result with codes 1 and 2, then resume, stop and destroy, but not
        // pause.
        assertEquals("[init, onPause, onResume]", plugin.calls.toString());
        assertEquals("[onActivityResult 1 2, onResume, onStop, onDestory]", channel.calls.toString());
    }

    @Test
    public void showMessageRunsTheCallbackOfTheButtonPressed() {
        Player p = new Player();
        // The quoted message counts as one argument; tapping No runs the cancel branch, and a
        // message offering only Yes runs the ok branch.
        List<String> out = p.run("xfx-init", "xfx-message Notice \"Play more?\" Yes No", "screen", "tap No");
        assertTrue(out.toString(), has(out, "'Play more?'"));
        assertTrue(has(out, "callback: showMessage: cancel"));
        out = p.run("xfx-message Notice Again Yes", "tap Yes");
        assertTrue(out.toString(), has(out, "callback: showMessage: ok"));
    }

    @Test
    public void silenceLoginFailsWhileLoggedOut() {
        List<String> out = new Player().run("xfx-init", "xfx-channel", "xfx-silence-login");
        // With no logged-in user, the silent login reports failure through the engine's native
        // callback.
        assertTrue(out.toString(), has(out, "callback: engine.nativeSilenceLoginFail()"));
    }

    @Test
    public void aGameThatIsNotForCloudKeepsItsOrientation() {
        // With setForCloud(false), getOrientation returns the requested landscape orientation
        // unchanged.
        cn.m4399.operate.OperateConfig config = new cn.m4399.operate.OperateConfig.Builder(new Player().game())
                .setOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE).setForCloud(false).build();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, config.getOrientation());
    }
}
