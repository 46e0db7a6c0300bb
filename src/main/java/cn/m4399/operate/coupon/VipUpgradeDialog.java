/*
 * Shows the VIP upgrade notice built from a NoticeInfo. initBody stamps the current time into the
 * stored connects JSON and fills in the title, tips and button text. It loads the content array
 * into a grid that blocks drag scrolling until the user expands the full list through
 * setupEquityView, which hides decoration and resizes the grid with adjustGridHeight. The main
 * button and the close icon both go through reportAndDismiss. For notice-driven dialogs that step
 * advances the coupon popup sequence; in every case it then sends the read report on a new thread
 * and dismisses.
 */
package cn.m4399.operate.coupon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import androidx.annotation.RequiresApi;

import cn.m4399.operate.EventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class VipUpgradeDialog extends BaseDialog {
    private final VipNoticeManager.NoticeInfo notice;
    /**
     * Comes from the manager's allowConnects; decides whether dismissing advances the coupon popup
     * and whether a tab button opens in the float page.
     */
    private final boolean fromNotice;
    /**
     * False while the list is collapsed; setupEquityView sets it true, after which the touch
     * listener stops consuming move events.
     */
    private boolean listLocked;
    private static final String VIP_READ_URL = "https://m.openapi.example/openapiv2/boxVip-read.html";

    VipUpgradeDialog(Activity activity, VipNoticeManager.NoticeInfo notice, boolean fromNotice) {
        super(activity, new BaseDialog.Params().setLayout(ResUtils.getLayoutId("m4399_ope_vip_upgrade_dialog")).setWidth(ResUtils.getDimenId("m4399_operate_vip_upgrade_dialog_width"))
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.fromNotice = fromNotice;
        this.notice = notice;
        // The owner activity is what the main button later passes to ViceDialog.
        setOwnerActivity(activity);
    }

    @Override
    protected void initViews() {

    }

    /**
     * 设置 gridview 的高度，条目过多时使用固定高度
     *
     * @param gridView 福利 gridview
     */
    private void adjustGridHeight(GridView gridView) {
        Adapter listAdapter = gridView.getAdapter();
        if (null == listAdapter) {
            // pre-condition
            return;
        }
        // 少于 3 项不调整高度
        int items = listAdapter.getCount();
        if (items < 3) {
            return;
        }

        int totalHeight;
        ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
        boolean isLandscape = OperateCenter.getInstance().getConfig().isLandscape();
        // More than 9 items in landscape or more than 6 in portrait get a fixed height of 308 dp
        // or 208 dp, and the grid scrolls inside it.
        if ((isLandscape && items > 9) || (!isLandscape && items > 6)) {
            totalHeight = ResUtils.dpToPx(isLandscape ? 308.0F : 208.0F);
        } else {
            // Otherwise the height is summed per row, using the first item of each row plus 10 dp;
            // for example 5 items in 3 columns measure items 0 and 3, giving two row heights plus
            // 20 dp.
            int column = gridView.getNumColumns();
            int totalRows = 0;

            for (int i = 0; i < listAdapter.getCount(); i += column) {
                View listItem = listAdapter.getView(i, null, gridView);
                listItem.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                totalRows += listItem.getMeasuredHeight() + ResUtils.dpToPx(10.0F);
            }

            totalHeight = totalRows;
        }

        layoutParams.height = totalHeight;
        gridView.setLayoutParams(layoutParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void initBody() {
        // Records the show time in epoch seconds under key "1" of the stored connects JSON; if the
        // stored text fails to parse, the exception is caught and no stamp is written.
        try {
            JSONObject connects;
            if (TextUtils.isEmpty(EncryptedPrefs.readString(CouponResponse.connectsKey(), null))) {
                connects = new JSONObject();
            } else {
                connects = new JSONObject(EncryptedPrefs.readString(CouponResponse.connectsKey(), null));
            }
            connects.put("1", String.valueOf(System.currentTimeMillis() / 1000));
            EncryptedPrefs.writeString(CouponResponse.connectsKey(), String.valueOf(connects));
        } catch (Exception e) {
            e.printStackTrace();
        }
        setText2(ResUtils.getIdId("m4399_ope_vip_upgrade_dialog_tv_title"), notice.title);
        setText2(ResUtils.getIdId("m4399_ope_vip_upgrade_dialog_tv_desc"), notice.tips);
        setText2(ResUtils.getIdId("m4399_ope_id_btn_vip_upgrade_get"), notice.buttonName);

        // 待添加 item 的数据
        GridView gridView = (GridView) findViewById(ResUtils.getIdId("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(false);
        List<JSONObject> items = new ArrayList<>();

        for (int i = 0; i < notice.content.length(); ++i) {
            items.add(notice.content.optJSONObject(i));
        }

        gridView.setAdapter(new ListItemAdapter(gridView,
                items,
                VipUpgradeItemHolder.class,
                ResUtils.getLayoutId("m4399_ope_vip_upgrade_dialog_item")));
        // 对 gridview 的滚动事件进行控制：
        // * 默认不能通过手势滚动，展开全部特权后才可滚动
        gridView.setOnTouchListener(new View.OnTouchListener() {
            // Returning true consumes ACTION_MOVE, so the grid cannot be dragged while listLocked
            // is false; other actions still reach the grid.
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 禁止通过手势滚动
                return event.getAction() == MotionEvent.ACTION_MOVE && !listLocked;
            }
        });

        bindClick(ResUtils.getIdId("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses and reports first, so the dialog closes even when there is no URL to
                // open.
                reportAndDismiss();
                EventReporter.report(123);
                if (TextUtils.isEmpty(notice.buttonUrl)) {
                    return;
                }
                // A tab button needs both a non-empty buttonUrl and fromNotice, yet it opens
                // tabUrl; every other case opens buttonUrl in a ViceDialog.
                if (fromNotice && notice.isTab) {
                    SdkProvider.getInstance().getFloatButton().openPage(notice.tabUrl, false);
                } else {
                    new ViceDialog(getOwnerActivity(), notice.buttonUrl, true, 2, fromNotice).show();
                }
            }
        });
        bindClick(ResUtils.getIdId("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportAndDismiss();
            }
        });

        // 全部特权：隐藏装饰视图，显示关闭按钮，列表可滚动
        bindClick(ResUtils.getIdId("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupEquityView();
            }
        });
        // The equity text and the spread icon both expand the list in the same way.
        bindClick(ResUtils.getIdId("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupEquityView();
            }
        });

        EventReporter.report(164);
    }

    /**
     * Expanding is one-way here: nothing resets listLocked or restores the hidden views, and the
     * close icon becomes visible.
     */
    private void setupEquityView() {
        EventReporter.report(122);

        listLocked = true;
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_vip_upgrade_stationery_bg"), false);
        setVisible(ResUtils.getIdId("m4399_ope_vip_upgrade_tv_equity"), false);
        setVisible(ResUtils.getIdId("m4399_ope_vip_upgrade_iv_spread"), false);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_vip_upgrade_right_silk"), false);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_vip_upgrade_ll_below"), false);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_vip_upgrade_iv_stroke"), false);
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_vip_upgrade_iv_close"), true);

        GridView gridView = (GridView) findViewById(ResUtils.getIdId("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(true);
        gridView.canScrollVertically(-1);
        // Sizes the grid for the expanded list; with fewer than 3 items, or with no adapter, it
        // keeps its current layout height.
        adjustGridHeight(gridView);
    }

    /**
     * Called from the main button and the close icon; the read request runs on a new thread, so
     * dismiss does not wait for it.
     */
    private void reportAndDismiss() {
        if (fromNotice) {
            // Only notice-driven dialogs count toward the coupon popup total and request the next
            // popup.
            CouponManager.getInstance().increasePopupCount();
            CouponManager.getInstance().requestPopup();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap params = SdkProvider.getInstance().getDeviceParams();
                params.put("state", SdkProvider.getInstance().getUser().state);
                Request.post()
                        .setUrl(VIP_READ_URL)
                        .addBodyParams(params)
                        .executeForResult();
            }
        }).start();
        dismiss();
    }
}
