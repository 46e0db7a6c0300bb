/*
 * Shows a dialog of notices in which each notice has a title, an HTML body drawn in an embedded
 * web view and an optional banner image, with tabs that switch between notices. Tab taps from the
 * vertical ListView, from the horizontal row of inflated tab views or from the grid all go through
 * selectItem. selectItem updates selectedIndex, records a first-view report, sets the title, loads
 * the wrapped HTML and loads or hides the banner. The adapters, click handlers and report payloads
 * all read selectedIndex. initBody must assign titleView, webView and bannerView before selectItem
 * runs, which is why it calls selectItem(0) only at its end.
 */
package cn.m4399.operate.account.notice;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.component.LinkRouter;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkLog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.component.webview.AlWebView;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.persist.EncryptedPrefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NoticeDialog extends BaseDialog implements ResultCallback<String> {

    /**
     * Source data: the items list drives every tab and report, and config carries the dark-mode
     * flag and the reminder settings.
     */
    NoticeApi.NoticeData notice;
    TextView titleView;
    ScrollView scrollView;
    ListTabAdapter listAdapter;
    /**
     * Index into notice.items of the notice being shown. It is shared by selectItem, both adapters
     * and every report payload, and it starts at 0 by default.
     */
    int selectedIndex;
    /**
     * Set once in initBody from the notice config. It chooses every light or dark drawable and
     * color in the dialog and its adapters.
     */
    boolean isDark;
    WebView webView;
    AlWebView messageView;
    /**
     * Positions already reported as viewed in this dialog instance, so event 252 fires at most
     * once per position per dialog.
     */
    List<Integer> visitedPositions = new ArrayList<>();

    NetworkImageView bannerView;

    public NoticeDialog(NoticeApi.NoticeData notice) {
        // The dialog is bound to the activity SdkProvider currently holds, and its width, layout
        // and theme are resolved from resource names.
        super(SdkProvider.getInstance().getActivity(), new Params()
                .setWidth(ResUtils.getDimenId("m4399_notice_dialog_width"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_notice_main_dialog"))
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent")));
        this.notice = notice;
    }

    // 设置Grid
    private void setupGrid(GridView gridView) {
        // Sizes are in dp and converted to pixels. With 3 items the grid is (71 + 8) * 3 = 237 dp
        // wide, which includes spacing after the last column too.
        int itemWidth = 71;
        int horizontalSpace = 8;
        int noticeListSize = notice.items.size();
        int itemsTotalWidth = ResUtils.dpToPx((itemWidth + horizontalSpace) * noticeListSize);
        gridView.setLayoutParams(new LinearLayout.LayoutParams(itemsTotalWidth,
                ResUtils.dpToPx(23.0F)));
        gridView.setColumnWidth(ResUtils.dpToPx(itemWidth));
        gridView.setHorizontalSpacing(ResUtils.dpToPx((float) horizontalSpace));
        gridView.setStretchMode(GridView.NO_STRETCH);
        // One column per item, so every tab sits on a single row and the grid grows sideways
        // instead of wrapping.
        gridView.setNumColumns(noticeListSize);
        final GridTabAdapter adapter = new GridTabAdapter(notice.items);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Asks the grid to redraw its tabs; GridTabAdapter.getView reads selectedIndex to
                // mark the current one.
                adapter.notifyDataSetChanged();
                selectItem(position);
                try {
                    // The report is built after selectItem, so id and title come from the newly
                    // chosen item. A failure in building or sending it is only logged.
                    EventReporter.reportWithExtend(251, new JSONObject()
                            .put("activity_id", notice.items.get(selectedIndex).id)
                            .put("activity_name", notice.items.get(selectedIndex).title)
                            .put("btn_type", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_btn_switch_tab")))
                            .toString());
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }
            }
        });
        gridView.setAdapter(adapter);
    }

    private void selectItem(int position) {
        selectedIndex = position;
        // The first-view report is sent only the first time a position is chosen in this dialog.
        // The position is added even when reading prefs or reporting throws, so a failed attempt
        // is not retried.
        if (!visitedPositions.contains(position)) {
            try {
                // A preference keyed by the item id, defaulting to true, tracks whether this
                // notice was ever shown before across dialog instances. It is cleared after the
                // report, so later dialogs send first=false.
                boolean first = EncryptedPrefs.readBoolean(notice.items.get(selectedIndex).id, true);
                EventReporter.reportWithExtend(252, (new JSONObject())
                        .put("activity_id", notice.items.get(selectedIndex).id)
                        .put("activity_name", notice.items.get(selectedIndex).title)
                        .put("first", first)
                        .toString());
                if (first) {
                    EncryptedPrefs.writeBoolean(notice.items.get(selectedIndex).id, false);
                }
            } catch (Throwable e) {
                SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
            }
            visitedPositions.add(position);
        }

        titleView.setText(notice.items.get(position).title);

        // Keeps the web view from taking focus when new content loads. A focused child inside a
        // ScrollView can drag the scroll position toward itself.
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        // A null base URL loads the wrapped HTML as inline data. Relative links in the content
        // therefore have no base to resolve against.
        webView.loadDataWithBaseURL(null, wrapHtml(notice.items.get(position).content),
                "text/html", "utf-8", null);
        // Posted so the height reset runs after the current handler returns, once the load call
        // has been queued.
        webView.post(new Runnable() {
            @Override
            public void run() {
                adjustWebHeight();
            }
        });

        // TextUtils.isEmpty treats both null and "" as no banner, which collapses the banner view
        // with GONE.
        if (!TextUtils.isEmpty(notice.items.get(position).banner.url)) {
            bannerView.setVisibility(View.VISIBLE);
            NetworkImageLoader.create(3)
                    .setUrl(notice.items.get(position).banner.url)
                    .addHeader("referer", "4399")
                    .setDefaultImage((isDark) ? ResUtils.getDrawableId("m4399_ope_coupon_dialog_banner_default_dark") : ResUtils.getDrawableId("m4399_ope_coupon_dialog_banner_default_light"))
                    .setErrorImage((isDark) ? ResUtils.getDrawableId("m4399_ope_coupon_dialog_banner_error_dark") : ResUtils.getDrawableId("m4399_ope_coupon_dialog_banner_error_light"))
                    .setTransformers(new NetworkImageLoader.DrawableTransformer() {
                        @Override
                        public Drawable transform(BitmapDrawable drawable) {
                            Bitmap bitmap = drawable.getBitmap();
                            RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(ResUtils.getResources2(), bitmap);
                            dr.setCornerRadius(ResUtils.dpToPx(4.0F));
                            dr.setAntiAlias(true);
                            dr.setDither(true);
                            return dr;
                        }
                    })
                    .into(bannerView);
        } else {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * Wraps a notice body in a full HTML page. The viewport tag fixes scale at 1.0 with zoom
     * disabled. The universal CSS rule clears margins and padding, left-aligns text and lets words
     * break anywhere, so long strings wrap inside the dialog width. The body is inserted as-is
     * with no escaping.
     */
    private String wrapHtml(String paramsString) {
        StringBuilder contentString = new StringBuilder();
        contentString.append("<!DOCTYPE html>\n");
        contentString.append("<html>\n");
        contentString.append("<head>\n");
        contentString.append("    <meta charset=\"UTF-8\">\n");
        contentString.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">\n");
        contentString.append("    <title>img</title>\n");
        contentString.append("    <style>\n");
        contentString.append("        * {\n");
        contentString.append("            margin: 0;\n");
        contentString.append("            padding: 0;\n");
        contentString.append("            box-sizing: border-box;\n");
        contentString.append("            text-align: left;\n");
        contentString.append("            white-space: normal;\n");
        contentString.append("            word-break: break-all;\n");
        contentString.append("        }\n");
        contentString.append("    </style>\n");
        contentString.append("</head>\n");
        contentString.append("<body>\n");
        contentString.append(paramsString);
        contentString.append("</body>\n");
        contentString.append("</html>");
        return contentString.toString();
    }

    private void adjustWebHeight() {
        // The height goes back to WRAP_CONTENT so the web view measures to the new notice rather
        // than keeping a height left from the previous one.
        final ViewGroup.LayoutParams params = webView.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        webView.setLayoutParams(params);
        // After a 50 ms delay the outer ScrollView returns to the top, so each newly selected
        // notice starts at its beginning.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 50);
    }

    @Override
    public void onResult(Result<String> data) {
        // Passes the result's data string to LinkRouter together with the current activity and
        // this dialog.
        LinkRouter.jumpTo(SdkProvider.getInstance().getActivity(), this, data.getData());
    }

    @Override
    protected void initViews() {
        bindClick(ResUtils.getIdId("m4399_ope_id_base_dialog_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first. The close report that follows still reads the
                // last selectedIndex, because dismissing does not change it.
                dismiss();
                try {
                    EventReporter.reportWithExtend(251, new JSONObject()
                            .put("activity_id", notice.items.get(selectedIndex).id)
                            .put("activity_name", notice.items.get(selectedIndex).title)
                            .put("btn_type", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_btn_close")))
                            .toString());
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }
            }
        });
        applyWidth();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back dismisses the dialog directly and consumes the key. Unlike the close button, it
        // sends no event 251 report.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void initBody() {
        // isDark keeps its default false when notice is null, so the light theme is used.
        if (notice != null) {
            isDark = notice.config.darkMode;
        }
        LinearLayout container = findViewById(ResUtils.getIdId("m4399_ope_id_fll_notice"));
        ImageView closeImageView = findViewById(ResUtils.getIdId("m4399_ope_id_base_dialog_iv_close"));
        scrollView = findViewById(ResUtils.getIdId("m4399_ope_id_sc_notice"));
        if (isDark) {
            container.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_bg_dark")));
            closeImageView.setImageDrawable(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_dialog_close_bg_dark")));
            scrollView.setEnabled(false);
        } else {
            container.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_bg_light")));
            closeImageView.setImageDrawable(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_dialog_close_bg_light")));
            scrollView.setEnabled(true);
        }
        final ImageView checkBox = findViewById(ResUtils.getIdId("m4399_ope_id_cb_select_not_tip"));
        // A switchState of 0 hides the "no reminder" container. Any other value shows it with the
        // label text from the frequency config.
        boolean isNoNoTips = notice.config.frequency.switchState == 0;
        setVisibleOrInvisible(ResUtils.getIdId("m4399_ope_id_cb_select_container"), !isNoNoTips);
        if (!isNoNoTips) {
            setText2(ResUtils.getIdId("m4399_ope_id_tv_select_not_tip"), notice.config.frequency.text);
        }
        bindClick(ResUtils.getIdId("m4399_ope_id_cb_select_container"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the check image's selected state and reports the tap against the
                // notice currently shown.
                checkBox.setSelected(!checkBox.isSelected());
                try {
                    EventReporter.reportWithExtend(251, (new JSONObject())
                            .put("activity_id", notice.items.get(selectedIndex).id)
                            .put("activity_name", notice.items.get(selectedIndex).title)
                            .put("btn_type", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_btn_no_reminder")))
                            .toString());
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }
            }
        });
        // Reports event 165 once each time the body is built.
        EventReporter.report(165);
        titleView = findViewById(ResUtils.getIdId("m4399_ope_id_atv_notice_title"));
        if (isDark) {
            titleView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_F8E5C5")));
        } else {
            titleView.setTextColor(ResUtils.getColor(ResUtils.getColorId("m4399_ope_color_FF8266")));
        }
        messageView = findViewById(ResUtils.getIdId("m4399_ope_id_atv_notice_message"));
        // The wrapper view is made transparent and its progress bar hidden. Its inner native
        // WebView is then used directly for loads and link handling.
        messageView.makeTransparent();
        messageView.findViewById(ResUtils.getIdId("m4399_smooth_progress_bar")).setVisibility(View.GONE);
        webView = messageView.findViewById(ResUtils.getIdId("m4399_native_webview"));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation attempt from the content ignores the requested url and launches
                // the selected item's enter action, if it has one. Returning true keeps the web
                // view from leaving the notice page.
                JSONObject jump = notice.items.get(selectedIndex).enter;
                if (jump != null) {
                    ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
                    config.parse(jump);
                    ActionLauncher.execute(SdkProvider.getInstance().getActivity(), config);
                }
                try {
                    EventReporter.reportWithExtend(251, (new JSONObject())
                            .put("activity_id", notice.items.get(selectedIndex).id)
                            .put("activity_name", notice.items.get(selectedIndex).title)
                            .put("operate", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_operate_jump2box")))
                            .toString());
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }
                return true;
            }
        });
        bannerView = findViewById(ResUtils.getIdId("m4399_ope_id_niv_notice"));
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner tap runs the same enter action and sends the same report as a link tap
                // in the body.
                JSONObject jump = notice.items.get(selectedIndex).enter;
                if (jump != null) {
                    ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
                    config.parse(jump);
                    ActionLauncher.execute(SdkProvider.getInstance().getActivity(), config);
                }
                try {
                    EventReporter.reportWithExtend(251, (new JSONObject())
                            .put("activity_id", notice.items.get(selectedIndex).id)
                            .put("activity_name", notice.items.get(selectedIndex).title)
                            .put("operate", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_operate_jump2box")))
                            .toString());
                } catch (Throwable e) {
                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                }
            }
        });

        if (notice != null) {
            ListView listView = findViewById(ResUtils.getIdId("m4399_ope_id_list_notice"));
            if (listView != null) {
                if (isDark) {
                    listView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_list_bg_dark")));
                } else {
                    listView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_notice_list_bg_light")));
                }
                // The adapter gets its own copy of the items, so anything the ArrayAdapter does to
                // its list leaves notice.items untouched.
                final List<NoticeApi.NoticeData.NoticeItem> items = new ArrayList<>(notice.items);
                // With zero or one notice the side tab list is hidden. With more, the banner is
                // fixed at 60 dp tall to fit beside the list.
                if (items.size() <= 1) {
                    listView.setVisibility(View.GONE);
                } else {
                    bannerView.getLayoutParams().height = ResUtils.dpToPx(60.0F);
                    listAdapter = new ListTabAdapter(getContext(), items);
                    listView.setAdapter(listAdapter);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Both hit rects are in parent coordinates, so itemRect is relative to
                            // the list. If the list is 300 px tall and the tapped row spans
                            // -20..40, its top is cut off and the list scrolls to that row. It
                            // also scrolls when the row has no visible area at all.
                            Rect windowRect = new Rect();
                            listView.getHitRect(windowRect);
                            Rect itemRect = new Rect();
                            view.getHitRect(itemRect);
                            Rect leftVisibleRect = new Rect();
                            if (!view.getGlobalVisibleRect(leftVisibleRect)
                                    || itemRect.top < 0 || itemRect.bottom > windowRect.height()) {
                                listView.smoothScrollToPosition(listView.getPositionForView(view));
                            }
                            // Requests a redraw; ListTabAdapter.getView reads selectedIndex to
                            // bold the row and to place the dividers.
                            listAdapter.notifyDataSetChanged();
                            selectItem(position);
                            try {
                                EventReporter.reportWithExtend(251, new JSONObject()
                                        .put("activity_id", notice.items.get(selectedIndex).id)
                                        .put("activity_name", notice.items.get(selectedIndex).title)
                                        .put("btn_type", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                        .toString());
                            } catch (Throwable e) {
                                SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                            }
                        }
                    });
                }
            }
            GridView gridView = findViewById(ResUtils.getIdId("m4399_ope_id_gridview_notice"));
            final HorizontalScrollView horizontalScroll = findViewById(ResUtils.getIdId("m4399_ope_id_hs_notice"));
            if (gridView != null) {
                final LinearLayout layout = findViewById(ResUtils.getIdId("m4399_ope_id_ll_notice"));
                final Rect bounds = new Rect();
                // Before every draw, bounds is refreshed with the on-screen visible rect of the
                // tab row. This is the viewport of the horizontal scroller, which tab clicks
                // compare against to spot tabs clipped at an edge.
                layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        layout.getGlobalVisibleRect(bounds);
                        return true;
                    }
                });
                // As with the list, a single notice hides the tab row entirely.
                if (notice.items.size() <= 1) {
                    layout.setVisibility(View.GONE);
                } else {
                    final List<View> gridViews = new ArrayList<>();
                    // Tabs are inflated by hand, one per item, and none of them is recycled. Each
                    // carries its index as its tag, sits 8 dp after its neighbor, and the last
                    // gets 16 dp of right margin.
                    for (int i = 0; i < notice.items.size(); i++) {
                        View inflate = LayoutInflater.from(getContext()).inflate(ResUtils.getLayoutId("m4399_ope_notice_grid_item"), null);
                        TextView textView = inflate.findViewById(ResUtils.getIdId("m4399_ope_id_tv_content"));
                        if (isDark) {
                            inflate.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_dark")));
                            textView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_dark_text_selector")));
                        } else {
                            inflate.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_light")));
                            textView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_light_text_selector")));
                        }
                        // At this point selectedIndex is still its starting value 0, so the first
                        // tab is built selected and bold.
                        inflate.setSelected(selectedIndex == i);
                        textView.setTypeface(null, selectedIndex == i ? Typeface.BOLD : Typeface.NORMAL);
                        textView.setText(notice.items.get(i).subTitle);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ResUtils.dpToPx(23.0F));
                        if (i != 0) {
                            layoutParams.leftMargin = ResUtils.dpToPx(8.0F);
                        }
                        if (i == notice.items.size() - 1) {
                            layoutParams.rightMargin = ResUtils.dpToPx(16.0F);
                        }
                        inflate.setTag(i);
                        inflate.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A tab clipped at an edge is scrolled just enough to show it
                                // fully. For an 80 px tab with 30 px visible, whose visible right
                                // edge equals bounds.right, the scroll moves right by 50. A tab
                                // clipped on the left moves by -50 instead.
                                int index = (int) v.getTag();
                                Rect rect = new Rect();
                                v.getGlobalVisibleRect(rect);
                                int visibleWidth = rect.right - rect.left;
                                // scroll a partly hidden tab at either edge fully into view
                                if (visibleWidth < v.getWidth()) {
                                    if (rect.left == bounds.left) {
                                        horizontalScroll.smoothScrollBy(-(v.getWidth() - visibleWidth), 0);
                                    } else if (rect.right == bounds.right) {
                                        horizontalScroll.smoothScrollBy(v.getWidth() - visibleWidth, 0);
                                    }
                                }
                                selectItem(index);
                                try {
                                    EventReporter.reportWithExtend(251, new JSONObject()
                                            .put("activity_id", notice.items.get(selectedIndex).id)
                                            .put("activity_name", notice.items.get(selectedIndex).title)
                                            .put("btn_type", ResUtils.getString(ResUtils.getStringId("m4399_ope_report_notice_dialog_btn_switch_tab")))
                                            .toString());
                                } catch (Throwable e) {
                                    SdkLog.logErrorWithThrowable(e, " exception: %s", e.getMessage());
                                }
                                // These tabs are not adapter-backed, so after each tap every one
                                // of them is restyled: only the tab whose tag equals selectedIndex
                                // is selected and bold.
                                for (int i = 0; i < gridViews.size(); i++) {
                                    View view = gridViews.get(i);
                                    TextView textView = view.findViewById(ResUtils.getIdId("m4399_ope_id_tv_content"));
                                    if ((int) view.getTag() == selectedIndex) {
                                        view.setSelected(true);
                                        textView.setTypeface(null, Typeface.BOLD);
                                    } else {
                                        view.setSelected(false);
                                        textView.setTypeface(null, Typeface.NORMAL);
                                    }
                                }
                            }
                        });
                        layout.addView(inflate, layoutParams);
                        gridViews.add(inflate);
                    }
                }
            }
            // Shows the first notice once all views exist. This requires notice.items to hold at
            // least one item.
            selectItem(0);
        }
        Window window = getWindow();
        if (window != null) {
            // Widens the window to fill the screen in both directions after the body is built,
            // replacing the size applied earlier.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Adapter for the grid tabs. It shares the dialog's items list and marks the current tab
     * through the enabled state of its text view.
     */
    public class GridTabAdapter extends BaseAdapter {
        final List<NoticeApi.NoticeData.NoticeItem> items;

        public GridTabAdapter(List<NoticeApi.NoticeData.NoticeItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public NoticeApi.NoticeData.NoticeItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemHolder holder;
            // A new tab view is inflated only when no recycled view is offered. Its ItemHolder is
            // stored in the tag so recycled views skip the lookup and the theme setup.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(ResUtils.getLayoutId("m4399_ope_notice_grid_item"), null);
                holder = new ItemHolder();
                holder.titleView = convertView.findViewById(ResUtils.getIdId("m4399_ope_id_tv_content"));
                // The text view is always in the selected state. Whether a tab is current is
                // expressed only through setEnabled below.
                holder.titleView.setSelected(true);
                if (isDark) {
                    holder.titleView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.titleView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_dark_text_selector")));
                } else {
                    holder.titleView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_light")));
                    holder.titleView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_light_text_selector")));
                }
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Runs for new and recycled views alike, so a reused view never keeps the state from a
            // previous position.
            if (selectedIndex == position) {
                holder.titleView.setEnabled(true);
            } else {
                holder.titleView.setEnabled(false);
            }
            holder.titleView.setText(getItem(position).subTitle);
            return convertView;
        }
    }

    /**
     * Adapter for the vertical tab list. The current row is pressed, enabled and bold, and all
     * other rows are disabled and plain.
     */
    public class ListTabAdapter extends ArrayAdapter<NoticeApi.NoticeData.NoticeItem> {
        public ListTabAdapter(Context context, List<NoticeApi.NoticeData.NoticeItem> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;
            if (convertView == null) {
                // A new row is inflated only when no recycled view is offered. Its theme
                // background, text colors and divider color are set once, and the holder is kept
                // in the tag.
                convertView = LayoutInflater.from(getContext()).inflate(ResUtils.getLayoutId("m4399_ope_notice_list_item"), null);
                holder = new ItemHolder();
                holder.titleView = convertView.findViewById(ResUtils.getIdId("m4399_ope_id_tv_content"));
                holder.dividerView = convertView.findViewById(ResUtils.getIdId("m4399_ope_id_divider"));
                if (isDark) {
                    convertView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_dark")));
                    holder.titleView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_dark_text_selector")));
                    holder.dividerView.setBackground(ResUtils.getDrawable(ResUtils.getColorId("m4399_ope_color_575a7e")));
                } else {
                    convertView.setBackground(ResUtils.getDrawable(ResUtils.getDrawableId("m4399_ope_ripple_border_radius_notice_light")));
                    holder.titleView.setTextColor(ResUtils.getColorStateList(ResUtils.getColorId("ct_notic_light_text_selector")));
                    holder.dividerView.setBackground(ResUtils.getDrawable(ResUtils.getColorId("m4399_ope_color_ffbdae")));
                }
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }
            // Runs for every row, recycled or new, so the selection styling always matches the
            // current selectedIndex.
            convertView.setPressed(selectedIndex == position);
            convertView.setEnabled(selectedIndex == position);
            holder.titleView.setEnabled(selectedIndex == position);
            holder.titleView.setTypeface(null, selectedIndex == position ? Typeface.BOLD : Typeface.NORMAL);
            holder.titleView.setText(getItem(position).subTitle);
            // Dividers are hidden on the first row, on the selected row and on the row right after
            // it. With selectedIndex 2, rows 0, 2 and 3 hide theirs while rows 1 and 4 show them.
            if (position == 0 || selectedIndex == position || selectedIndex == position - 1) {
                holder.dividerView.setVisibility(View.GONE);
            } else {
                holder.dividerView.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    /**
     * Caches a tab's text view, plus the divider for list rows, in the view's tag. It is shared by
     * both adapters, and dividerView stays null for grid tabs.
     */
    public static final class ItemHolder {
        TextView titleView;
        View dividerView;
    }
}
