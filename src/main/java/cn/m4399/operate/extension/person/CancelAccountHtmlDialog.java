package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The account-cancellation page (server H5) opened from the user centre; with closeBtn the page has
 * a close bar, else a back bar with the title.
 */
public class CancelAccountHtmlDialog extends FullscreenHtmlDialog {
    public CancelAccountHtmlDialog(Activity activity, String title, String url, boolean closeBtn) {
        super(activity, url, closeBtn ? NavigationBar.MODE_CLOSE : NavigationBar.MODE_BACK,
                new BaseDialog.Params().setTitle2(title));
    }
}
