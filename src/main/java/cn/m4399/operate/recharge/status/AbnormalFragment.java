/*
 * Shows the payment-status page. The status handler is chosen from the fragment arguments and
 * provides both the layout id and the view binding. When a refresh is requested, the payment
 * result is queried again on each resume, with this fragment as the listener. Once a result is
 * known, onFinish2 swaps in either the success web page or a fresh copy of this fragment. onFinish
 * ends the recharge.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;

import cn.m4399.operate.OnFinishListener;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.component.OperateFragment;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.HtmlFragment;

public class AbnormalFragment extends OperateFragment implements OnFinishListener {
    public static final String KEY_NEED_REFRESH = "AbnormalFragment.KEY_NEED_REFRESH";

    PayStatusPage handler;
    private boolean needRefresh;

    @Override
    public void onFinish2() {
        // The host activity is gone once the fragment is detached, so a late result is dropped
        // here instead of failing in the transaction.
        AbsActivity activity = (AbsActivity) getActivity();
        if (activity == null) {
            return;
        }

        PayStatus status = PayManager.getInstance().getCurrentStatus();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The success page is used only when the status code is 0 and the account has a non-empty
        // success URL. Any other case rebuilds this fragment. The rebuilt fragment has no
        // arguments, so its isReady sets needRefresh to false.
        if (status.code == 0 && !TextUtils.isEmpty(PayManager.getInstance().getAccount().resultSuccessUrl)) {
            needRefresh = false;
            HtmlFragment successFragment = HtmlFragment.builder()
                    .setFragmentClass(SuccessFragment.class)
                    .setTitleRes(ResUtils.findStringId("m4399_ope_pay_status"))
                    .setUrl(PayManager.getInstance().getAccount().resultSuccessUrl)
                    .build();
            ft.replace(ResUtils.findId("m4399_ope_fragment_container"), successFragment);
        } else {
            ft.replace(ResUtils.findId("m4399_ope_fragment_container"), new AbnormalFragment());
        }
        // commitAllowingStateLoss lets the swap go through even if the activity has already saved
        // its state, as can happen when the result arrives in the background.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected int getLayoutId() {
        // handler is assigned only in isReady, so the layout id comes from whichever status
        // handler that call created.
        return handler.statusCode;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuse the already created root view if there is one
        return (rootView == null) ? super.onCreateView(inflater, container, savedInstanceState) : rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fragment created with KEY_NEED_REFRESH true re-queries on every resume while it shows
        // the inquiring status. onFinish2 clears the flag when it moves to the success page.
        if (needRefresh && handler instanceof PayStatusFactory.InquiringStatus) {
            ((PayStatusFactory.InquiringStatus) handler).queryPayResult(getActivity(), this);
        }
    }

    @Override
    protected boolean isReady() {
        // When the pay manager is broken, this returns before the arguments are read and before
        // any handler is created.
        if (PayManager.getInstance().isBroken()) {
            return false;
        }

        Bundle data = getArguments();
        if (data != null) {
            // For example, arguments holding KEY_NEED_REFRESH=true make the factory build its
            // handler with needRefresh true. Missing arguments or a missing key mean false.
            needRefresh = data.getBoolean(KEY_NEED_REFRESH, false);
        } else {
            needRefresh = false;
        }
        handler = PayStatusFactory.createStatusFragment(needRefresh);

        return super.isReady();
    }

    @Override
    protected void initViews() {
        // Handle status
        handler.bindStatus((AbsActivity) getActivity(), rootView, this);
    }

    @Override
    public void onFinish() {
        PayManager.getInstance().finishRecharge();
    }

    @Override
    public boolean consumeBackPressed() {
        // The back press is always reported as handled, after the activity is closed.
        finishActivity2();
        return true;
    }
}
