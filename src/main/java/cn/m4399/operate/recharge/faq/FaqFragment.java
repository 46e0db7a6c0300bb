package cn.m4399.operate.recharge.faq;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * The pay FAQ page (the pay config's common problem url), opened inside the recharge activity.
 */
public class FaqFragment extends HtmlFragment {

    public static void open(AbsActivity activity) {
        HtmlFragment.builder().setFragmentClass(FaqFragment.class)
                .setTitleRes(ResUtils.getStringId("m4399_ope_pay_faq_title"))
                .setUrl(PayManager.getInstance().getAccount().faqUrl)
                .replaceIn(activity, true);
    }
}
