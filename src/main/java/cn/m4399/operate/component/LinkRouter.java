/*
 * Turns a link string from a banner or page into one in-app action. handleLink reports success to
 * the callback for links starting with customonclick: and hands every other link to jumpTo. jumpTo
 * first drops a repeat of the previous link within two seconds. It then tests prefixes in a fixed
 * order (copy, feedback, customer service, game box pages, auth H5, custom title) and performs the
 * first match; a link that matches none opens as a plain URL in a full-screen HTML page. The
 * debounce state is static and shared by every caller.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.person.NewBindIdCardFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.HtmlFragment;

public class LinkRouter {

    private static final int DEBOUNCE_MS = 2000;
    /**
     * Time and link of the last accepted call; ignored calls update neither of them.
     */
    private static long lastClickTime;
    private static String lastUrl = "";

    public static void handleLink(Activity activity, BannerNotification notify,
                                  String link, ResultCallback<Void> result) {

        // No navigation happens here; the success result carries no data, and the caller acts on
        // it through the callback.
        if (link.startsWith("customonclick:")) {
            result.onResult(new Result<>(Result.SUCCESS));
        } else {
            jumpTo(activity, notify, link);
        }
    }

    public static void jumpTo(Activity activity, Object tag, String link) {
        // Example: the same link accepted at 10000 ms and repeated at 11500 ms gives 1500 < 2000,
        // so it is ignored; at 12100 ms it passes. A different link always passes at once.
        if (lastUrl.equals(link) && SystemClock.elapsedRealtime() - lastClickTime < DEBOUNCE_MS) {
            return;
        }
        lastUrl = link;
        lastClickTime = SystemClock.elapsedRealtime();
        if (link.startsWith("copy:")) {
            // replace removes every occurrence of copy:, not only the prefix, and the rest of the
            // link is copied as it is.
            StringUtils.copyToClipboard(link.replace("copy:", ""));
            UiHelper.showToastResource(ResUtils.getStringId("m4399_ope_auth_copy_success"));
            return;
        }
        if (link.startsWith("jump-to-feedback")) {
            // Any link with this prefix opens the complaint page, passing true when the link
            // contains fullscreen anywhere.
            FeedbackFragment.openComplaint(activity, link.contains("fullscreen"));
            return;
        }
        if (link.startsWith("jump-to-server:") || link.startsWith("jump-to-54-server:")) {
            boolean isServer = link.startsWith("jump-to-server:");
            String title = ResUtils.getString2(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
            String url = link.replace(isServer ? "jump-to-server:" : "jump-to-54-server:", "");
            // Example: jump-to-server:page?x=1&title=Help&y=2 gives the title Help&y=2, which is
            // cut at the next & to Help; for the plain server prefix the url becomes page?x=1&y=2.
            // The 54 prefix keeps the title parameter in its url. Without &title= the title comes
            // from the string resource.
            if (link.contains("&title=")) {
                title = link.substring(link.indexOf("&title=")).replace("&title=", "");
                if (title.indexOf("&") > 0) {
                    title = title.substring(0, title.indexOf("&"));
                }
                if (isServer) {
                    url = url.replace("&title=" + title, "");
                }
            }


            // The plain server prefix, or any device below API 23, uses CustomerServiceFragment.
            // Only the 54 prefix on API 23 and above gets CustomerServiceFragment54.
            HtmlFullScreenFragment54.launcher()
                    .setFragment((isServer || !(DeviceInfo.SDK_INT >= Build.VERSION_CODES.M))
                            ? CustomerServiceFragment.class
                            : CustomerServiceFragment54.class)
                    .setTitle(title)
                    .setUrl(url)
                    .start(activity, OperateActivity.class);
            return;
        }

        // The game box branches differ only in the target page; each one tags the launch with the
        // same trace string resource.
        if (link.startsWith("jump-to-circle")) {
            new GameBoxLauncher()
                    .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .forums()
                    .showPage(activity);
            return;
        }
        if (link.startsWith("jump-to-strategy")) {
            new GameBoxLauncher()
                    .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .strategy()
                    .showPage(activity);
            return;
        }

        if (link.startsWith("jump-to-dynamic")) {
            new GameBoxLauncher()
                    .setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .zoneTopic()
                    .showPage(activity);
            return;
        }

        // The gift branch and the post-detail branch read their ids from the server info held by
        // SdkProvider.
        if (link.startsWith("jump-to-gift")) {
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .giftById(SdkProvider.getInstance().getServerInfo().gameBoxInfo.giftId)
                    .showPage(activity);
            return;
        }

        if (link.startsWith("jump-to-website")) {
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .gameDetailTab()
                    .showPage(activity);
            return;
        }

        if (link.startsWith("jump-to-post-detail:")) {
            // The remainder after the prefix must be a decimal integer; otherwise Integer.parseInt
            // throws out of jumpTo, because nothing here catches it.
            String resourceId = link.replace("jump-to-post-detail:", "");
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .postDetail(Integer.parseInt(resourceId),
                            SdkProvider.getInstance().getServerInfo().gameBoxInfo.gameId,
                            "extra_a_label_click")
                    .showPage(activity);
            return;
        }

        if (link.startsWith("jump-to-post-coupon:")) {
            String resourceId = link.replace("jump-to-post-coupon:", "");
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .coupon(resourceId)
                    .showPage(activity);
            return;
        }

        if (link.startsWith("jump-to-game-box-activies:")) {
            String resourceId = link.replace("jump-to-game-box-activies:", "");
            // Example: jump-to-game-box-activies:page/act/123.html has the last path segment
            // 123.html, which gives id 123. The whole remainder is also passed as the second
            // argument.
            new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                    .activityDetail(Integer.parseInt(
                            Uri.parse(resourceId).getLastPathSegment().replace(".html", "")),
                            resourceId)
                    .showPage(activity);
            return;
        }
        if (link.startsWith("jump-to-game-box-tool:")) {
            // Defaults when the markers are missing: id -1 and a null title, with the whole
            // remainder as the url.
            String id = "-1";
            String url = null;
            String title = null;
            try {
                String params = link.replace("jump-to-game-box-tool:", "");
                url = params;
                if (link.contains("&game-box-tool-id=")) {
                    // 18 and 21 are the lengths of the two markers. Example: the remainder
                    // page&game-box-tool-id=7&game-box-tool-title=Map gives
                    // 7&game-box-tool-title=Map, which is cut to 7, with url page and title Map.
                    // The title runs to the end, so anything after its marker becomes part of it.
                    id = params.substring(params.indexOf("&game-box-tool-id=") + 18);
                    url = params.substring(0, params.indexOf("&game-box-tool-id="));
                    if (id.contains("&")) {
                        id = id.substring(0, id.indexOf("&"));
                    }
                } else if (link.contains("&game-box-tool-title=")) {
                    url = params.substring(0, params.indexOf("&game-box-tool-title="));
                }
                if (link.contains("&game-box-tool-title=")) {
                    title = params.substring(params.indexOf("&game-box-tool-title=") + 21);
                }
                new GameBoxLauncher().setTraceResId(ResUtils.getStringId("m4399_ope_game_box_from_a_label"))
                        .setTitle(title)
                        .setUrl(url)
                        .toolWebView(Integer.parseInt(id), title, url)
                        .showPage(activity);
            } catch (Exception e) {
                // A parse or launch failure is only printed; the method returns and no page opens.
                e.printStackTrace();
            }
            return;
        }
        if (link.startsWith("jump-to-auth-H5:")) {
            String url = link.replace("jump-to-auth-H5:", "");
            // Only one orientation marker is stripped, and landscape is checked first; the
            // orientation value is not passed on.
            if (url.contains("&bindIdCardFragmentOrientation=landscape")) {
                url = url.replace("&bindIdCardFragmentOrientation=landscape", "");
            } else if (url.contains("&bindIdCardFragmentOrientation=portrait")) {
                url = url.replace("&bindIdCardFragmentOrientation=portrait", "");
            }
            String title = null;
            if (url.contains("&jump-to-auth-H5-title=")) {
                // Example: page?a=1&jump-to-auth-H5-title=Verify gives the title Verify and the
                // url page?a=1. The title takes everything after the marker, and removing it from
                // the url replaces every occurrence of that text.
                title = url.substring(url.indexOf("&jump-to-auth-H5-title="));
                url = url.replace("&jump-to-auth-H5-title=", "");
                title = title.replace("&jump-to-auth-H5-title=", "");
                url = url.replace(title, "");
            }
            // The result from the bind page is ignored.
            NewBindIdCardFragment.open(activity, title, url, new ResultCallback<Void>() {
                @Override
                public void onResult(Result<Void> result) {
                }
            });
            return;
        }
        if (link.contains("&android-custom-title=")) {
            String title = null;
            // substring never yields null, so this branch always uses title mode 0 with the marker
            // and title removed from the URL. Example: page?a=1&android-custom-title=News gives
            // the title News and the url page?a=1.
            title = link.substring(link.indexOf("&android-custom-title="));
            title = title.replace("&android-custom-title=", "");
            HtmlFragment.builder()
                    .setFragment(HtmlFullScreenFragment.class)
                    .setTitleMode(title == null ? 1 : 0)
                    .setTitle(title)
                    .setUrl(title != null ? link.replace("&android-custom-title=" + title, "") : link)
                    .start(activity, OperateActivity.class);
            return;
        }
        // Fallback for any other link: title mode 1 and no title, with the link used unchanged as
        // the URL.
        HtmlFragment.builder()
                .setFragment(HtmlFullScreenFragment.class)
                .setTitleMode(1)
                .setTitle(null)
                .setUrl(link)
                .start(activity, OperateActivity.class);
    }
}
