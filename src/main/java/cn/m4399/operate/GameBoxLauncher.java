/*
 * Builds an Android intent for a page of the game-center package and opens it, falling back to an
 * in-app web page or a download prompt. Callers first pick a target with one of the chainable
 * methods. Each of these replaces the stored intent and often the fromPage tag. Callers may also
 * add a URL, title, trace or dialog flags, and then call showPage, startGameBox or startOrUpgrade.
 * Those entry points check whether the intent resolves. If it does, startGameBoxIntent launches
 * it; otherwise the url fallback or GameBoxDownloader takes over with the fromPage and trace
 * values. Only the last target method called before launching takes effect.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.BaseDialog;

import java.net.URLEncoder;
import java.util.Locale;

public class GameBoxLauncher {
    public static final String ACTION_ROUTER = "com.m4399.gamecenter.action.ROUTER";
    public static final String ACTION_OAUTH = "com.m4399.gamecenter.action.OAUTH";
    public static final String ACTION_SWITCH_USER = "com.m4399.gamecenter.action.SWITCH_USER";
    private static final String ACTION_FORUMS_DETAILS = "com.m4399.gamecenter.action.FORUMS_DETAILS";
    private static final String ACTION_ZONE_TOPIC = "com.m4399.gamecenter.action.ZONE_TOPIC";

    private static final String ACTION_ZONE_PUBLISH = "com.m4399.gamecenter.action.ZONE_PUBLISH";
    private static final String ACTION_GAME_DETAILS = "com.m4399.gamecenter.action.GAME_DETAILS";
    public static final String ACTION_SHARE = "com.m4399.gamecenter.action.SHARE";

    /**
     * Values for the tab extra of game-detail intents: TAB_FORUM selects tab 0, TAB_DETAIL tab 1
     * and TAB_STRATEGY tab 3.
     */
    private static final int TAB_FORUM = 0;
    private static final int TAB_DETAIL = 1;
    private static final int TAB_STRATEGY = 3;
    private static final int TAB_ACTIVITY = 4;

    /**
     * isHtmlDialog and isToolHtml choose how showPage opens url when the intent cannot be
     * resolved; isToolHtml wins when both are set.
     */
    private boolean isHtmlDialog;
    private boolean isToolHtml;
    private CharSequence title;
    private String url;
    private Intent intent;
    /**
     * Source tag passed to the downloader. It starts as the box info's defaultFrom and is
     * overwritten by the target methods that set their own tag.
     */
    private String fromPage = GameBoxDownloader.getBoxInfo().defaultFrom;
    /**
     * Trace string from setTraceFrom or setTraceResId. showPage and startGameBox attach it as the
     * intent_external_trace extra and pass it to the downloader. It stays null when neither setter
     * runs.
     */
    private String externalTrace;

    // Start gamebox by intent with error handler.
    private void startGameBoxIntent(final Activity context, final ResultCallback<Void> callback) {
        ActionLauncher.LOG.info("Use GameBox Intent, action=[{0}], extra=[{1}]",
                intent.getAction(), intent.getExtras());

        try {
            // When AppChecker.isActivityAlive returns false, the launch is skipped: the user sees
            // a toast and the callback gets FAILURE.
            if (!AppChecker.isActivityAlive(context)) {
                UiHelper.showToastResource(
                        ResUtils.getStringId("m4399_ope_game_box_start_error_activity"));
                ActionLauncher.LOG.warning("page error, retry later");

                callback.onResult(Result.FAILURE);
                return;
            }

            context.startActivity(intent);
            SdkCore.Options options = SdkCore.getOptions();
            // Applies the SDK's configured enter and exit animations. This call has to follow
            // startActivity to affect that transition.
            context.overridePendingTransition(options.enterAnim, options.exitAnim);
            callback.onResult(Result.SUCCESS);
        } catch (Exception e) {
            ActionLauncher.LOG.error("gamebox launch app failed {0}", e.getMessage());
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_game_box_start_error"));
            e.printStackTrace();

            new ErrorReporter().withAction("operate.gamebox.launch_app")
                    .withIntent(intent)
                    .withThrowable(e)
                    .withEntry(context.getClass().getSimpleName())
                    .send();

            callback.onResult(Result.FAILURE);
        }
    }

    /**
     * Builds a router intent for the creator-center route, pinned to the game-center package. The
     * builders below dereference the user and server info from SdkProvider without null checks, so
     * the provider must already hold both.
     */
    private Intent buildCreatorCenterIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "creator/center");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);

        return intent;
    }

    /**
     * Sets no package, so any app that handles ACTION_ROUTER can resolve it. The same holds for
     * the view, zone-topic, game-details, game-tab and post-detail intents.
     */
    private Intent buildActivityDetailIntent(int activityId, String activityUrl) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "activities/detail");
        intent.putExtra("intent.extra.activity.id", activityId);
        intent.putExtra("intent.extra.activity.url", activityUrl);
        return intent;
    }

    @NonNull
    private Intent buildGiftDetailIntent(int giftId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gift/detail");
        intent.putExtra("intent.extra.gift.id", giftId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        return intent;
    }

    @NonNull
    private Intent buildViewIntent(@NonNull String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        return intent;
    }

    private Intent buildZoneTopicIntent() {
        Intent intent = new Intent(ACTION_ZONE_TOPIC);
        intent.putExtra("game_id", getSession().getServerInfo().communityInfo.gameId);
        return intent;
    }

    @NonNull
    private Intent buildGameDetailsIntent(@NonNull String gameId) {
        Intent intent = new Intent(ACTION_GAME_DETAILS);
        intent.putExtra("game_id", gameId);
        intent.putExtra("device_id", getSession().getDeviceId());
        return intent;
    }

    private Intent buildForumsDetailsIntent() {
        Intent intent = new Intent(ACTION_FORUMS_DETAILS);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("circle_id", getSession().getServerInfo().communityInfo.circleId);
        intent.putExtra("forums_id", getSession().getServerInfo().communityInfo.forumsId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("game_id", getSession().getServerInfo().communityInfo.gameId);
        intent.putExtra("device_id", getSession().getDeviceId());
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        return intent;
    }

    private Intent buildGiftIntent(String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        intent.putExtra("game_id", getSession().getServerInfo().communityInfo.gameId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        return intent;
    }

    /**
     * sharePath is passed as-is in share_img_path; nothing here checks that it names a file.
     */
    private Intent buildZonePublishIntent(String sharePath) {
        Intent intent = new Intent(ACTION_ZONE_PUBLISH);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("game_id", getSession().getServerInfo().communityInfo.gameId);
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        intent.putExtra("share_img_path", sharePath);
        return intent;
    }

    /**
     * Looked up on every call, so each extra reflects the provider's state at the moment the
     * intent is built.
     */
    private SdkProvider getSession() {
        return SdkProvider.getInstance();
    }

    public static boolean isGameBoxPackage(String packageName) {
        return AppChecker.canResolvePackageAction(packageName, "com.m4399.gamecenter");
    }

    /**
     * Uses the game id from the community info. gameTab instead calls buildGameTabIntentWithId
     * directly with a game id supplied by the caller.
     */
    private Intent buildGameTabIntent(int tabId) {
        return buildGameTabIntentWithId(tabId, getSession().getServerInfo().communityInfo.gameId);
    }

    private Intent buildPostPublishIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "gamehub/post_publish");
        // If reading circleId throws, the stack trace is printed and the intent is still returned
        // without the gamehub id extra. The forums id read below is not guarded this way.
        try {
            intent.putExtra("intent.extra.gamehub.id", getSession().getServerInfo().communityInfo.circleId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        intent.putExtra("intent.extra.game.forums.id", getSession().getServerInfo().communityInfo.forumsId);
        intent.putExtra("intent.extra.is.selected.qa", true);
        intent.putExtra("intent.extra.gamehub.publish.from", 3);
        return intent;
    }

    private Intent buildGameTabIntentWithId(int tabId, int gameId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamedetail/activity");
        intent.putExtra("game_id", gameId);
        intent.putExtra("com.m4399.gamecenter.tab.current.item", tabId);
        return intent;
    }

    private Intent buildVipIntent() {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "box/vip");
        intent.putExtra("intent.from", "game_sdk");
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        return intent;
    }

    private Intent buildPostDetailIntent(int postId, int forumId, String from) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.putExtra("routerUrl", "gamehub/post_detail");
        intent.putExtra("intent.extra.gamehub.post.id", postId);
        intent.putExtra("intent.extra.gamehub.forums.id", forumId);
        // The from extra is added only when StringUtils.areAllNotEmpty accepts it; otherwise the
        // intent has no such extra.
        if (StringUtils.areAllNotEmpty(from)) {
            intent.putExtra("intent.extra.gamehub.forum.from", from);
        }

        return intent;
    }

    /**
     * activityUrl is URL-encoded so its own ? and & characters cannot split the deep-link query.
     * For example, a url containing a=1&b=2 stays one url value.
     */
    private Intent buildActivityDeepLinkIntent(int activityId, String activityUrl) {
        String deepLink = String.format(Locale.CHINA, "m4399://activityDetail?id=%d&url=%s",
                activityId,
                URLEncoder.encode(activityUrl));
        return new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
    }

    private Intent buildToolWebViewIntent(int toolId, String toolTitle, String toolUrl) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "game/tool/webview");

        // A toolId of -1 means no tool id, so the extra is left out. A null title is also skipped,
        // while toolUrl is always put, even when it is null.
        if (toolId != -1) {
            intent.putExtra("intent.extra.game.tool.id", toolId);
        }

        if (toolTitle != null) {
            intent.putExtra("intent.extra.webview.title", toolTitle);
        }

        intent.putExtra("intent.extra.webview.url", toolUrl);

        return intent;
    }

    private Intent buildCouponIntent(String couponId) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "coupon/center");
        intent.putExtra("client_id", getSession().getServerInfo().gameInfo.clientId);
        intent.putExtra("game_id", getSession().getServerInfo().communityInfo.gameId);
        intent.putExtra("uid", getSession().getUser().uid);
        intent.putExtra("access_token", getSession().getUser().accessToken);
        intent.putExtra("device_id", getSession().getDeviceId());
        intent.putExtra("coupon_id", couponId);
        return intent;
    }

    private Intent buildVideoPublishIntent(String gameIcon, String videoPath, String videoCover,
                                           long videoSize, int videoDuration) {
        Intent intent = new Intent(ACTION_ROUTER);
        intent.setPackage("com.m4399.gamecenter");
        intent.putExtra("routerUrl", "playervideo/publish");
        intent.putExtra("intent.extra.game.id", getSession().getServerInfo().communityInfo.gameId);
        intent.putExtra("intent.extra.game.name", getSession().getServerInfo().gameInfo.gameName);
        intent.putExtra("intent.extra.game.icon", gameIcon);
        intent.putExtra("intent.extra.gamehub.id", getSession().getServerInfo().communityInfo.circleId);
        intent.putExtra("intent.extra.game.forums.id", getSession().getServerInfo().communityInfo.forumsId);
        intent.putExtra("intent.extra.show.contribute", true);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_cover", videoCover);
        intent.putExtra("video_size", videoSize);
        intent.putExtra("video_duration", videoDuration);
        intent.putExtra("intent_open_home", 0);
        return intent;
    }

    /**
     * Like every target method, this replaces any intent chosen earlier. gift leaves the current
     * fromPage unchanged.
     */
    @NonNull
    public GameBoxLauncher gift(int giftId) {
        intent = buildGiftDetailIntent(giftId);
        return this;
    }

    @NonNull
    public GameBoxLauncher view(@NonNull String url) {
        intent = buildViewIntent(url);
        return this;
    }

    public GameBoxLauncher zoneTopic() {
        fromPage = GameBoxDownloader.getBoxInfo().forumFrom;
        intent = buildZoneTopicIntent();
        return this;
    }

    public GameBoxLauncher gameTab(int gameId) {
        fromPage = GameBoxDownloader.getBoxInfo().gameDetailFrom;
        intent = buildGameTabIntentWithId(TAB_FORUM, gameId);
        return this;
    }

    public GameBoxLauncher forums() {
        title = ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_game_forum"));
        fromPage = GameBoxDownloader.getBoxInfo().forumFrom;
        intent = buildForumsDetailsIntent();
        return this;
    }

    /**
     * When the action contains GAME_DETAILS, a no-gift toast is shown, but the intent is still
     * built with that action.
     */
    public GameBoxLauncher giftById(String action) {
        if (action.contains("GAME_DETAILS")) {
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_game_box_no_gift"));
        }
        title = ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_gift"));
        fromPage = GameBoxDownloader.getBoxInfo().giftFrom;
        intent = buildGiftIntent(action);
        return this;
    }

    /**
     * Converts the numeric game id to a string, whereas gameTab puts its id as an int.
     */
    public GameBoxLauncher gameDetails() {
        intent = buildGameDetailsIntent(String.valueOf(getSession().getServerInfo().communityInfo.gameId));
        return this;
    }

    public GameBoxLauncher zonePublish(String sharePath) {
        intent = buildZonePublishIntent(sharePath);
        return this;
    }

    public GameBoxLauncher postPublish() {
        intent = buildPostPublishIntent();
        fromPage = GameBoxDownloader.getBoxInfo().postPublishFrom;
        return this;
    }

    public GameBoxLauncher setUrl(String url) {
        this.url = url;
        return this;
    }

    /**
     * Opens game-detail tab 1 (TAB_DETAIL) with the strategy source tag; strategyTab opens tab 3
     * instead.
     */
    public GameBoxLauncher strategy() {
        title = ResUtils.getString2(ResUtils.getStringId("m4399_ope_game_box_strategy"));
        fromPage = GameBoxDownloader.getBoxInfo().strategyFrom;
        intent = buildGameTabIntent(TAB_DETAIL);
        return this;
    }

    /**
     * Uses TAB_STRATEGY, the same tab value as strategyTab, but keeps the current fromPage.
     */
    public GameBoxLauncher activityTab() {
        intent = buildGameTabIntent(TAB_STRATEGY);
        return this;
    }

    public GameBoxLauncher vip() {
        intent = buildVipIntent();
        return this;
    }

    public GameBoxLauncher postDetail(int postId, int forumId, String from) {
        fromPage = GameBoxDownloader.getBoxInfo().forumFrom;
        intent = buildPostDetailIntent(postId, forumId, from);
        return this;
    }

    public GameBoxLauncher activityDetail(int activityId, String activityUrl) {
        intent = buildActivityDetailIntent(activityId, activityUrl);
        return this;
    }

    public GameBoxLauncher gameDetailTab() {
        fromPage = GameBoxDownloader.getBoxInfo().gameDetailFrom;
        intent = buildGameTabIntent(TAB_FORUM);
        return this;
    }

    /**
     * Also flags the launcher so that, when the router intent cannot be resolved and a url is set,
     * showPage opens that url with the tool-html orientation.
     */
    public GameBoxLauncher toolWebView(int toolId, String toolTitle, String toolUrl) {
        isToolHtml = true;
        intent = buildToolWebViewIntent(toolId, toolTitle, toolUrl);
        return this;
    }

    public GameBoxLauncher strategyTab() {
        fromPage = GameBoxDownloader.getBoxInfo().strategyFrom;
        intent = buildGameTabIntent(TAB_STRATEGY);
        return this;
    }

    /**
     * 设置跳转到游戏盒子页面的来源键构建器
     *
     * @param builder 来源键构建器
     * @return 游戏盒子Launcher
     */
    public GameBoxLauncher setTraceFrom(RequestKeyBuilder builder) {
        this.externalTrace = builder.build();
        return this;
    }

    public GameBoxLauncher setTitle(CharSequence title) {
        this.title = title;
        return this;
    }

    public GameBoxLauncher coupon(String couponId) {
        intent = buildCouponIntent(couponId);
        fromPage = GameBoxDownloader.getBoxInfo().couponFrom;
        return this;
    }

    public GameBoxLauncher videoPublish(String gameIcon, String videoPath, String videoCover,
                                        long videoSize, int videoDuration) {
        intent = buildVideoPublishIntent(gameIcon, videoPath, videoCover, videoSize, videoDuration);
        return this;
    }

    /**
     * Ignores any target chosen earlier. getLaunchIntentForPackage returns null when the package
     * is not installed, and showPage then falls back to the url or the downloader.
     */
    public void launchGameBox(Activity context) {
        fromPage = GameBoxDownloader.getBoxInfo().launchFrom;
        intent = context.getPackageManager().getLaunchIntentForPackage("com.m4399.gamecenter");
        showPage(context);
    }

    /**
     * 启动游戏盒子，无法启动时交给 GameBoxDownloader 处理
     *
     * @param context  上下文
     * @param callback 启动结果回调
     */
    public void startGameBox(final Activity context, final ResultCallback<Void> callback) {
        // Posts the work to the UI thread, so this method returns before the launch happens and
        // can be called from another thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && AppChecker.canResolveIntent(intent)) {
                    // The trace extra is added just before launching. If the intent cannot
                    // resolve, the trace goes to the downloader instead.
                    intent.putExtra("intent_external_trace", externalTrace);
                    startGameBoxIntent(context, callback);
                    // Runs right after the launch attempt, even when startGameBoxIntent reported
                    // failure.
                    onPageFinished(false);
                } else {
                    // When the intent is null or resolves to nothing, the download flow takes over
                    // and receives the callback. Closing its dialog reports a result with code 3
                    // and the cancelled-by-user message.
                    new GameBoxDownloader().downloadWithCallback(
                            context, fromPage, false, externalTrace, callback, new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    callback.onResult(new Result<>(3, false,
                                            ResUtils.getStringId(
                                                    "m4399_ope_box_upgrade_upgrade_cancel_by_user")));
                                }
                            });
                }
            }
        });
    }

    /**
     * Unlike startGameBox, this runs on the calling thread, adds no trace extra and does not call
     * onPageFinished. In the fallback case it never calls the callback; it only shows the download
     * prompt with the given message.
     */
    public void startOrUpgrade(final Activity context, final ResultCallback<Void> callback,
                               final int upgradeMessageResId) {
        if (intent != null && AppChecker.canResolveIntent(intent)) {
            startGameBoxIntent(context, callback);
        } else {
            new GameBoxDownloader().downloadWithMessage(
                    context, fromPage, false, upgradeMessageResId);
        }
    }

    /**
     * 跳转到创作者中心
     *
     * @return 游戏盒子Launcher
     */
    public GameBoxLauncher creatorCenter() {
        intent = buildCreatorCenterIntent();
        return this;
    }

    /**
     * 设置跳转到游戏盒子页面的来源资源ID
     *
     * @param resId 来源名称字符串资源ID
     * @return 游戏盒子Launcher
     */
    public GameBoxLauncher setTraceResId(int resId) {
        // Wraps the resource string as a single segment. It replaces any trace from setTraceFrom,
        // so whichever setter runs last wins.
        this.externalTrace = new RequestKeyBuilder()
                .appendSegment(ResUtils.getString2(resId))
                .build();
        return this;
    }

    public GameBoxLauncher setHtmlDialog(boolean isHtmlDialog) {
        this.isHtmlDialog = isHtmlDialog;
        return this;
    }

    /**
     * 游戏盒子的页面启动器，如果游戏盒子存在，则打开游戏盒子对应的页面，
     * 否则打开已设置的网页，未设置网页时交给 GameBoxDownloader 处理
     *
     * @param context 上下文
     */
    public void showPage(final Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Fallback order: a resolvable intent opens the game-center page. Otherwise a
                // non-empty url opens in-app, and only when both are missing does the download
                // prompt appear.
                if (intent != null && AppChecker.canResolveIntent(intent)) {
                    intent.putExtra("intent_external_trace", externalTrace);
                    // The launch result is ignored here; a failure only shows the toast from
                    // startGameBoxIntent.
                    startGameBoxIntent(context, new ResultCallback<Void>() {
                        @Override
                        public void onResult(Result<Void> result) {
                        }
                    });
                    onPageFinished(false);
                } else if (!TextUtils.isEmpty(url)) {
                    // isToolHtml is checked first, then isHtmlDialog. With neither set, a
                    // full-screen HTML dialog titled with title is shown.
                    if (isToolHtml) {
                        HtmlOrientation.openUrl(context, title, url, "toolHtmlDialogOrientation");
                    } else if (isHtmlDialog) {
                        HtmlOrientation.openUrl(context, title, url, "htmlDialogOrientation");
                    } else {
                        new FullscreenHtmlDialog(context, url,
                                new BaseDialog.Params().setTitle2(title)).show();
                    }
                    // Passing true tells the hook that the page opened inside this app rather than
                    // in the game-center package.
                    onPageFinished(true);
                } else {
                    new GameBoxDownloader().downloadWithText(
                            context, fromPage, false, externalTrace);
                }
            }
        });
    }

    /**
     * Empty hook for subclasses. It is called with false after a launch attempt and with true
     * after the url opens in-app. It is not called when the download prompt is shown.
     */
    protected void onPageFinished(boolean isPopup) {
    }
}
