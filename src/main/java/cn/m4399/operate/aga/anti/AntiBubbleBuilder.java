/*
 * Builds and shows a top banner for a notice. The notice text goes into a link-aware text view,
 * and a named link is added after it when both the link's URL and name are present. Taps on the
 * link go to the caller's callback. A countdown runs for the notice's time, converted from seconds
 * to milliseconds.
 */
package cn.m4399.operate.aga.anti;

import android.app.Activity;
import android.view.View;

import cn.m4399.operate.BannerNotification;
import cn.m4399.operate.ForumInfo;
import cn.m4399.operate.NavigationBarHelper;
import cn.m4399.operate.NoticeInfo;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StatusBarInsetHelper;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.StringUtils;
import cn.m4399.operate.support.SdkCore;

class AntiBubbleBuilder {
    static BannerNotification createBannerBubble(Activity activity, final NoticeInfo info, final ResultCallback<String> callback) {
        BannerNotification banner = BannerNotification.create();
        View bannerView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_banner_anti_bubble"));
        banner.setContentView(bannerView);
        AlignTextView tipsTextView = bannerView.findViewById(ResUtils.getIdId("m4399_ope_id_atv_content"));
        if (tipsTextView != null) {
            tipsTextView.setOnALabelClick(callback);
            ForumInfo linkInfo = info.link;
            // When both fields are present, the link is appended as an anchor with the
            // customonclick: scheme and a fixed colour. When either is empty, only the content is
            // shown.
            String text = StringUtils.areAllNotEmpty(linkInfo.url, linkInfo.name)
                    ? info.content + "  <a href='customonclick:" + linkInfo.url + "' style='color:#ffa92d'>"
                    + linkInfo.name + "</a>"
                    : info.content;
            tipsTextView.bind(text, ResUtils.getColorId("m4399_ope_color_ffffff"), 2.5f, 13);
            // The time is in seconds and is multiplied into milliseconds, so 5 gives 5000 ms.
            banner.setCountdownHtml(info.text, info.time * 1000L);

            // Shown only when the content view is found. The x offset is 0 in portrait when the
            // long-side inset is 0; otherwise it is the navigation-bar offset.
            banner.setWidth(activity.getResources().getDimensionPixelOffset(
                    ResUtils.getDimenId("m4399_ope_banner_width")))
                    .setX(OperateCenter.getInstance().getConfig().isPortrait()
                            && StatusBarInsetHelper.getLongSide() == 0 ? 0
                            : NavigationBarHelper.getNavigationBarOffset(false, activity))
                    .show(true);
        }
        return banner;
    }
}
