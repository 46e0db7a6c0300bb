package stub.server;

import org.json.JSONObject;

/**
 * Stand-ins for start-up's endpoints: the three configs of init (conf-init, func-switch, conf), the
 * reachability check, the plug-in (DLL) check, the report and statistics URLs, and the aggregator's
 * licence URL, which always refuses. (The upgrade check, the re-login of a stored state through oauth
 * and the heartbeat are answered by UpgradeEndpoints and AccountEndpoints.)
 * <p>
 * Settings (StubServer.settings): "maintain"=1 switches the maintenance notice on
 * ("maintain.closable"=0 makes it unclosable); "fail.conf-init" / "fail.func-switch" / "fail.conf"
 * = N makes that fetch fail N times with HTTP 503; "switch.NAME" = 0/1 sets a func-switch value (notch, agreement, pay,
 * id_card, paid_check, statistics, comment, game_box, activation); "login_popup"=0 turns the login
 * popup off; "assist"=1 switches the floating ball on; "kick"=1 switches the abnormal-login check on
 * ("kick.interval" / "heartbeat.interval" = seconds between checks / heartbeats);
 * "game_box.forced" / "game_box.preferred" = 1 make login go through the game box.
 */
final class StartupEndpoints {
    static final String SDKAPI = "https://m.sdkapi.example";

    static void register(StubServer s) {
        s.route("m.sdkapi.example", "/openapiv2/conf-init.html", c -> {
            if (failing(s, "conf-init")) {
                return Reply.status(503);
            }
            JSONObject data = new JSONObject(c.param("data") == null ? "{}" : c.param("data"));
            if (data.optString("GAME_KEY").isEmpty()) {
                return Reply.ok(400, "GAME_KEY missing", null);
            }
            return Reply.json(new JSONObject().put("code", 200).put("message", "ok").put("env_encrypt", 0)
                    .put("sdk_check", new JSONObject().put("show_dialog", true)
                            .put("title", "Integration check of " + data.optString("BID"))
                            .put("message", "SDK " + data.optString("SDK_VERSION") + " for game " + data.optString("GAME_KEY"))
                            .put("help_url", SDKAPI + "/help/integration.html")
                            .put("wiki_url", SDKAPI + "/help/wiki.html")));
        });
        s.route("m.sdkapi.example", "/openapiv2/func-switch.html", c -> {
            if (failing(s, "func-switch")) {
                return Reply.status(503);
            }
            JSONObject device = device(c);
            if (device == null) {
                return Reply.ok(400, "device missing", null);
            }
            JSONObject r = new JSONObject();
            String[] names = {"notch", "agreement", "pay", "id_card", "paid_check", "statistics", "comment", "game_box", "activation"};
            String defaults = "101100000";
            for (int i = 0; i < names.length; i++) {
                r.put(names[i], "1".equals(s.setting("switch." + names[i], String.valueOf(defaults.charAt(i)))));
            }
            return Reply.ok(200, "ok", r);
        });
        s.route("m.sdkapi.example", "/openapiv2/conf.html", c -> {
            if (failing(s, "conf")) {
                return Reply.status(503);
            }
            JSONObject device = device(c);
            if (device == null || device.optString("GAME_KEY").isEmpty()) {
                return Reply.ok(400, "GAME_KEY missing", null);
            }
            return Reply.ok(200, "ok", conf(s, device.optString("GAME_KEY")));
        });
        s.route("m.sdkapi.example", "/maintain.html", c -> Reply.html("<html><body><h1>Maintenance</h1>"
                + "<p>The game servers are being updated.</p></body></html>"));
        // Reachability check of the config-error dialog: any answer will do.
        s.route("check.example", "/openapiv2/check.html", c -> Reply.ok(200, "ok", null));
        // No plug-in is published for this SDK build.
        s.route("dll.api.example", "/dll-check.html", c ->
                Reply.ok(404, "no plug-in for " + c.param("sdk") + " " + c.param("toMatch"), null));
        // Reports and statistics: accepted and kept in StubServer.calls.
        s.route("report.service.example", "/playtime/report_error.html", c -> Reply.ok(200, "ok", null));
        s.route("stats.example", "/playtime/collect_dujia.html", c -> Reply.ok(200, "ok", null));
        s.route("tj.sdk-img.example", "/c.jpg", c -> Reply.bytes("image/gif", new byte[0]));
        s.route("sdk-click1.gameapi.example", "/c.jpg", c -> Reply.bytes("image/gif", new byte[0]));
        s.route("sdk-click1.openapi.example", "/c.jpg", c -> Reply.bytes("image/gif", new byte[0]));
        s.route("api.example", "/openapiv2/report-index.html", c -> Reply.ok(200, "ok", null));
        // The aggregator's licence service refuses every package.
        s.route("auth.sdk-vendor.example", "/*", c -> Reply.status(403));
    }

