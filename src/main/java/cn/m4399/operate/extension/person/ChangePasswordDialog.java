package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.component.FullscreenHtmlDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.NavigationBar;

/**
 * The change-password page (server H5) opened from the user centre; with showClose the page has a
 * close bar, else a back bar with the title.
 */
public class ChangePasswordDialog extends FullscreenHtmlDialog {
    public ChangePasswordDialog(Activity activity, String url, String title, boolean showClose) {
        super(activity, url, showClose ? NavigationBar.MODE_CLOSE : NavigationBar.MODE_BACK,
                new BaseDialog.Params().setTitle2(title));
    }
}
