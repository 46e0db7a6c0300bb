/*
 * Opens a URL page in an orientation chosen per entry, which may differ from the game's. openUrl
 * reads the wanted orientation from a marker parameter in the URL and strips it.
 * openWithOrientation takes it from a setting string. Both call launchPage, which shows a
 * FullscreenHtmlDialog when the wanted orientation differs from the game config, and otherwise
 * starts this fragment in OperateActivity. The static isLandscape links the launchers to
 * initViews, which applies it, and onDestroy restores the game's orientation.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class HtmlOrientation extends HtmlFullScreenFragment {

    /**
     * current running status record
     */
    private static boolean isLandscape;

    /**
     * 横竖屏适配逻辑
     */
    public static void openUrl(Activity activity, CharSequence title, String url, String landscape) {
        // 根据入口的对应参数，标记此次目录是否需要横屏
        isLandscape = url.contains(landscapeParam(landscape));
        // 去除入口的配置字段，避免影响加载页面的 url
        String runUrl = url.replace(landscapeParam(landscape), "");
        // The cast needs a String title; any other CharSequence, such as a SpannableString, throws
        // ClassCastException. For example, with landscape "ori" and url "page?a=1&ori=landscape",
        // the marker "&ori=landscape" is found, isLandscape becomes true and the loaded URL is
        // "page?a=1". The marker must start with "&", so it is not found when it is the first
        // query parameter.
        launchPage(activity, (String) title, runUrl);
    }

    /**
     * 横竖屏适配逻辑
     */
    private static void launchPage(Activity activity, String title, String url) {

        // The dialog is used exactly when the game and the page differ in orientation. For
        // example, a landscape game with isLandscape false opens the dialog, and this fragment's
        // initViews does not run for that launch.
        boolean isGameLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        //应用切换了横竖屏
        if (isGameLandscape && !isLandscape || !isGameLandscape && isLandscape) {
            // 使用dialog模式打开页面
            new FullscreenHtmlDialog(
                    activity, url, new BaseDialog.Params().setTitle2(title))
                    .show();
        } else {
            HtmlFragment.builder()
                    .fragment(HtmlOrientation.class)
                    .url(url)
                    .title(title)
                    .start(activity, OperateActivity.class);
        }
    }

    /**
     * 横竖屏适配逻辑
     * - 打开此页面会强制切换当前页面的横竖屏
     * - 退出此页面后会恢复游戏中设置的横竖屏
     */
    public static void openWithOrientation(Activity activity, String title, String url, String verticalParam) {
        // Any value other than the two literals, null included, gives portrait.
        if ("follow_game".equals(verticalParam)) {//缺省默认加载游戏内配置
            isLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        } else if ("horizontal".equals(verticalParam)) {//根据配置直接加载横屏
            isLandscape = true;
        } else {
            isLandscape = false;//根据配置直接加载竖屏
        }
        launchPage(activity, title, url);
    }

    private static String landscapeParam(@NonNull String landscape) {
        return "&" + landscape + "=landscape";
    }

    @Override
    protected UrlInterceptor[] getWebViewPlugins() {
        return new UrlInterceptor[]{
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url) {
                        return url.startsWith("m4399://");
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        return false;
                    }
                }
        };
    }

    @Override
    public void onDestroy() {
        // 页面关闭，恢复游戏设置的屏幕方向
        setOrientation(OperateCenter.getInstance().getConfig().getOrientation());
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Reads the static value set by the latest launcher call and passes 0 for landscape and 1
        // for portrait to setOrientation.
        if (isLandscape) {
            setOrientation(0);
        } else {
            setOrientation(1);
        }
    }
}
