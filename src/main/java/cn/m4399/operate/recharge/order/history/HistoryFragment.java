/*
 * Shows the user's stored, unexpired orders as a list, each row with its subject, creation time,
 * pay status and pay ID. initViews gets the order history store from PayManager, reads its entries
 * in the store's order, and gives them to a ListItemAdapter with EntryHolder as the row holder
 * type and the history item layout. When there are no entries, the list shows its empty view.
 */
package cn.m4399.operate.recharge.order.history;

import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.PayManager;
import cn.m4399.operate.PayStatus;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;

/**
 * The player's recent orders, from the order history store, each with its pay status.
 */
public class HistoryFragment extends AbsFullScreenFragment {

    @Override
    protected int getLayoutId() {
        return ResUtils.getLayoutId("m4399_ope_pay_history_fragment");
    }

    @Override
    protected String getDefaultTitle() {
        return ResUtils.getString2(ResUtils.getStringId("m4399_ope_pay_history_title"));
    }

    @Override
    protected void initViews() {
        setupTitleBar();
        OrderHistoryStore store = PayManager.getInstance().getLatestOrder();
        // When PayManager has no store, an empty list is used, so the empty view shows instead of
        // the code failing on null.
        List<OrderHistoryStore.Entry> entries = store == null
                ? new ArrayList<OrderHistoryStore.Entry>() : store.list();
        ListView list = findView(ResUtils.getIdId("m4399_ope_pay_history_list"));
        // ListView shows this view in place of the rows whenever the adapter has no items.
        list.setEmptyView(findView(ResUtils.getIdId("m4399_ope_pay_history_empty")));
        list.setAdapter(new ListItemAdapter<>(list, entries, EntryHolder.class,
                ResUtils.getLayoutId("m4399_ope_pay_history_item")));
    }

    static class EntryHolder extends ItemHolder<OrderHistoryStore.Entry> {
        private TextView subject;
        private TextView time;
        private TextView status;
        private TextView payId;

        @Override
        protected void initViews(View view) {
            subject = view.findViewById(ResUtils.getIdId("m4399_ope_pay_history_subject"));
            time = view.findViewById(ResUtils.getIdId("m4399_ope_pay_history_time"));
            status = view.findViewById(ResUtils.getIdId("m4399_ope_pay_history_status"));
            payId = view.findViewById(ResUtils.getIdId("m4399_ope_pay_history_pid"));
        }

        @Override
        protected void bindItem(int position, OrderHistoryStore.Entry entry) {
            // PayStatus turns the stored status code into the row's label text, colour resource
            // and icon.
            PayStatus style = new PayStatus(entry.code);
            subject.setText(entry.subject);
            // createAt holds epoch milliseconds, the same clock the store compares with
            // System.currentTimeMillis. DateFormat formats it in the device's default time zone.
            time.setText(DateFormat.format("yyyy-MM-dd HH:mm", entry.createAt));
            status.setText(style.historyStatus);
            status.setTextColor(ResUtils.getColor2(style.color));
            // Puts the icon on the left; 0 for the other three sides means no drawable there.
            status.setCompoundDrawablesWithIntrinsicBounds(style.icon, 0, 0, 0);
            payId.setText(entry.payId);
        }
    }
}
