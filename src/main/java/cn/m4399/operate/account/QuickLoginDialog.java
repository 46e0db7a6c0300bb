/*
 * Shows a dialog listing the quick-login accounts it is given, each row with a round avatar, a
 * nickname and its own login button. The header text includes the number of accounts. Tapping a
 * row's login button submits that OneKeyResult and dismisses the dialog. The close icon cancels it
 * instead, so an OnCancelListener set by the creator runs on that path but not after a submit.
 */
package cn.m4399.operate.account;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.OneKeyResult;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.adapter.ItemHolder;
import cn.m4399.operate.support.adapter.ListItemAdapter;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;

import java.util.List;

class QuickLoginDialog extends AlertDialog {
    private final String title;
    /**
     * Click handlers look rows up by position in this list, so it must stay the same list the
     * adapter was built with.
     */
    private final List<OneKeyResult> items;

    /**
     * items must not be null, since onCreate calls items.size() and hands the list to the adapter.
     */
    public QuickLoginDialog(@NonNull Context context, String title, List<OneKeyResult> items) {
        super(context, ResUtils.getStyleId("m4399.Theme.Dialog.Base"));

        this.title = title;
        this.items = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId("m4399_ope_quick_auth"));

        TextView titleView = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_title"));
        titleView.setText(title);
        TextView txInfo = (TextView) findViewById(ResUtils.getIdId("m4399_ope_id_tv_content"));
        // The tip string is formatted with the account count; for three accounts, 3 is filled into
        // its placeholder.
        txInfo.setText(ResUtils.getStringFormat(
                ResUtils.getStringId("m4399_ope_account_quick_auth_choice_tip"), items.size()));

        ListView list = (ListView) findViewById(ResUtils.getIdId("m4399_ope_id_lv"));
        // An empty footer whose only content is 20dp of bottom padding leaves space under the last
        // row; at a display density of 2.0 this is 40 pixels.
        LinearLayout footer = new LinearLayout(getContext());
        footer.setPadding(0, 0, 0, (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics()));
        list.addFooterView(footer);
        list.setAdapter(new ListItemAdapter<OneKeyResult>(list, items,
                AccountItemView.class, ResUtils.getLayoutId("m4399_ope_quick_auth_item")) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // The base adapter creates or reuses the row and binds it through AccountItemView.
                // A new listener is set on each call, so a reused row submits the account at its
                // current position, not the one it first showed.
                View v = super.getView(position, convertView, parent);
                v.findViewById(ResUtils.getIdId("m4399_ope_id_tv_login"))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                items.get(position).submit();
                                // dismiss rather than cancel, so the cancel listener is not run
                                // after an account has been submitted.
                                dismiss();
                            }
                        });
                return v;
            }
        });

        findViewById(ResUtils.getIdId("m4399_ope_id_iv_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel runs any OnCancelListener set on the dialog and then dismisses it.
                cancel();
            }
        });
    }

    /**
     * initViews caches the three views once per row; bindItem refills them each time the row is
     * shown for an item.
     */
    private static class AccountItemView extends ItemHolder<OneKeyResult> {
        private NetworkImageView avatar;
        private TextView titleView;
        private TextView latestLabel;

        @Override
        protected void initViews(View view) {
            avatar = (NetworkImageView) view.findViewById(ResUtils.getIdId("m4399_ope_id_img_avatar"));
            titleView = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_id_tv_title"));
            latestLabel = (TextView) view.findViewById(ResUtils.getIdId("m4399_ope_id_tv_latest_label"));
        }

        @Override
        protected void bindItem(int position, OneKeyResult item) {
            // The avatar URL is taken from getSessionId() with a fixed referer header, and the
            // default avatar is shown both while loading and on error.
            NetworkImageLoader.create(3)
                    .setUrl(item.getSessionId())
                    .addHeader("referer", "vendor")
                    .setDefaultImage(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .setErrorImage(ResUtils.getDrawableId("m4399_ope_avatar_default"))
                    .setTransformers(new NetworkImageLoader.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable wrap) {
                            Bitmap bitmap = wrap.getBitmap();
                            // 裁剪为圆形头像
                            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(
                                    ResUtils.getResources2(), bitmap);
                            // A radius equal to the whole width is more than half of each side, so
                            // a square bitmap is drawn as a full circle.
                            rounded.setCornerRadius(bitmap.getWidth());
                            rounded.setAntiAlias(true);
                            rounded.setDither(true);
                            return rounded;
                        }
                    })
                    .into(avatar);
            titleView.setText(item.getNickname());
            // Only the first row shows the latest label. INVISIBLE rather than GONE keeps the
            // other rows laid out the same way.
            latestLabel.setVisibility(position == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
