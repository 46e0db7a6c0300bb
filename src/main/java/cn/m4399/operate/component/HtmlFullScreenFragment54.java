/*
 * Routes customer-service pages to a dedicated fragment. openCustomerService tags the URL with the
 * sdk_54kf flag, an orientation and an alternate link. The builder's startFullscreen then looks
 * for that flag in the entry URL and moves the query values into fragment arguments, opening
 * CustomerServiceFragment54. On devices below Android 6.0 that have an alternate link, it swaps in
 * that link and opens the builder's normal fragment instead. The static orientation and
 * isCustomerVip fields carry values from these steps to other code and to event reporting.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.ResUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HtmlFullScreenFragment54 extends HtmlFullScreenFragment {
    private static final String NAVIGATION_KEY = "HtmlFragment.KEY_NAVIGATION";
    private static final String ALTERNATE_LINK_KEY = "alternate_link";
    private static final String ENTRY_URL_KEY = "HtmlFragment.KEY_ENTRY_URL";
    public static final String SDK_54KF_FLAG = "sdk_54kf";
    /**
     * Reset to "" at every startFullscreen. It is set only when a flagged URL is opened in the
     * customer-service fragment, and it may then be null if the query has no orientation.
     */
    public static String orientation;
    /**
     * Static, so the value from the last openCustomerService call with settings persists across
     * launches. It is read only when choosing the event code.
     */
    private static boolean isCustomerVip;

    public static HtmlFullScreenBuilder launcher() {
        return new HtmlFullScreenBuilder();
    }

    /**
     * 打开 客服
     */
    public void openCustomerService(Activity activity, String url, JSONObject customerSetting) {
        //默认客服参数
        String title = ResUtils.getString2(ResUtils.getStringId("m4399_ope_index_customer_service_web_title"));
        int navigation = 0;

        if (customerSetting != null) {
            //自定义客服参数
            title = customerSetting.optString("title", title);
            // optInt yields 0 when the key is missing, the same as the default above.
            navigation = customerSetting.optInt("navigation");
            // For example, url "U" with orientation "landscape" and alternate link "a/b" becomes
            // "U?sdk_54kf&orientation=landscape&alternate_link=a%2Fb". The flag is a bare query
            // name with no value. Encoding keeps the alternate link's own characters inside one
            // parameter.
            url = url + "?" + SDK_54KF_FLAG + "&orientation=" + customerSetting.optString("orientation")
                    + "&" + ALTERNATE_LINK_KEY + "=" + Uri.encode(customerSetting.optString(ALTERNATE_LINK_KEY));
            isCustomerVip = customerSetting.optBoolean("customer_vip");
        }
        launcher()
                //客服
                .setFragmentClass(CustomerServiceFragment.class)
                .setTitle(title)
                .setNavigation(navigation)
                .setUrl(url)
                .startFullscreen(activity, OperateActivity.class);
    }

    public static class HtmlFullScreenBuilder extends HtmlFragment.HtmlFragmentBuilder {

        private Map<String, String> parseUrlParams(String entryUrl) {
            Map<String, String> paraMap = new HashMap<String, String>();
            // Everything before "?sdk_54kf" becomes the "url" entry, e.g.
            // "U?sdk_54kf&orientation=p" gives "U". Query parameters are added afterwards under
            // their own names, so a query parameter named "url" would replace that entry.
            String[] links = entryUrl.split("\\?" + SDK_54KF_FLAG);
            paraMap.put("url", links[0]);
            Uri uri = Uri.parse(entryUrl);
            for (String name : uri.getQueryParameterNames()) {
                paraMap.put(name, uri.getQueryParameter(name));
            }
            return paraMap;
        }

        @Override
        public void startFullscreen(Activity from, Class<? extends AbsActivity> activityClass) {
            // args comes from the base builder. The entries below overwrite the ones the launcher
            // set.
            String entryUrl = args.getString(ENTRY_URL_KEY);
            boolean is54Url = false;
            HtmlFullScreenFragment54.orientation = "";
            if (!TextUtils.isEmpty(entryUrl) && entryUrl.contains(SDK_54KF_FLAG)) {
                Map<String, String> paraMap = parseUrlParams(entryUrl);
                is54Url = true;
                //安卓6.0以下有备用链接时使用备用链接
                if (DeviceInfo.SDK_INT >= Build.VERSION_CODES.M || TextUtils.isEmpty(paraMap.get(ALTERNATE_LINK_KEY))) {
                    args.putString(ENTRY_URL_KEY, paraMap.get("url"));
                    // The navigation value is accepted only when it is an optional minus followed
                    // by digits, so other text never reaches parseInt.
                    if (!TextUtils.isEmpty(paraMap.get("navigation")) && paraMap.get("navigation").matches("-?\\d+")) {
                        args.putInt(NAVIGATION_KEY, Integer.parseInt(paraMap.get("navigation")));
                    }
                    if (!TextUtils.isEmpty(paraMap.get("title"))) {
                        args.putString("AbsFragment.KEY_FRAGMENT_TITLE", paraMap.get("title"));
                    }
                    HtmlFullScreenFragment54.orientation = paraMap.get("orientation");
                } else {
                    args.putString(ENTRY_URL_KEY, paraMap.get(ALTERNATE_LINK_KEY));
                    is54Url = false;
                }
            }
            // The event code is 61 for a flagged URL when isCustomerVip is set, 100 for a flagged
            // URL otherwise, and 98 for every other launch.
            EventReporter.report(is54Url ? isCustomerVip ? 61 : 100 : 98);
            // A flagged URL always opens CustomerServiceFragment54, whatever fragment class the
            // builder holds.
            AbsActivity.newBuilder(from, activityClass)
                    .setEntryFragment(is54Url ? CustomerServiceFragment54.class : fragmentClass)
                    .setPassthroughArgs(args)
                    .start();
        }
    }
}
