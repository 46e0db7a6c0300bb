package org.example.game;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.m4399.operate.account.verify.BlockContainer;
import cn.m4399.operate.account.verify.BlockVerifyLayout;
import cn.m4399.operate.account.verify.ClickVerifyView;
import stub.server.StubServer;

/** The player's acts on the account screens that take more than a tap: the login form, the captchas. */
final class AccountPlay {
    private AccountPlay() {
    }

    /** The web login page's form is submitted: the page goes where the sign-in answers, or shows its error. */
    static void signIn(Player p, String name, String password) throws Exception {
        String submit = "https://m.sdkapi.example/openapi/oauth-login-submit.html?username="
                + URLEncoder.encode(name, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(submit).openConnection();
        c.setInstanceFollowRedirects(false);
        int status = c.getResponseCode();
        if (status / 100 == 3) {
            p.web(c.getHeaderField("Location"));
            return;
        }
        String page;
        try (InputStream in = c.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher error = Pattern.compile("<p class='error'>([^<]*)</p>").matcher(page);
        p.print("page: " + (error.find() ? error.group(1) : "(no error)"));
        p.web(submit);
    }

    /** The bind-phone page's form is submitted with PHONE (the page carries the login state of its address). */
    static void bindForm(Player p, String phone) throws Exception {
        String state = android.net.Uri.parse(p.webUrl()).getQueryParameter("state");
        HttpURLConnection c = (HttpURLConnection) new URL("https://m.sdkapi.example/openapi/bind-phone-submit.html?state="
                + URLEncoder.encode(state == null ? "" : state, "UTF-8") + "&phone=" + URLEncoder.encode(phone, "UTF-8")).openConnection();
        try (InputStream in = c.getInputStream()) {
            p.print("page: " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The jigsaw slider is dragged to x of the 544 px wide picture; no x: to the gap the stand-in drew. */
    static void slide(Player p, String x) {
        BlockVerifyLayout layout = (BlockVerifyLayout) p.find("m4399_block_captcha_layout");
        BlockContainer blocks = (BlockContainer) p.find("m4399_seek_captcha_view");
        layout(blocks);
        int target = Integer.parseInt(x != null ? x : StubServer.get().setting("account.last_jigsaw", "0"));
        blocks.setOffset((target * blocks.getW() + 543) / 544 + blocks.getW() / 12);
        layout.onStopTracking();
    }

    /** The four characters of the click captcha are tapped, at "x,y" points of the 544x306 picture (none: where the stand-in drew them). */
    static void clickCaptcha(Player p, String[] points) {
        ClickVerifyView view = (ClickVerifyView) p.find("m4399_click_captcha_view");
        if (points.length == 0) {
            points = StubServer.get().setting("account.last_click", "").split(";");
        }
        layout(view);
        for (String point : points) {
            String[] xy = point.split(",");
            float vx = Integer.parseInt(xy[0]) * view.getWidth() / 544f + 0.5f;
            float vy = Integer.parseInt(xy[1]) * view.getHeight() / 306f + 0.5f;
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, vx, vy, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, vx, vy, 0));
        }
    }

    private static void layout(View view) {
        if (view.getWidth() == 0) {
            View root = view.getRootView();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
        }
    }

    /** What the player reads: the picture code and the SMS the stand-in sent last. */
    static void inbox(Player p) {
        p.print("picture code: " + StubServer.get().setting("account.last_image_code", "-")
                + ", sms: " + StubServer.get().setting("account.last_sms", "-"));
    }
}
