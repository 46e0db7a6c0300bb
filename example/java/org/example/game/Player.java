/*
 * Drives GameActivity under Robolectric from text commands, recording everything printed into
 * lines; run returns the part printed during its batch. A new Player first clears the SDK's listed
 * static fields and starts StubServer. It then writes the game's metadata, builds GameActivity as
 * the bottom of the activities stack and routes GameActivity.out into print. After each command,
 * settle spins the main looper until nothing is queued and StubServer is quiet, pushing SDK
 * activities the app starts and popping finished ones with their results. Screen lookups such as
 * find, tap, type, web and js search the visible roots from WindowManagerGlobal, top window first.
 */
package org.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.UserModel;
import stub.server.StubServer;

/**
 * Plays the example game under Robolectric: runs the game's calls into the SDK and the player's
 * acts on the screen, given as commands, and prints every callback the game receives and what the
 * screen shows. {@link #COMMANDS} is the command table (one line per command; add yours there).
 * <pre>
 *   List&lt;String&gt; lines = new Player().run("init", "screen", "tap m4399_ope_id_ok");
 * </pre>
 */
public class Player {
    /**
     * Receives the Player and the words after the command's name. run prints any Throwable as
     * "failed:" and carries on with the next command.
     */
    public interface Command {
        void run(Player p, String[] args) throws Exception;
    }

    /** name -> command. */
    public static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    /** name -> one-line help. */
    public static final Map<String, String> HELP = new LinkedHashMap<>();

