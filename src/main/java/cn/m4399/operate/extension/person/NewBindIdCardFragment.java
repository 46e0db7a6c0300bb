package cn.m4399.operate.extension.person;

import android.app.Activity;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResultCallback;

/**
 * The real-name page as opened from the user centre and page links: the same page, full screen in
 * the game's orientation.
 */
public class NewBindIdCardFragment {
    public static void open(Activity activity, String title, String url, ResultCallback<Void> callback) {
        BindIdCardFragment.open(activity, true, OperateCenter.getInstance().getConfig().getOrientation(), title, url, false, callback);
    }
}
