/*
 * Extends the general HTML dialog with a navigation bar titled by pageKey. Its return button runs
 * onBackPressed and its single tool button sends the close broadcast through handleBack. pageKey
 * is compared with the localized information-center string. On that page, the container renders
 * with a software layer and no URL interceptor is installed. On other pages, if GameBoxLauncher
 * accepts the router action, an interceptor sends matching game pages with a positive numeric id
 * to GameBoxLauncher.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.AppChecker;
import cn.m4399.operate.support.app.NavigationBar;
import cn.m4399.operate.support.component.webview.UrlInterceptor;

public class InformationCenterDialog extends GeneralHtmlDialog {
    private final String pageKey;

    public InformationCenterDialog(@NonNull Activity a, String pageKey, String url) {
        // autoClose is fixed to false and orientation to 0 for this dialog.
        super(a, false, url, 0);
        this.pageKey = pageKey;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The lookup searches under webView. When no view has that id, there is nothing to
        // destroy.
        View nativeWebView = webView.findViewById(ResUtils.getIdId("m4399_native_webview"));
        if (nativeWebView != null) {
            ((WebView) nativeWebView).destroy();
        }
    }

    @Override
    protected void initBody() {
        super.initBody();
        View container = findViewById(ResUtils.getIdId("m4399_ope_id_ll_container"));
        // pageKey must be non-null, because equals is called on it here and in createWebPlugins.
        if (pageKey.equals(ResUtils.getString2(ResUtils.getStringId("m4399_ope_uc_information_center")))) {
            container.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        NavigationBar navBar = new NavigationBar(container);
        navBar.setTitle(pageKey)
                .onReturn(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onBackPressed();
                            }
                        })
                .addTool(
                        ResUtils.getLayoutId("m4399_ope_extension_nav_tools_single_text"),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                handleBack();
                            }
                        });
    }

    @Override
    protected UrlInterceptor[] createWebPlugins() {
        // A null return installs no interceptors for this page.
        if (!pageKey.equals(
                ResUtils.getString2(ResUtils.getStringId("m4399_ope_uc_information_center")))
                && GameBoxLauncher.isGameBoxPackage("com.m4399.gamecenter.action.ROUTER")) {
            return new UrlInterceptor[] {
                new UrlInterceptor() {
                    @Override
                    public boolean test(String url2) {
                        boolean installed = AppChecker.isGameCenterInstalled();
                        boolean matched = false;
                        // A URL matches only if the game center is installed, the URL contains the
                        // mobile page prefix, and its last segment without ".html" is all digits
                        // and above zero. For example, ".../123.html" gives "123" and matches,
                        // while ".../0.html" does not.
                        if (installed && TextUtils.indexOf(url2, "http://a.gamehub.example/mobile") != -1) {
                            String lastPath = Uri.parse(url2).getLastPathSegment().replace(".html", "");
                            try {
                                if (TextUtils.isDigitsOnly(lastPath) && Integer.parseInt(lastPath) > 0) {
                                    matched = true;
                                }
                            } catch (NumberFormatException ignored) {
                                // Empty or out-of-range segment: not a match.
                            }
                        }
                        return matched;
                    }

                    @Override
                    public boolean intercept(WebView webView, String url) {
                        // Relies on test having accepted this URL, so the segment is known to
                        // parse as a positive int.
                        String lastPath = Uri.parse(url).getLastPathSegment().replace(".html", "");
                        new GameBoxLauncher()
                                .setTraceResId(
                                        ResUtils.getStringId("m4399_ope_game_box_from_index"))
                                .gameTab(Integer.parseInt(lastPath))
                                .showPage(getOwnerActivity());
                        return false;
                    }
                }
            };
        }
        return null;
    }
}