    static {
        // The game's calls.
        put("init", "init the SDK straight through OperateCenter", (p, a) -> p.game().initOperate());
        put("start-operate", "startOperate: the game protocol, then the SDK", (p, a) -> p.game().startOperate());
        // Only the literal word auth turns the licence check on; any other argument leaves it off.
        put("xfx-init", "xfx-init [auth]: start the aggregator (auth = with its licence check)",
                (p, a) -> p.game().initAggregator(a.length > 0 && a[0].equals("auth")));
        put("xfx-channel", "put the SDK's channel behind the aggregator (starts SDK init)", (p, a) -> p.game().setChannel());
        // Reads the static channel of _xfxsdk, which resetStatics clears for each new Player, so
        // xfx-channel has to run first in the same game.
        put("xfx-login", "the aggregator channel's login", (p, a) -> org.renvora.sdk._xfxsdk.channel.login());
        put("xfx-silence-login", "the aggregator channel's silenceLogin", (p, a) -> org.renvora.sdk._xfxsdk.channel.silenceLogin());
        // CANCEL is optional and becomes an empty string. The two lambdas log which button was
        // chosen.
        put("xfx-message", "xfx-message TITLE MESSAGE OK [CANCEL]: the aggregator's showMessage",
                (p, a) -> org.renvora.sdk.xfxsdk.showMessage(a[0], a[1], a[2], a.length > 3 ? a[3] : "",
                        () -> GameActivity.hear("showMessage: ok"), () -> GameActivity.hear("showMessage: cancel")));
        put("login", "OperateCenter.login", (p, a) -> OperateCenter.getInstance().login(p.game(), p.game().loginCallback("login")));
        put("logout", "OperateCenter.logout", (p, a) -> OperateCenter.getInstance().logout());
        put("quit", "OperateCenter.quitGame", (p, a) -> OperateCenter.getInstance().quitGame(p.game(), p.game().quitListener()));
        put("logged-in", "OperateCenter.isLoggedIn", (p, a) -> p.print("isLoggedIn = " + OperateCenter.getInstance().isLoggedIn()));
        put("user", "OperateCenter.getCurrentUser", (p, a) -> p.print("getCurrentUser = " + OperateCenter.getInstance().getCurrentUser()));
        put("version", "OperateCenter.getVersion", (p, a) -> p.print("getVersion = " + OperateCenter.getVersion()));
        put("config", "OperateCenter.getConfig", (p, a) -> p.print("getConfig = " + OperateCenter.getInstance().getConfig()));
        put("set-server", "set-server ID: OperateCenter.setServer", (p, a) -> OperateCenter.getInstance().setServer(a[0]));
        put("pad-init", "OpeSdk.init: the pad flavour's start (then the paid-game check)", (p, a) -> cn.m4399.operate.OpeSdk.init(p.game(), p.game().config(), () -> GameActivity.hear("OpeSdk.onDone")));
        put("authenticate", "OperateCenter.startAuthenticate: real-name authentication", (p, a) -> OperateCenter.getInstance().startAuthenticate(p.game(), p.game().operateCallback("authenticate")));
        // Account: login, switching, binding, verification (AccountPlay: the acts that take more than a tap).
        put("quick-login", "OperateCenter.loginWithQuickAccount: choose or switch the account", (p, a) -> OperateCenter.getInstance().loginWithQuickAccount(p.game(), p.game().loginCallback("quick-login")));
        put("bind-phone", "OperateCenter.bindPhone", (p, a) -> OperateCenter.getInstance().bindPhone(p.game(), p.game().operateCallback("bind-phone")));
        put("bind-state", "OperateCenter.queryBindPhoneState", (p, a) -> OperateCenter.getInstance().queryBindPhoneState(p.game().operateCallback("bind-state")));
        put("sign-in", "sign-in NAME PASSWORD: submit the web login page's form", (p, a) -> AccountPlay.signIn(p, a[0], a[1]));
        // With no X, null is passed and AccountPlay.slide uses the jigsaw position StubServer
        // recorded last.
        put("slide", "slide [X]: drag the jigsaw slider to X of the 544 px picture (none: to the gap)", (p, a) -> AccountPlay.slide(p, a.length > 0 ? a[0] : null));
        // All words are passed as points. With none, AccountPlay.clickCaptcha reads the positions
        // StubServer recorded.
        put("click-captcha", "click-captcha [X,Y x4]: tap the click captcha's characters (none: where they are drawn)", (p, a) -> AccountPlay.clickCaptcha(p, a));
        put("bind-form", "bind-form PHONE: submit the bind-phone page's form", (p, a) -> AccountPlay.bindForm(p, a[0]));
        // Busy-waits on the wall clock, calling settle on each round so background work is picked
        // up. settle itself waits for 500 ms of quiet, so a short MS can still take over half a
        // second.
        put("sleep", "sleep MS: let MS ms of real time pass (the SDK's one-second ticker runs on its own thread)", (p, a) -> { long end = System.currentTimeMillis() + Long.parseLong(a[0]); while (System.currentTimeMillis() < end) p.settle(); });
        put("inbox", "print the picture code and the SMS code the stand-in sent last", (p, a) -> AccountPlay.inbox(p));
        // a[0] picks which StubServer setting is typed: anything other than sms picks the picture
        // code. An unset value types an empty string into field a[1].
        put("type-code", "type-code picture|sms FIELD: type the picture code / the SMS code the player read into FIELD", (p, a) -> p.type(a[1], StubServer.get().setting(a[0].equals("sms") ? "account.last_sms" : "account.last_image_code", "")));
        // commit writes synchronously, so the setting is stored before the next command runs.
        put("onekey-server", "onekey-server URL: the device's one-key login server setting (debug prefs demo_key_server_env)", (p, a) -> p.game().getSharedPreferences("m4399_ope_debug_prefs", 0).edit().putString("demo_key_server_env", a[0]).commit());
        // The version name is built from the code, e.g. upgrade-release 12 forced announces v12 as
        // forced. The channel defaults to inner.
        put("upgrade-release", "upgrade-release CODE forced|optional [inner|wap|box]: the stand-in announces a version", (p, a) -> stub.server.UpgradeEndpoints.announce(Integer.parseInt(a[0]), "v" + a[0], a[1].equals("forced"), a.length > 2 ? a[2] : "inner"));
        put("upgrade-check", "OperateCenter.checkUpgrade", (p, a) -> OperateCenter.getInstance().checkUpgrade(p.game(), GameServiceCalls.<cn.m4399.operate.PaymentInfo>progress("checkUpgrade")));
        // Uses GameServiceCalls.upgrade as left by the last upgrade-check, or null if none
        // finished yet.
        put("upgrade-download", "OperateCenter.startQuickUpgrade with the last checked upgrade", (p, a) -> OperateCenter.getInstance().startQuickUpgrade(GameServiceCalls.upgrade, GameServiceCalls.<Void>progress("startQuickUpgrade")));
        put("upgrade-install", "OperateCenter.startGameUpgrade with the last checked upgrade", (p, a) -> OperateCenter.getInstance().startGameUpgrade(GameServiceCalls.upgrade, GameServiceCalls.<Void>progress("startGameUpgrade")));
        put("upgrade-in-box", "OperateCenter.upgradeInGameBox", (p, a) -> OperateCenter.getInstance().upgradeInGameBox(p.game(), p.game().operateCallback("upgradeInGameBox")));
        put("exit-game", "OperateCenter.exitGame", (p, a) -> OperateCenter.getInstance().exitGame());
        put("game-box", "game-box coupons|gift|activity ID NAME|plain|activities|details|forum|post ID: OperateCenter.openGameBox*", (p, a) -> GameServiceCalls.openGameBox(p.game(), a));
        // The two callbacks are labelled kickOut and verify in the log.
        put("game-box-view", "game-box-view TOKEN: OperateCenter.createGameBoxView, shown over the game", (p, a) -> GameServiceCalls.show(p.game(), OperateCenter.getInstance().createGameBoxView(p.game(), a[0], p.game().operateCallback("kickOut"), p.game().operateCallback("verify"))));
        put("check-popup", "check-popup KEY ID: OperateCenter.checkPopup", (p, a) -> OperateCenter.checkPopup(a[0], a[1], p.game().operateCallback("checkPopup")));
        put("check-service", "check-service KEY ID: OperateCenter.checkService", (p, a) -> OperateCenter.checkService(a[0], a[1], p.game().operateCallback("checkService")));
        put("game-service", "game-service: the game hands the game service's public key to the SDK (LeaderboardApi.reportEvent)", (p, a) -> cn.m4399.operate.api.LeaderboardApi.reportEvent(stub.server.UpgradeEndpoints.publicKeyPem()));
        put("achievement", "achievement init|list|add|set|max SERVER ROLE [ID STEPS]: LeaderboardApi", (p, a) -> GameServiceCalls.achievement(a));
        put("ranking", "ranking boards | submit BOARD ROLE NAME SCORE | top BOARD FROM COUNT | around BOARD ROLE: OperateApi2", (p, a) -> GameServiceCalls.ranking(a));
        put("friends", "friends following|follower|friends|blacklist [PAGE] | search NICK | follow|unfollow|invite UID: OperateApi", (p, a) -> GameServiceCalls.friends(p.game(), a));
        put("cloud", "cloud init | save INDEX TITLE DATA | list | get INDEX: UserSessionManager (cloud saves)", (p, a) -> GameServiceCalls.cloud(a));
        // The player's acts.
        put("tap", "tap ID-NAME|TEXT: click a view of the top window", (p, a) -> p.tap(String.join(" ", a)));
        // The first word is the field and the rest is the text; with no more words the text is
        // empty.
        put("type", "type ID-NAME|HINT TEXT: type into a text field", (p, a) -> p.type(a[0], String.join(" ", Arrays.copyOfRange(a, 1, a.length))));
        put("back", "press back", (p, a) -> p.back());
        put("web", "web [URL]: the web view navigates to URL (none: the current page finishes loading)",
                (p, a) -> p.web(a.length > 0 ? a[0] : null));
        put("js", "js NAME.METHOD [ARGS...]: the page's script calls the JS bridge", (p, a) -> p.js(a[0], Arrays.copyOfRange(a, 1, a.length)));
        // Moves the looper's clock forward without real waiting, unlike sleep; tasks due in that
        // span run.
        put("wait", "wait MS: let MS milliseconds of the main looper's time pass", (p, a) -> p.idleFor(Long.parseLong(a[0])));
        put("screen", "print what the screen shows", (p, a) -> p.screen());
        put("png", "png FILE: draw the top window into a PNG", (p, a) -> p.png(a[0]));
        // The stand-in server and the device.
        put("stub", "stub KEY=VALUE: a setting of the stand-in server (see StartupEndpoints)", (p, a) -> {
            // Split at the first = only, so a value may itself contain =.
            String[] kv = a[0].split("=", 2);
            StubServer.get().settings.put(kv[0], kv[1]);
        });
        put("account", "account NAME PASSWORD: an account on the stand-in sign-in service", (p, a) -> StubServer.get().addUser(a[0], a[1]));
        put("returning", "returning NAME: the device keeps NAME's login state from an earlier run", (p, a) -> p.storeUser(a[0]));
        // NAME must already exist on StubServer, e.g. via account. Each KEY=VALUE is split at its
        // first = and stored in the record.
        put("player", "player NAME KEY=VALUE...: fields of NAME's record on the stand-in (idcard=ID, idcard_state=0, validateState=0, face_required=1, played=SECONDS)", (p, a) -> { for (int i = 1; i < a.length; i++) StubServer.get().findUser(a[0]).put(a[i].split("=", 2)[0], a[i].split("=", 2)[1]); });
        put("box", "box VERSION: the game-box app of version name VERSION (e.g. 8.0) is installed on the device", (p, a) -> installGameBox(a[0]));
        put("box-oauth", "box-oauth NAME: the game-box app answers the SDK's pending login request with NAME's stand-in account", (p, a) -> p.boxOauth(a[0]));
        put("calls", "print the requests the stand-in received so far", (p, a) -> {
            // Iterates under the list's own lock so the list cannot change during the loop.
            synchronized (StubServer.get().calls) {
                for (stub.server.Call c : StubServer.get().calls) {
                    p.print("call: " + c);
                }
            }
        });
        // User centre, floating ball, customer service, share, comment, ads and links.
        put("user-center", "OperateCenter.showUserCenter", (p, a) -> OperateCenter.getInstance().showUserCenter(p.game()));
        // Each word becomes one map entry, split at its first =, kept in the order given.
        put("extension", "extension KEY=VALUE...: OperateCenter.runExtension (func=complaint|complaintAdd|customer)", (p, a) -> { Map<String, String> m = new LinkedHashMap<>(); for (String kv : a) m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]); OperateCenter.getInstance().runExtension(p.game(), m); });
        put("share", "OperateCenter.showShare", (p, a) -> OperateCenter.getInstance().showShare(p.game()));
        put("comment", "OperateCenter.showShareWindow: the comment dialog", (p, a) -> OperateCenter.getInstance().showShareWindow(p.game()));
        // settle between fetch and show lets the fetch's requests and posted work finish before
        // the ads are shown.
        put("startup-ad", "fetch the start-up ads, then show them", (p, a) -> { cn.m4399.operate.StartupAdManager.fetchStartupAd(); p.settle(); cn.m4399.operate.StartupAdManager.showStartupAd(p.game()); });
        // The link is followed from the activity on top, with null as the second argument.
        put("link", "link TARGET: a page's link (copy:, jump-to-..., or a URL) is followed", (p, a) -> cn.m4399.operate.component.LinkRouter.jumpTo(p.top(), null, a[0]));
        put("pay", "pay AMOUNT MARK [COMMODITY]: OperateCenter.recharge", (p, a) -> OperateCenter.getInstance().recharge(p.game(), Integer.parseInt(a[0]), a[1], a.length > 2 ? a[2] : "", p.game().payCallback("pay")));
        put("cloud-pay", "cloud-pay KEY=VALUE...: OperateCenter.cloudPay (money, mark, state, uid, device ...)", (p, a) -> { Map<String, String> m = new LinkedHashMap<>(); for (String kv : a) m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]); OperateCenter.getInstance().cloudPay(p.game(), m, p.game().payCallback("cloud-pay")); });
        put("start-weibo", "start-weibo UID: OperateDispatcher.startOfficialUid, the jump to a Weibo account", (p, a) -> cn.m4399.operate.OperateDispatcher.startOfficialUid(p.game(), a[0], p.game().operateCallback("startWeibo")));
        put("start-wechat", "start-wechat NAME: OperateDispatcher.startWechat, the jump to a WeChat account", (p, a) -> cn.m4399.operate.OperateDispatcher.startWechat(p.game(), a[0], p.game().operateCallback("startWechat")));
        put("ball", "ball tap|bin: a finger taps the floating ball, or drags it onto the bin", (p, a) -> p.ball(a[0].equals("bin")));
        put("game-mall", "OperateCenter.openGameMall", (p, a) -> OperateCenter.getInstance().openGameMall(p.game().operateCallback("game-mall")));
        // Screen recording, my videos, video edit and publish (MediaDevice: the device's part on this host).
        put("record", "the user centre page's record button: its bridge's screenRecordAct (as js opeNativeApi.screenRecordAct)", (p, a) -> cn.m4399.operate.media.MediaDevice.record(p));
        put("consent", "consent allow|deny: the user answers the system's prompt on top (microphone, then screen capture)", (p, a) -> cn.m4399.operate.media.MediaDevice.answer(p, a[0].equals("allow")));
        put("services", "the system runs the services the SDK started and destroys the stopped ones", (p, a) -> cn.m4399.operate.media.MediaDevice.services(p));
        put("background", "the game goes to the background and comes back", (p, a) -> cn.m4399.operate.media.MediaDevice.background(p));
        put("abi", "abi NAME: the device's primary ABI (this host says unknown), e.g. arm64-v8a", (p, a) -> cn.m4399.operate.media.MediaDevice.abi(a[0]));
        put("video", "video SECONDS: a recording the device's media framework reads, kept by the SDK's video storage", (p, a) -> cn.m4399.operate.media.MediaDevice.video(p, Integer.parseInt(a[0])));
        put("surface", "the display creates the video surfaces on screen", (p, a) -> cn.m4399.operate.media.MediaDevice.surface(p));
        put("item", "item ID-NAME POSITION: tap an item of a list or grid", (p, a) -> cn.m4399.operate.media.MediaDevice.item(p, a[0], Integer.parseInt(a[1])));
        put("drag", "drag ID-NAME FROM TO: a finger drags across a view from FROM to TO percent of its width", (p, a) -> cn.m4399.operate.media.MediaDevice.drag(p, a[0], Float.parseFloat(a[1]), Float.parseFloat(a[2])));
        put("publish", "publish: the editor's publish of the newest stored video (ScreenRecordHelper.startRecord)", (p, a) -> cn.m4399.operate.media.MediaDevice.publish(p));
        // Lists the commands in registration order, since HELP is a LinkedHashMap.
        put("help", "list the commands", (p, a) -> {
            for (Map.Entry<String, String> e : HELP.entrySet()) {
                p.print(e.getKey() + ": " + e.getValue());
            }
        });
    }

    /**
     * Registering a name again replaces its command and help but keeps its first position in both
     * maps.
     */
    public static void put(String name, String help, Command command) {
        COMMANDS.put(name, command);
        HELP.put(name, help);
    }

    /** Static state of the SDK ("class#field") set back to its initial value before each game starts. */
    public static final List<String> STATICS = new ArrayList<>(Arrays.asList(
            "cn.m4399.operate.OperateCenter#instance",
            "cn.m4399.operate.provider.SdkProvider#instance",
            "cn.m4399.operate.initilize.Initializer#initState",
            "cn.m4399.operate.initilize.Initializer#configured",
            "cn.m4399.operate.support.SdkCore#appContext",
            "cn.m4399.operate.support.SdkCore#options",
            "cn.m4399.operate.support.persist.EncryptedPrefs#instance",
            "org.renvora.sdk._xfxsdk#main_activity",
            "org.renvora.sdk._xfxsdk#initCallback",
            "org.renvora.sdk._xfxsdk#plugin",
            "org.renvora.sdk._xfxsdk#channel",
            "cn.m4399.operate.AdultVerifier#adult",
            "cn.m4399.operate.CheckOnlineGuard#checked",
            "cn.m4399.operate.flavor.pad.PadGameCheck#gamePackage",
            "cn.m4399.operate.extension.person.BindIdCardFragment#pendingCallback",
            "cn.m4399.operate.extension.fab.FabHideDialog#dialogVisible",
            "cn.m4399.operate.extension.fab.FabHideDialog#startGameHidden",
            "cn.m4399.operate.extension.fab.FlipSupport#sensorAvailable",
            "cn.m4399.operate.BannerNotification#isDisplayed",
            "cn.m4399.operate.SessionWatcher#started",
            "cn.m4399.operate.CountdownDialog#sShowing",
            "cn.m4399.operate.account.LoginBindPhone#hasRedirect",
            "cn.m4399.operate.coupon.VipNoticeManager#isShowing"));

    /**
     * Synchronized because print is also reached off the main thread, e.g. from the JavaBridge
     * thread js starts.
     */
    private final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Activity stack, bottom first. Index 0 is the game built in the constructor; launch pushes on
     * top and finishFinished removes from index 1 upward.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * ShadowToast's count as already printed; settle prints only the toasts beyond it.
     */
    private int toasts;
    /** The last login request to the game-box app (the activity on top asked for it). */
    private Intent boxRequest;

    public Player() {
        // Runs before StubServer starts and before the activity is built, so the new game sees the
        // SDK in its initial static state.
        resetStatics();
        StubServer.start();
        // Replaces the static output. From here on, callbacks go into this Player's lines until
        // another Player takes it over.
        GameActivity.out = new GameActivity.Output() {
            @Override
            public void line(String text) {
                print(text);
            }
        };
        // The game's manifest: its game key for the aggregator's channel.
        Application app = RuntimeEnvironment.getApplication();
        // The package info Robolectric keeps, so metadata written here is what the app later reads
        // from its manifest info.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        info.applicationInfo.metaData.putString("m4399_gameid", GameActivity.GAME_KEY);
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // game is on screen before the first command.
        activities.add(Robolectric.buildActivity(GameActivity.class).setup());
        // The device's task list has the game on top (the floating ball reads it).
        android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
        task.topActivity = game().getComponentName();
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // Toasts from earlier runs in the same process are counted as already printed.
        toasts = ShadowToast.shownToastCount();
    }

    private static void resetStatics() {
        // The previous game's process ends: its one-second ticker stops.
        try {
            Field instance = cn.m4399.operate.provider.SdkProvider.class.getDeclaredField("instance");
            Field timer = cn.m4399.operate.provider.SdkProvider.class.getDeclaredField("activeTimer");
            instance.setAccessible(true);
            timer.setAccessible(true);
            Object old = instance.get(null);
            // The old ticker is stopped here, before the loop below nulls SdkProvider#instance,
            // since after that the old timer can no longer be reached.
            if (old != null && timer.get(old) != null) {
                Object ticker = timer.get(old);
                ((cn.m4399.operate.provider.ActiveTimer) ticker).cancelTimer();
                // Ticks it already posted don't reach the next game either.
                Field handler = ticker.getClass().getDeclaredField("handler");
                handler.setAccessible(true);
                ((android.os.Handler) handler.get(ticker)).removeCallbacksAndMessages(null);
            }
        } catch (Exception e) {
            System.err.println("[player] cannot stop the previous ticker: " + e);
        }
        // Each spec is class#field, split at #. A failure is only logged, so one reset that fails
        // doesn't stop the others.
        for (String spec : STATICS) {
            String[] cf = spec.split("#");
            try {
                Field f = Class.forName(cf[0]).getDeclaredField(cf[1]);
                f.setAccessible(true);
                Class<?> t = f.getType();
                // The value follows the field type: int 0, long 0L, boolean false, null for
                // anything else. An Initializer#initState int therefore becomes 0.
                f.set(null, t == int.class ? (Object) 0 : t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
            } catch (Exception e) {
                System.err.println("[player] cannot reset " + spec + ": " + e);
            }
        }
    }

    /** Whether one of the printed lines contains the text. */
    public static boolean has(List<String> lines, String text) {
        // A substring test on each line: has(lines, "onLoginFinished(true") matches "callback:
        // login.onLoginFinished(true, 0, user)".
        for (String line : lines) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    public GameActivity game() {
        // Index 0 is the GameActivity; finishFinished never removes it.
        return (GameActivity) activities.get(0).get();
    }

    @SuppressWarnings("unchecked")
    public ActivityController<GameActivity> gameController() {
        return (ActivityController<GameActivity>) activities.get(0);
    }

    /** The activity on top (the game, or an SDK activity it started). */
    public Activity top() {
        // The last-pushed activity, which is the game itself when nothing else is open.
        return activities.get(activities.size() - 1).get();
    }

    /** Runs the commands (each "name arg arg", quotes group words) and returns the lines printed meanwhile. */
    public List<String> run(String... commands) {
        // Records where this batch starts, so only its lines are returned, including any printed
        // from other threads meanwhile.
        int from = lines.size();
        for (String command : commands) {
            command = command.trim();
            // Blank commands are skipped, with no "> " echo.
            if (command.isEmpty()) {
                continue;
            }
            List<String> words = split(command);
            print("> " + command);
            // The first word is the command's name; the rest become its arguments.
            Command c = COMMANDS.get(words.get(0));
            if (c == null) {
                print("unknown command: " + words.get(0) + " (try help)");
                continue;
            }
            try {
                // Arguments are the words after the name, e.g. type name "Jo Ann" gives [name, Jo
                // Ann].
                c.run(this, words.subList(1, words.size()).toArray(new String[0]));
            } catch (Throwable t) {
                print("failed: " + t);
                t.printStackTrace();
            }
            // settle runs after a failure too, so work the command already queued plays out before
            // the next command.
            settle();
        }
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    public List<String> lines() {
        return new ArrayList<>(lines);
    }

    public void print(String line) {
        lines.add(line);
        System.out.println(line);
    }

    /**
     * Double quotes toggle grouping and are dropped, and spaces split only outside quotes. Runs of
     * spaces give no empty words. An empty pair "" adds nothing, so an empty argument cannot be
     * given.
     */
    private static List<String> split(String command) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        boolean quoted = false;
        for (char ch : command.toCharArray()) {
            if (ch == '"') {
                quoted = !quoted;
            } else if (ch == ' ' && !quoted) {
                if (word.length() > 0) {
                    out.add(word.toString());
                    word.setLength(0);
                }
            } else {
                word.append(ch);
            }
        }
        if (word.length() > 0) {
            out.add(word.toString());
        }
        return out;
    }

    /**
     * Runs the main looper until the app is quiet: nothing queued on it and no traffic to the
     * stand-in for half a second. Activities the SDK starts are launched; toasts are printed.
     */
    public void settle() {
        StubServer server = StubServer.get();
        // Gives up after 20 s even if the app never goes quiet, so a busy app cannot hang the run.
        long deadline = System.currentTimeMillis() + 20000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            try {
                // idle runs every task already due on the main looper.
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // In an app this ends the process; here it is printed and the game goes on.
                print("crash: " + e);
                e.printStackTrace();
            }
            // Non-short-circuit | makes launchStarted and finishFinished both run on every round,
            // even when an earlier term already reports work.
            boolean busy = launchStarted() | finishFinished() | server.inFlight.get() > 0
                    | System.nanoTime() - server.lastActivity < 300_000_000L;
            if (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 500) {
                break;
            }
            // Gives server threads time to answer between rounds.
            sleep(20);
        }
        // Prints one line per toast shown since the last settle, using the text of the latest
        // toast.
        while (ShadowToast.shownToastCount() > toasts) {
            toasts++;
            print("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs what falls due; no real time
        // passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException clears.
            Thread.currentThread().interrupt();
        }
    }

    /** Launches the activities the app asked for: the SDK's own ones; others are only printed. */
    @SuppressWarnings("unchecked")
    private boolean launchStarted() {
        boolean any = false;
        // Snapshot of the stack, since launch pushes onto activities while these sources are being
        // drained.
        List<Activity> sources = new ArrayList<>();
        for (ActivityController<? extends Activity> c : activities) {
            sources.add(c.get());
        }
        for (Activity source : sources) {
            Intent intent;
            while ((intent = shadowOf(source).getNextStartedActivity()) != null) {
                // A login or switch-user request for the game-box app is kept for boxOauth, then
                // goes through launch like any other intent.
                if (String.valueOf(intent.getAction()).matches("com\\.m4399\\.gamecenter\\.action\\.(OAUTH|SWITCH_USER)")) {
                    boxRequest = intent;
                }
                any |= launch(intent);
            }
        }
        Intent intent;
        // Starts made through the application context rather than an activity are drained here.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            any |= launch(intent);
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private boolean launch(Intent intent) {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        // Only intents naming an SDK class under cn.m4399. are built as activities. A build
        // failure is printed and reports no progress.
        if (cls != null && cls.startsWith("cn.m4399.")) {
            try {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(cls);
                print("activity: " + type.getSimpleName() + " " + extras(intent));
                // Built with the intent that started it and pushed on top, so it becomes top().
                activities.add(Robolectric.buildActivity(type, intent).setup());
                return true;
            } catch (Throwable t) {
                print("activity " + cls + " failed: " + t);
                t.printStackTrace();
                return false;
            }
        }
        // Any other intent is only printed with its action, data, class and extras, e.g. a VIEW
        // intent for a web address.
        print("intent: " + intent.getAction() + " " + (intent.getData() == null ? "" : intent.getData())
                + (cls == null ? "" : " " + cls) + " " + extras(intent));
        return false;
    }

    private static String extras(Intent intent) {
        Bundle b = intent.getExtras();
        if (b == null) {
            return "";
        }
        StringBuilder s = new StringBuilder("{");
        for (String k : b.keySet()) {
            Object v = b.get(k);
            if (v instanceof Bundle) {
                // A nested Bundle shows only its key set, e.g. {params=[a, b]}.
                v = ((Bundle) v).keySet();
            }
            s.append(s.length() > 1 ? ", " : "").append(k).append('=').append(v);
        }
        return s.append('}').toString();
    }

    /** Drops finished SDK activities from the stack and hands their result to the one below. */
    private boolean finishFinished() {
        boolean any = false;
        // Walks from the top down to index 1, so a removal doesn't shift indices still to visit
        // and the game at index 0 stays.
        for (int i = activities.size() - 1; i > 0; i--) {
            Activity a = activities.get(i).get();
            if (a.isFinishing() || a.isDestroyed()) {
                ActivityController<? extends Activity> c = activities.remove(i);
                print("activity finished: " + a.getClass().getSimpleName());
                try {
                    // The lifecycle calls may throw when the activity is already past them.
                    c.pause().stop().destroy();
                } catch (Throwable ignored) {
                    // already destroyed
                }
                Activity below = activities.get(i - 1).get();
                Intent request = a.getIntent();
                int code = shadowOf(a).getResultCode();
                try {
                    // The finished activity's starting intent is matched against the requests the
                    // activity below made. If it was not started for a result, the throw is
                    // swallowed.
                    shadowOf(below).receiveResult(request, code, shadowOf(a).getResultIntent());
                } catch (Throwable ignored) {
                    // the activity was not started for a result
                }
                any = true;
            }
        }
        return any;
    }

    /** The windows on screen, bottom first (activities, dialogs, popups). */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        try {
            // WindowManagerGlobal is read reflectively. Its mViews holds every root view added to
            // a window, in the order added; only visible, attached roots are kept.
            Class<?> wmg = Class.forName("android.view.WindowManagerGlobal");
            Object global = wmg.getMethod("getInstance").invoke(null);
            Field views = wmg.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> out = new ArrayList<>();
            for (View v : (List<View>) views.get(global)) {
                if (v.getVisibility() == View.VISIBLE && v.isAttachedToWindow()) {
                    out.add(v);
                }
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public View topWindow() {
        List<View> w = windows();
        // Falls back to the top activity's decor view when no root qualifies.
        return w.isEmpty() ? top().getWindow().getDecorView() : w.get(w.size() - 1);
    }

    /** Prints the top window and, indented, its texts, fields, buttons and web views. */
    public void screen() {
        List<View> w = windows();
        // Lists every window from the top down, but only the top one gets its views described.
        for (int i = w.size() - 1; i >= 0; i--) {
            View root = w.get(i);
            String title = "";
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
                // The window type decides the label: base application is an activity, application
                // is a dialog, and anything else, such as a popup, is a window.
                title = (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? "activity "
                        : lp.type == WindowManager.LayoutParams.TYPE_APPLICATION ? "dialog " : "window ") + lp.getTitle();
            }
            print((i == w.size() - 1 ? "screen: " : "below: ") + title);
            if (i == w.size() - 1) {
                describe(root, "  ");
            }
        }
    }

    /** The text an AlignTextView draws (it keeps it in a private field). */
    private static String alignText(View v) {
        try {
            java.lang.reflect.Field f = cn.m4399.operate.component.AlignTextView.class.getDeclaredField("text");
            f.setAccessible(true);
            // Newlines are flattened so each view stays on one printed line.
            return String.valueOf(f.get(v)).replace('\n', ' ');
        } catch (ReflectiveOperationException e) {
            return "?";
        }
    }

    private void describe(View v, String indent) {
        // Invisible views and their whole subtrees are skipped.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v);
        String tag = id == null ? "" : "#" + id;
        // The checks go from the most specific class, with EditText and CheckBox before TextView
        // since both are TextViews.
        if (v instanceof WebView) {
            print(indent + "web " + tag + " " + ((WebView) v).getUrl());
        } else if (v instanceof EditText) {
            EditText e = (EditText) v;
            print(indent + "field" + tag + " '" + e.getText() + "' (hint '" + e.getHint() + "')");
        } else if (v instanceof CheckBox) {
            print(indent + "check" + tag + " " + (((CheckBox) v).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) v).getText());
        } else if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            // Empty TextViews that can't be clicked are omitted. Clickable ones show as buttons
            // even with no text.
            if (text.length() > 0 || v.isClickable()) {
                print(indent + (v.isClickable() ? "button" : "text") + tag + " '" + text.toString().replace('\n', ' ') + "'"
                        + (v.isEnabled() ? "" : " (disabled)"));
            }
        } else if (v instanceof cn.m4399.operate.component.AlignTextView) {
            print(indent + "text" + tag + " '" + alignText(v) + "'");
        } else if (drawnText(v) != null) {
            print(indent + (v.isClickable() ? "button" : "text") + tag + " '" + drawnText(v).replace('\n', ' ') + "'");
        } else if (v.isClickable() && id != null && !(v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0)) {
            print(indent + "button" + tag);
        }
        // Children are visited in order after the view itself, at the same indent.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent);
            }
        }
    }

    /** The text of a view that draws text itself (no TextView), kept in a field named "text". */
    private static String drawnText(View v) {
        // Only leaf views that are neither TextView nor ViewGroup are looked at.
        if (v instanceof TextView || v instanceof ViewGroup) {
            return null;
        }
        // Walks up the class chain to View and uses the first class that declares a field named
        // text. A null or empty value there means no text.
        for (Class<?> c = v.getClass(); c != View.class && c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("text");
                f.setAccessible(true);
                Object text = f.get(v);
                return text == null || text.toString().isEmpty() ? null : text.toString();
            } catch (Exception e) {
                // not in this class
            }
        }
        return null;
    }

    private static String idName(View v) {
        // NO_ID is -1, and 0 is excluded as well. Ids without a resource entry throw and give null
        // too.
        if (v.getId() == View.NO_ID || v.getId() == 0) {
            return null;
        }
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return null;
        }
    }

    /** The view of the top-most window whose id name or text is the target (else whose text contains it). */
    public View find(String target) {
        List<View> w = windows();
        // Two passes. The first needs an exact id name, text or hint; the second, run only if no
        // window had one, accepts text containing the target. An exact match anywhere therefore
        // beats a partial one on a higher window.
        for (int exact = 1; exact >= 0; exact--) {
            // Windows are tried top first, so "OK" on a dialog wins over "OK" on the activity
            // below.
            for (int i = w.size() - 1; i >= 0; i--) {
                View found = find(w.get(i), target, exact == 1);
                if (found != null) {
                    return found;
                }
            }
        }
        throw new IllegalArgumentException("nothing on screen matches '" + target + "'");
    }

    private static View find(View v, String target, boolean exact) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The id name is compared exactly in both passes.
        if (target.equals(idName(v))) {
            return v;
        }
        if (v instanceof TextView) {
            String text = String.valueOf(((TextView) v).getText());
            String hint = String.valueOf(((TextView) v).getHint());
            // Hints count only in the exact pass; the contains pass looks at text alone.
            if (exact ? text.equals(target) || hint.equals(target) : text.contains(target)) {
                return v;
            }
        } else if (drawnText(v) != null && (exact ? drawnText(v).equals(target) : drawnText(v).contains(target))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched last first, those drawn on top.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), target, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger taps the floating ball, or drags it onto the bin at the bottom of the screen. */
    public void ball(boolean toBin) {
        View ball = onScreen("FloatBallView");
        if (ball == null) {
            throw new IllegalStateException("no floating ball on screen");
        }
        if (!toBin) {
            // A tap is a down and an up at (5, 300) in the ball's own coordinates.
            touch(ball, MotionEvent.ACTION_DOWN, 5, 300);
            touch(ball, MotionEvent.ACTION_UP, 5, 300);
            return;
        }
        DisplayMetrics m = ball.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) ball.getLayoutParams();
        // dx and dy aim 30 dp left of the screen's horizontal centre and 83 dp above its bottom,
        // relative to the ball's window position. For example, on 1080x1920 at density 3 with the
        // ball at (0, 600): dx = 540 - 90 - 0 = 450 and dy = 1920 - 249 - 600 = 1071.
        float dx = m.widthPixels / 2f - 30 * m.density - lp.x, dy = m.heightPixels - 83 * m.density - lp.y;
        touch(ball, MotionEvent.ACTION_DOWN, 0, 0);
        touch(ball, MotionEvent.ACTION_MOVE, dx / 2, dy / 2);
        // settle between the two moves lets work posted for the first move run before the finger
        // reaches the end.
        settle();
        touch(ball, MotionEvent.ACTION_MOVE, dx, dy);
        touch(ball, MotionEvent.ACTION_UP, dx, dy);
    }

    /** The first view of the class (simple name) on any window, or null. */
    public View onScreen(String simpleName) {
        // Windows are searched bottom first here, unlike find; the first depth-first match by
        // simple class name wins.
        for (View w : windows()) {
            View found = findByClass(w, simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View findByClass(View v, String simpleName) {
        if (v.getClass().getSimpleName().equals(simpleName)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findByClass(((ViewGroup) v).getChildAt(i), simpleName);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        // Coordinates are in the view's own space; down time and event time are the same instant.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Installs the game-box app: one launcher activity takes the box's actions and its m4399: links. */
    public static void installGameBox(String versionName) {
        // Registers one activity with three filters: the box's actions, VIEW links in its URI
        // scheme, and the launcher. Implicit SDK intents for any of these resolve to it, and the
        // version name is what a package lookup returns.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.m4399.gamecenter";
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName box = new ComponentName(info.packageName, info.packageName + ".BoxActivity");
        pm.addActivityIfNotPresent(box);
        IntentFilter actions = new IntentFilter();
        for (String a : new String[]{"ROUTER", "OAUTH", "SWITCH_USER", "SHARE", "FORUMS_DETAILS", "ZONE_TOPIC",
                "ZONE_PUBLISH", "GAME_DETAILS", "CHECK_GAME_PAID"}) {
            actions.addAction("com.m4399.gamecenter.action." + a);
        }
        // CATEGORY_DEFAULT is needed for implicit startActivity intents to match the filter.
        actions.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(box, actions);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("m4399");
        pm.addIntentFilterForActivity(box, links);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(box, launcher);
    }

    /** The game-box app signs NAME in (a new stand-in account when there is none) and answers its login request. */
    public void boxOauth(String name) throws Exception {
        // Needs a request captured by launchStarted. The result goes to the activity now on top.
        if (boxRequest == null) {
            throw new IllegalStateException("no login request to the game-box app");
        }
        org.json.JSONObject user = StubServer.get().findUser(name);
        // A missing user is created with the password pw.
        String uid = (user != null ? user : StubServer.get().addUser(name, "pw")).getString("uid");
        // Delivered as RESULT_OK with uid, a refresh token from AccountEndpoints, and udid extras.
        shadowOf(top()).receiveResult(boxRequest, Activity.RESULT_OK, new Intent().putExtra("uid", uid)
                .putExtra("refresh_token", stub.server.AccountEndpoints.gameBoxToken(uid)).putExtra("udid", "box-udid"));
    }

    public void tap(String target) {
        View v = find(target);
        // If the target sits anywhere inside a row of an AdapterView, that row's item click is
        // performed instead of a plain click.
        for (View item = v; item.getParent() instanceof View; item = (View) item.getParent()) {
            if (item.getParent() instanceof android.widget.AdapterView) { // a row of a list: the list's item click
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) item.getParent();
                int position = list.getPositionForView(item);
                list.performItemClick(item, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        View clickable = v;
        // Otherwise the nearest clickable ancestor gets the click, e.g. a label inside a clickable
        // layout. If none is clickable, the view itself is clicked.
        while (clickable != null && !clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        if (clickable == null || !clickable.isClickable()) {
            clickable = v;
        }
        // A disabled target is noted in the transcript and clicked anyway.
        if (!clickable.isEnabled()) {
            print("(" + target + " is disabled)");
        }
        clickable.performClick();
    }

    public void type(String target, String text) {
        View v = find(target);
        if (!(v instanceof EditText)) {
            throw new IllegalArgumentException(target + " is not a text field");
        }
        // Focus comes first, so focus handling runs before the text changes.
        v.requestFocus();
        ((EditText) v).setText(text);
    }

    public void back() {
        View root = topWindow();
        // Down then up, sent to the top window's root, so a dialog on top gets back before the
        // activity under it.
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The address of the web page on screen. */
    public String webUrl() {
        return webView().getUrl();
    }

    private WebView webView() {
        // Top window first, and within a window the later children first.
        List<View> w = windows();
        for (int i = w.size() - 1; i >= 0; i--) {
            WebView found = findWeb(w.get(i));
            if (found != null) {
                return found;
            }
        }
        throw new IllegalStateException("no web view on screen");
    }

    private static WebView findWeb(View v) {
        if (v instanceof WebView && v.getVisibility() == View.VISIBLE) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                WebView found = findWeb(g.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page navigates to url (as its script or a link would), or the current page finishes loading. */
    public void web(String url) {
        final WebView view = webView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        if (url != null) {
            final Uri uri = Uri.parse(url);
            // The page's WebViewClient first gets a main-frame GET with a gesture. If it returns
            // true, the app handled the address and nothing loads.
            boolean taken = client != null && client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
                public Uri getUrl() {
                    return uri;
                }

                public boolean isForMainFrame() {
                    return true;
                }

                public boolean isRedirect() {
                    return false;
                }

                public boolean hasGesture() {
                    return true;
                }

                public String getMethod() {
                    return "GET";
                }

                public Map<String, String> getRequestHeaders() {
                    return Collections.emptyMap();
                }
            });
            if (taken) {
                print("(the app took over " + url + ")");
                return;
            }
            // Otherwise the view loads url, and the load callbacks below follow.
            view.loadUrl(url);
        }
        // The page-started, page-finished and progress-100 callbacks are sent by hand for the
        // view's current address. With no url, this alone finishes the page already loaded.
        String current = view.getUrl();
        if (client != null) {
            client.onPageStarted(view, current, null);
            client.onPageFinished(view, current);
        }
        if (shadowOf(view).getWebChromeClient() != null) {
            shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        }
    }

    /** Calls a method of a JS bridge object the app added, on a bridge thread, as the page's script would. */
    public void js(String call, String[] args) throws Exception {
        // call is NAME.METHOD, split at the first dot. The bridge is the object the app added
        // under NAME.
        String[] nm = call.split("\\.", 2);
        final Object bridge = shadowOf(webView()).getJavascriptInterface(nm[0]);
        if (bridge == null) {
            throw new IllegalArgumentException("no JS bridge named " + nm[0]);
        }
        Method method = null;
        // Takes the nearest class up the chain that declares a non-static method with that name
        // and argument count; js bridge.setTitle Hello picks setTitle with one parameter.
        for (Class<?> c = bridge.getClass(); c != null && method == null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(nm[1]) && m.getParameterCount() == args.length && !Modifier.isStatic(m.getModifiers())) {
                    method = m;
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("bridge " + nm[0] + " has no method " + nm[1] + " taking " + args.length);
        }
        final Method m = method;
        m.setAccessible(true);
        final Object[] values = new Object[args.length];
        Class<?>[] types = m.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            // int, long and boolean parameters are parsed; every other parameter gets the word as
            // a string.
            values[i] = types[i] == int.class ? (Object) Integer.parseInt(args[i])
                    : types[i] == long.class ? (Object) Long.parseLong(args[i])
                    : types[i] == boolean.class ? (Object) Boolean.parseBoolean(args[i]) : args[i];
        }
        final Object[] result = new Object[1];
        // The method runs on a separate thread named JavaBridge while the main looper is idled
        // every 20 ms. Bridge code that posts to the main thread and waits can therefore proceed.
        Thread t = new Thread(() -> {
            try {
                result[0] = m.invoke(bridge, values);
            } catch (Throwable e) {
                // An exception from the method is unwrapped from its invocation wrapper and
                // reported as the result text.
                result[0] = "failed: " + (e.getCause() == null ? e : e.getCause());
            }
        }, "JavaBridge");
        t.start();
        while (t.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(20);
        }
        // void methods print nothing unless they failed.
        if (m.getReturnType() != void.class || result[0] != null) {
            print("js " + call + " = " + result[0]);
        }
    }

    /** Draws the top window into a PNG file (needs Robolectric's native graphics, as Start has). */
    public void png(String file) throws Exception {
        View root = topWindow();
        // Zero sizes become 1, so createBitmap accepts a window that was never laid out.
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(file).getAbsoluteFile();
        try (FileOutputStream s = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, s);
        }
        print("png: " + out + " (" + w + "x" + h + ")");
    }

    /**
     * Stores NAME's login state on the device, as a player who signed in on an earlier run has it
     * (the file the SDK saves its user to); the account and the state are made on the stand-in.
     */
    public void storeUser(String name) throws Exception {
        StubServer s = StubServer.get();
        // A missing account is created with NAME-password as its password.
        org.json.JSONObject account = s.findUser(name);
        if (account == null) {
            account = s.addUser(name, name + "-password");
        }
        UserModel user = new UserModel();
        user.uid = account.getString("uid");
        user.name = name;
        user.nick = name;
        // newState issues the login state for this uid, so the state is one StubServer knows.
        user.state = s.newState(user.uid);
        Application app = RuntimeEnvironment.getApplication();
        // Written where the SDK keeps its saved user: a library-name folder under external files,
        // or internal files when there are none, in a file named after UserModel's class.
        File base = app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        File dir = new File(base, cn.m4399.operate.provider.SdkProvider.LIBRARY_NAME);
        dir.mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, UserModel.class.getName())))) {
            out.writeObject(user);
        }
        // The player agreed to the current account protocol on that run.
        new cn.m4399.operate.support.SdkCore.Options(app);
        // The agreed protocol is StubServer's protocol setting, or protocol-v1 when that is unset.
        cn.m4399.operate.support.persist.EncryptedPrefs.writeString("key_auth_agreement_protocol",
                s.setting("protocol", "protocol-v1"));
    }
}
