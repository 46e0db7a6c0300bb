/*
 * Robolectric tests play the example game's Player against StubServer and UpgradeEndpoints,
 * checking upgrade at start-up and through the host API, quit and exit, game box fallbacks,
 * exclusive popups, the cloud-game coupon web view, achievements, rankings, friends and cloud
 * saves. Each test scripts Player commands, then asserts on the output lines, the server's
 * recorded calls, files in the app cache and ShadowProcess's record of killed processes. setUp
 * resets the server, the upgrade endpoints and the killed-process list before every test. tearDown
 * clears FileProvider's static path cache, so one test's state does not reach the next.
 */
package cn.m4399.operate.upgrade;

import static org.example.game.Player.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Process;
import android.webkit.WebView;

import org.example.game.GameServiceCalls;
import org.example.game.Player;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.ActionCallback;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.api.LeaderboardApi;
import cn.m4399.operate.support.ResUtils;
import stub.server.Call;
import stub.server.StubServer;
import stub.server.UpgradeEndpoints;

/**
 * The upgrade area's jobs, played through the example game against the stand-in servers: upgrade
 * (at start-up and through the host API), quit and exit, the game box, exclusive popups, the
 * cloud-game coupon view, achievements and rankings, friends and cloud saves.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeJobsTest {
    /**
     * Started while the test instance is built, so setUp can reset it before each test.
     */
    private final StubServer server = StubServer.start();

    @Before
    public void setUp() {
        server.reset();
        UpgradeEndpoints.reset();
        // Without this, a process kill recorded by one test would still count as killed in the
        // next.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() throws Exception {
        // FileProvider keeps the paths of the first app's directories in a static cache; every test has new ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is reached by reflection and made accessible
        // before it can be read and cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void quitDialogShowsTheServersItemsAndStayAndQuitReachTheGame() {
        // The server tells the SDK to kill the process on quit, which the wasKilled checks below
        // rely on.
        server.settings.put("quit.kill_process", "1");
        Player p = new Player();
        List<String> out = p.run("init", "quit", "screen");
        assertTrue(out.toString(), has(out, "游戏论坛") && has(out, "独家礼包") && has(out, "代金券"));
        out = p.run("tap 继续游戏");
        assertTrue(out.toString(), has(out, "callback: onQuitGame(false)"));
        // Choosing to stay must report false and leave the process alive.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        // The 700 ms wait gives the quit path time to report true and kill the process.
        out = p.run("quit", "tap 退出游戏", "wait 700");
        assertTrue(out.toString(), has(out, "callback: onQuitGame(true)"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Exactly one exit-index request is expected across both quit dialogs.
        assertEquals(1, server.callsTo("/exit-index.html").size());
    }

    @Test
    public void serverActionsOpenTheQuitItemsPageAndJumpsToMissingAppsSaySo() {
        Player p = new Player();
        // The 3000 ms wait after init comes before the quit dialog and the tap on one of the
        // server's items.
        List<String> out = p.run("returning amy", "init", "wait 3000", "quit", "tap 游戏论坛", "screen");
        assertTrue(out.toString(), has(out, "/gamebox/page.html?title=游戏论坛") && !has(out, "crash:"));
        // With neither app installed, each start command must toast and answer its callback with
        // code 3.
        out = p.run("start-weibo 1001", "start-wechat game_account");
        assertTrue(out.toString(), has(out, "toast: 请先安装微博") && has(out, "startWeibo.onResult(3,"));
        assertTrue(out.toString(), has(out, "toast: 请先安装微信") && has(out, "startWechat.onResult(3,"));
    }

    @Test
    public void forcedUpgradeAtStartupDownloadsChecksMd5AndAsksToInstall() throws Exception {
        Player p = new Player();
        // Publishes forced release 200 before init, so the start-up check finds it. The dialog
        // must offer no way to put it off.
        List<String> out = p.run("upgrade-release 200 forced", "init", "screen");
        assertTrue(out.toString(), has(out, "发现新版本 v200") && !has(out, "下次再说"));
        // Going back from a forced upgrade is refused with a toast, and the dialog stays on
        // screen.
        out = p.run("back", "tap 立即更新", "screen");
        assertTrue(out.toString(), has(out, "toast: 本次为强制更新") && has(out, "下载更新"));
        out = p.run("tap 下载更新", "screen", "tap 继续", "wait 1500");
        assertTrue(out.toString(), has(out, "intent: android.intent.action.VIEW content://") && has(out, "/game.apk"));
        // A forced upgrade holds init back, so no onInitFinished line may appear.
        assertFalse(has(out, "onInitFinished"));
        assertEquals(2, server.callsTo("/upgrade/game.apk").size());
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "4399OperateSDK/game.apk");
        // The file in the cache directory must match the release APK byte for byte.
        assertArrayEquals(UpgradeEndpoints.releaseApk(), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void optionalUpgradeCanBePutOffAndInitGoesOn() {
        List<String> out = new Player().run("upgrade-release 201 optional", "init", "tap 下次再说");
        // Putting off an optional upgrade lets init go on and report through onInitFinished.
        assertTrue(out.toString(), has(out, "callback: onInitFinished(false"));
    }

    @Test
    public void boxOnlyUpgradeWithoutTheBoxOpensTheReleasePageOrTheBoxDownload() {
        // wap and box are the release's extra modes. Without the box app, the first opens the
        // release page and the second offers the box download.
        List<String> out = new Player().run("upgrade-release 202 optional wap", "init", "tap 前往更新", "screen");
        assertTrue(out.toString(), has(out, "activity: ") && has(out, "/upgrade/release.html"));
        out = new Player().run("upgrade-release 203 optional box", "init", "tap 前往更新", "screen");
        assertTrue(out.toString(), has(out, "'下载4399游戏盒，查看更多内容'"));
    }

    @Test
    public void hostApiDownloadsAPatchAndMergesItIntoTheNewPackage() throws Exception {
        Player p = new Player();
        p.run("init");
        File installed = new File(RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir);
        // The installed package is published as the old build, so the server can offer a patch
        // from it instead of the full APK.
        UpgradeEndpoints.publishBuild(Files.readAllBytes(installed.toPath()));
        List<String> out = p.run("upgrade-release 300 optional", "upgrade-check");
        assertTrue(out.toString(), has(out, "checkUpgrade.onFinished(200, 有新版本, PaymentInfo{version=v300(300), force=false, apkSize=98304, patch=true}"));
        out = p.run("upgrade-download");
        // Downloading reports progress and finishes with code 0.
        assertTrue(out.toString(), has(out, "startQuickUpgrade.onProgress([") && has(out, "startQuickUpgrade.onFinished(0"));
        out = p.run("upgrade-install");
        // Installing reports progress steps 4 and 5 before sending the install intent. The merged
        // file below must equal the release APK.
        assertTrue(out.toString(), has(out, "startGameUpgrade.onProgress([4])") && has(out, "startGameUpgrade.onProgress([5])")
                && has(out, "intent: android.intent.action.VIEW content://"));
        File merged = new File(RuntimeEnvironment.getApplication().getCacheDir(), "4399OperateSDK/game.apk");
        assertArrayEquals(UpgradeEndpoints.releaseApk(), Files.readAllBytes(merged.toPath()));
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNothingIsInstalled() {
        Player p = new Player();
        p.run("init", "upgrade-release 301 optional", "upgrade-check");
        // Withdrawn after the check but before the download, so the download fails.
        UpgradeEndpoints.withdraw();
        List<String> out = p.run("upgrade-download", "upgrade-install");
        // Both calls report code 3, and no install intent may be sent.
        assertTrue(out.toString(), has(out, "startQuickUpgrade.onFinished(3") && has(out, "startGameUpgrade.onFinished(3, 没有可安装的更新文件")
                && !has(out, "intent:"));
    }

    @Test
    public void theGameMayInstallFromTheDownloadsFinishCallback() {
        Player p = new Player();
        p.run("init", "upgrade-release 302 optional", "upgrade-check");
        final ActionCallback<Void> install = GameServiceCalls.progress("startGameUpgrade");
        // startGameUpgrade runs from inside startQuickUpgrade's onFinished, so installing begins
        // as soon as the download reports done. It must send the intent and not fail with code 3.
        OperateCenter.getInstance().startQuickUpgrade(GameServiceCalls.upgrade, new ActionCallback<Void>() {
            @Override
            public void onFinished(int code, String message, Void data) {
                OperateCenter.getInstance().startGameUpgrade(GameServiceCalls.upgrade, install);
            }
        });
        List<String> out = p.run("wait 1500");
        assertTrue(out.toString(), has(out, "intent: android.intent.action.VIEW content://") && !has(out, "startGameUpgrade.onFinished(3"));
    }

    @Test
    public void aForcedUpgradeWithdrawnBeforeItIsTakenLetsInitGoOn() {
        Player p = new Player();
        p.run("upgrade-release 204 forced", "init");
        // The release is withdrawn while the forced dialog is still showing. Tapping update then
        // lets init finish and the dialog go away.
        UpgradeEndpoints.withdraw();
        List<String> out = p.run("tap 立即更新", "screen");
        assertTrue(out.toString(), has(out, "callback: onInitFinished(") && !has(out, "发现新版本"));
    }

    @Test
    public void customizedUpgradeAnswers199WithoutAsking() {
        // With the customized setting on, the host check answers 199 without showing any dialog.
        server.settings.put("upgrade.customized", "1");
        List<String> out = new Player().run("init", "upgrade-check");
        assertTrue(out.toString(), has(out, "checkUpgrade.onFinished(199"));
        assertEquals(0, server.callsTo("/check-upgrade.html").size() - 1);
    }

    @Test
    public void upgradeInGameBoxWithoutTheBoxDownloadsTheBoxFromTheServer() {
        server.settings.put("upgrade.jump_box", "1");
        Player p = new Player();
        List<String> out = p.run("init", "upgrade-release 400 optional", "upgrade-in-box", "screen");
        assertTrue(out.toString(), has(out, "下载4399游戏盒") && has(out, "立即下载"));
        // Downloading the box asks twice for confirmation, then sends an install intent and shows
        // a downloaded message.
        out = p.run("tap 立即下载", "tap 继续", "tap 继续", "screen");
        assertTrue(out.toString(), has(out, "intent: android.intent.action.VIEW content://") && has(out, "/gamebox.apk")
                && has(out, "游戏盒已下载"));
        // The third recorded request for gamebox.apk must be a GET.
        assertEquals("GET", server.callsTo("/download/gamebox.apk").get(2).method());
    }

    @Test
    public void exitGameEndsTheProcess() {
        new Player().run("init", "exit-game");
        // exit-game must end the process the test runs in.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void everyGameBoxPageFallsBackToTheBoxDownloadDialog() {
        server.settings.put("login_popup", "0");
        Player p = new Player();
        // The integration check dialog is dismissed if it shows, so the first page below starts
        // from a clear screen.
        if (has(p.run("init", "screen"), "Integration check")) {
            p.run("tap 确定");
        }
        // Each pair is the page's command argument and the word its box download dialog must show.
        String[][] pages = {{"coupons", "代金券"}, {"gift", "礼包"}, {"activity 7 summer", "活动"}, {"plain", "更多内容"},
                {"activities", "活动"}, {"details", "活动"}, {"forum", "论坛"}, {"post 12", "论坛"}};
        for (String[] page : pages) {
            // Tapping the dismiss button closes each dialog, so the next page starts from a clear
            // screen.
            List<String> out = p.run("game-box " + page[0], "screen", "tap 下次再说");
            assertTrue(out.toString(), has(out, "'下载4399游戏盒，查看" + page[1] + "'"));
        }
    }

    @Test
    public void gameBoxPagesBeforeInitDoNothing() {
        List<String> out = new Player().run("game-box forum", "game-box plain");
        // Before init, the game box pages must report no failed: lines.
        assertFalse(out.toString(), has(out, "failed:"));
    }

    @Test
    public void cloudGameCouponViewAnswersItsPageThroughTheJsBridge() {
        Player p = new Player();
        // kickOut gets a JSON argument carrying code 606 and a toast text, which must come back
        // through its callback.
        List<String> out = p.run("init", "game-box-view box-token-1", "js opeNativeApi.user",
                "js opeNativeApi.kickOut \"{'code':606,'toast':'signed in elsewhere'}\"");
        assertTrue(out.toString(), has(out, "box-token-1") && has(out, "callback: kickOut.onResult(606, signed in elsewhere)"));
        out = p.run("js opeNativeApi.bindPhone {}", "tap 去验证");
        assertTrue(out.toString(), has(out, "callback: verify.onResult(0"));
        WebView page = p.game().findViewById(ResUtils.getIdId("m4399_native_webview"));
        // The web view's last loaded URL must be the coupon page.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/h5/coupon.html"));
    }

    @Test
    public void exclusivePopupsAndGiftsAreCheckedWithTheServer() {
        // Registered so the returning player alice is known to the server.
        server.addUser("alice", "pw");
        List<String> out = new Player().run("returning alice", "init", "check-popup activity summer",
                "check-popup activity winter", "check-service gift newbie");
        // The summer activity passes. The winter one answers 404 with the activity named in the
        // message.
        assertTrue(out.toString(), has(out, "checkPopup.onResult(0, ok)") && has(out, "checkPopup.onResult(404, activity=winter")
                && has(out, "checkService.onResult(0, ok)"));
    }

    @Test
    public void achievementsAndRankingsTravelEncrypted() {
        server.addUser("alice", "pw");
        // The first list runs before achievements are set up and must fail with code 3. The later
        // list runs after init and two adds.
        List<String> out = new Player().run("returning alice", "init", "achievement list s1 r1", "game-service",
                "achievement init s1 r1", "achievement add s1 r1 collector 3", "achievement add s1 r1 collector 4",
                "achievement list s1 r1", "ranking submit 1 r1 Alice 99.5", "ranking top 1 0 10");
        assertTrue(out.toString(), has(out, "fetchRoleRanks.onResult(3, 成就未初始化, null)")
                && has(out, "uploadRecord.onResult(0") && has(out, "roleId=collector, roleName=collector, rank=10")
                && has(out, "gameName=7}") && has(out, "submitFeedback.onResult(0, ok, true)")
                && has(out, "queryByRange.onResult(0, ok, [RoleRank{roleAvatar=, roleId=r1, roleName=Alice, rank=1, score=99.5}])"));
        Call call = server.callsTo("/achievement/grow-steps").get(0);
        // The grow-steps request carries the es, eiv, data and gamekey params, and the plain role
        // id collector never appears in its body.
        assertTrue(call.params().keySet().containsAll(java.util.Arrays.asList("es", "eiv", "data", "gamekey")));
        assertFalse(call.body().contains("collector"));
        // Submitting the record leaves it cached for s1 and r1.
        assertTrue(LeaderboardApi.isRecordCached("s1", "r1"));
    }

    @Test
    public void friendsAreListedSearchedFollowedAndInvited() {
        server.addUser("alice", "pw");
        // Bob's uid from the server is what the follow, unfollow and invite commands use.
        String bob = server.addUser("bob", "pw").optString("uid");
        List<String> out = new Player().run("returning alice", "init", "friends search bo", "friends follow " + bob,
                "friends following", "friends unfollow " + bob, "friends following", "friends invite " + bob,
                "friends follow 99999");
        assertTrue(out.toString(), has(out, "countedItems=[CountedItem{count=0, key=" + bob + ", title=, hint=bob}]")
                && has(out, "reportCrash.onResult(0") && has(out, "styledItems=[StyledItem{style=false")
                && has(out, "deleteRecord.onResult(0") && has(out, "toast: 邀请好友需要安装游戏盒"));
        // The fifth-from-last line is the second following list, which must be empty after the
        // unfollow.
        assertTrue(out.get(out.size() - 5).contains("styledItems=[]"));
        assertTrue(out.toString(), has(out, "reportCrash.onResult(3, 用户不存在: 99999"));
        // Inviting without the box app only toasts and sends no invite request.
        assertEquals(0, server.callsTo("/friend-invite.html").size());
    }

    @Test
    public void cloudSavesAreSavedListedReadBackAndAMissingSlotIsReported() {
        server.addUser("alice", "pw");
        List<String> out = new Player().run("returning alice", "init", "cloud init", "cloud save 1 Chapter-2 hp=42",
                "cloud list", "cloud get 1", "cloud get 9");
        assertTrue(out.toString(), has(out, "cloud.save.onSuccess()") && has(out, "cloud.list.onSuccess([StatusInfo{code=1, message=Chapter-2")
                && has(out, "message=Chapter-2, updateTime=") && has(out, "extra=hp=42})")
                && has(out, "cloud.get.onFailure(3, 存档 9 不存在)"));
        // The save request carries the es param, as the encrypted achievement requests do.
        assertTrue(server.callsTo("/archive/api/save").get(0).params().containsKey("es"));
    }
}
