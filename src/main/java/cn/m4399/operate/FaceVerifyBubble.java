/*
 * Builds and shows a banner with a face verification tip taken from a FaceVerifyTipInfo, and
 * routes link clicks inside its text. createBubble inflates the layout, fills a title and a linked
 * content text, sizes and offsets the banner, then shows it. The same object is registered as the
 * click callback, so onResult uses the activity stored by the most recent createBubble call.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.fv.FaceVerifyTipInfo;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;

public class FaceVerifyBubble implements ResultCallback<String> {
    private Activity activity;

    public BannerNotification createBubble(Activity activity, FaceVerifyTipInfo bubble) {
        this.activity = activity;
        BannerNotification banner = BannerNotification.create();

        View contentView = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_face_verify_bubble"));
        banner.setContentView(contentView);

        TextView titleView = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_fv_title"));
        AlignTextView subView = contentView.findViewById(ResUtils.getIdId("m4399_ope_id_fv_content"));
        subView.setOnALabelClick(this);

        titleView.setText(bubble.title);
        // An empty title hides the title view, so only the content shows.
        titleView.setVisibility(TextUtils.isEmpty(bubble.title) ? View.GONE : View.VISIBLE);
        subView.bind(bubble.content, ResUtils.getColorId("m4399_ope_color_deffffff"), 2F, 12);

        // The close button's name is passed as the countdown text.
        banner.setCountdownHtml(bubble.closeButton.name, 0);
        banner.setWidth(activity.getResources().getDimensionPixelOffset(ResUtils.getDimenId("m4399_ope_banner_width")))
                .setX(!OperateCenter.getInstance().getConfig().isLandscape() || StatusBarInsetHelper.getLongSide() != 0 ?
                        NavigationBarHelper.getNavigationBarOffset(false, activity) : 0)
                .show(true);

        return banner;
    }

    @Override
    public void onResult(Result<String> result) {
        // The clicked link text delivered by AlignTextView is handed to LinkRouter along with the
        // stored activity.
        LinkRouter.jumpTo(activity, this, result.getData());
    }
}