    /** The game's config as conf.html gives it (keys as provider.AppConfig reads them). */
    static JSONObject conf(StubServer s, String gameKey) throws Exception {
        int gameId = Math.abs(gameKey.hashCode() % 100000);
        return new JSONObject()
                .put("game_key", gameKey)
                .put("game", new JSONObject().put("client_id", "c" + gameKey).put("game_id", gameId)
                        .put("game_name", "Game " + gameKey).put("team", "team-" + gameId)
                        .put("circle_id", gameId + 1).put("forum_id", gameId + 2).put("gift_id", "com.m4399.gamecenter.action.GAME_DETAILS")
                        .put("activity_count", 1).put("has_forum", true))
                .put("quick_login", new JSONObject().put("app_key", "ql-" + gameKey))
                .put("account", new JSONObject().put("protocol", s.setting("protocol", "protocol-v1"))
                        .put("login_popup", "1".equals(s.setting("login_popup", "1")))
                        .put("always_close_popup", false).put("avatar_from", "http://").put("avatar_to", "https://"))
                .put("upgrade", new JSONObject().put("enabled", true).put("skip_quick_check", false)
                        .put("customized", "1".equals(s.setting("upgrade.customized", "0")))
                        .put("jump_box", "1".equals(s.setting("upgrade.jump_box", "0")))
                        .put("jump", new JSONObject().put("title", "New version").put("jump_text", "Open game box")
                                .put("pause_text", "Later")))
                .put("maintain", new JSONObject().put("enabled", "1".equals(s.setting("maintain", "0")))
                        .put("active", "1".equals(s.setting("maintain", "0")))
                        .put("url", SDKAPI + "/maintain.html").put("title", "Maintenance notice")
                        .put("closable", "1".equals(s.setting("maintain.closable", "1"))))
                .put("heartbeat", new JSONObject().put("url", SDKAPI + "/openapiv2/heartbeat.html").put("interval", Integer.parseInt(s.setting("heartbeat.interval", "60")))
                        .put("ptid", "pt" + gameId).put("secret", "").put("sign_required", false)
                        .put("max_retry", 3).put("delay_seconds", 5))
                .put("kick", new JSONObject().put("enabled", "1".equals(s.setting("kick", "0"))).put("interval", Integer.parseInt(s.setting("kick.interval", "30"))))
                .put("login", new JSONObject().put("enabled", false).put("max_count", 3))
                .put("anti_addiction", new JSONObject().put("force_logout", true))
                .put("auth", new JSONObject().put("url", SDKAPI + "/auth/index.html"))
                .put("contacts", new JSONObject()
                        .put("qq", new JSONObject().put("title", "QQ group").put("number", "100" + gameId))
                        .put("tel", new JSONObject().put("title", "Service line").put("number", "400-000-" + gameId)))
                .put("customer_service", new JSONObject().put("enabled", true).put("url", SDKAPI + "/h5/service.html"))
                .put("assist", new JSONObject().put("enabled", "1".equals(s.setting("assist", "0"))).put("url", SDKAPI + "/h5/assist.html"))
                .put("coupon", new JSONObject().put("url", SDKAPI + "/h5/coupon.html")
                        .put("list_url", SDKAPI + "/h5/coupon-list.html").put("new_url", SDKAPI + "/h5/coupon-new.html"))
                .put("stat", new JSONObject().put("click_url", "https://sdk-click1.gameapi.example/c.jpg"))
                .put("pay", new JSONObject().put("body", "Game " + gameKey))
                .put("game_box", UpgradeEndpoints.gameBoxConfig().put("forced", "1".equals(s.setting("game_box.forced", "0"))).put("preferred", "1".equals(s.setting("game_box.preferred", "0")))
                        .put("download_url", SDKAPI + "/download/gamebox.apk"))
                .put("fab_hide", new JSONObject().put("option_one_text", "本次隐藏，翻转手机可重新显示")
                        .put("option_two_text", "隐藏后可在下次启动游戏时显示"))
                .put("activation", new JSONObject().put("enabled", false));
    }

    /** The device JSON of a request ("device" form field), or null. */
    static JSONObject device(Call c) {
        try {
            return c.param("device") == null ? null : new JSONObject(c.param("device"));
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether the named fetch should fail this time ("fail.NAME" counts down). */
    private static boolean failing(StubServer s, String name) {
        synchronized (s.settings) {
            int left = Integer.parseInt(s.setting("fail." + name, "0"));
            if (left <= 0) {
                return false;
            }
            s.settings.put("fail." + name, String.valueOf(left - 1));
            return true;
        }
    }
}
