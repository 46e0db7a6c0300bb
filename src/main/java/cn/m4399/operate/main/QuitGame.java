/*
 * Shows the exit confirmation dialog and reports the player's choice to a QuitGameCallback. exit
 * blocks a second dialog with the static show flag and fetches the exit configuration over HTTP
 * into the static model cache the first time. show then builds the dialog from that model, using
 * local strings and the empty layout when it is null. The leave button ends anti-addiction
 * tracking and reports true after a delay. The stay button and the close icon report false, and
 * entry rows launch actions through ActionLauncher without closing the dialog. Any dismissal
 * clears show.
 */
package cn.m4399.operate.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Outline;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.api.QuitGameHandler;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AppUtils;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseParser;
import cn.m4399.operate.support.network.toolbox.JsonChecker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class QuitGame implements QuitGameHandler {
    /**
     * Endpoint that receives the device parameters plus the user's state; its body is parsed into
     * QuitModel.
     */
    private final static String API_EXITS_INDEX =
            "https://sdk-api.example/openapiv2/exit-index.html";

    /**
     * A trick to avoid being click twice.
     */
    private static boolean show;
    /**
     * Shared by all instances and filled from the first response with data; while it is non-null,
     * exit shows the dialog without a request.
     */
    private static QuitModel model;

    public static void exit(final Activity activity, final QuitGameCallback callback) {
        // Double check.
        if (show) {
            return;
        }
        // Set before the request starts, so a second tap while the request is in flight returns
        // early; only the dialog's dismiss override resets it.
        show = true;

        // Load quit.
        if (model == null) {
            HashMap<String, String> deviceParams =
                    SdkProvider.getInstance().getDeviceParams();
            // Adds the current user's state under the key state to the body sent with the device
            // parameters.
            deviceParams.put("state", SdkProvider.getInstance().getUser().state);
            Request.post()
                    .setUrl(API_EXITS_INDEX)
                    .addBodyParams(deviceParams)
                    .executeTyped(QuitModel.class, new ResultCallback<QuitModel>() {
                        @Override
                        public void onResult(Result<QuitModel> model) {
                            // When the data is null the cache stays null, so the next exit
                            // requests again; show still opens, falling back to local texts and
                            // the empty layout.
                            QuitGame.model = model.getData();
                            new QuitGame().show(activity, callback, model.getData());
                        }
                    });
        } else {
            new QuitGame().show(activity, callback, model);
        }
    }

    /**
     * Builds the dialog parameters and then the dialog; quitModel may be null, and each branch
     * below checks that before reading server fields.
     */
    private void show(
            final Activity activity,
            final QuitGameCallback callback,
            final QuitModel quitModel
    ) {
        // Computed once so the layout choice and the title chosen in initBody agree.
        final boolean showEmpty = showEmpty(quitModel);
        // The negative button is the leave action, labeled from the left button's name or a local
        // string when there is no model.
        BaseDialog.Params p = new BaseDialog.Params()
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setNegativeButtonText(
                        quitModel == null
                                ? ResUtils.getString2(ResUtils.getStringId("m4399_ope_quit_game"))
                                : quitModel.leftButton.optString("name"),
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // dot
                                EventReporter.report(118);

                                // Mark the process is continue to execute anti.
                                SdkProvider.getInstance()
                                        .getAntiAddictionManager()
                                        .destroy();

                                // Dismissing runs the override below, which clears show; the quit
                                // callback follows on the main looper 600 ms later.
                                dialog.dismiss();

                                // end dialog animation and then stop game
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The game gets true before any process kill; the
                                                // kill happens only when a model exists and its left
                                                // button func is exactly "kill_process".
                                                callback.onQuitGame(true);
                                                if (quitModel != null
                                                        && "kill_process".equals(
                                                                quitModel.leftButton.optString("func")
                                                        )) {
                                                    AppUtils.killApp(activity);
                                                }
                                            }
                                        }, 600);
                            }
                        }
                )
                .setPositiveButtonText(
                        quitModel == null
                                ? ResUtils.getString2(ResUtils.getStringId("m4399_ope_quit_stay_at_game"))
                                : quitModel.rightButton.optString("name"),
                        new android.content.DialogInterface.OnClickListener() {
                            // The positive button keeps the game running and is labeled from the
                            // right button's name or a local string.
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                // dot
                                EventReporter.report(119);

                                dialog.dismiss();
                                callback.onQuitGame(false);
                                // Only a right button whose func equals this literal launches an
                                // action, and the whole right_button object is parsed as the
                                // action config.
                                if (quitModel != null
                                        && "4399game".equals(quitModel.rightButton.optString("func"))) {
                                    ActionLauncher.ActionConfig config =
                                            new ActionLauncher.ActionConfig();
                                    config.parse(quitModel.rightButton);
                                    ActionLauncher.execute(activity, config);
                                }
                            }
                        })
                .setTheme(ResUtils.getStyleId("m4399.Operate.Theme.Dialog.Content.Translucent"))
                .setCancelable2(true)
                .setLayout(
                        ResUtils.getLayoutId(
                                showEmpty
                                        ? "m4399_ope_quit_dialog_empty"
                                        : "m4399_ope_quit_dialog"
                        )
                );

        // The anonymous ActionDialog overrides dismiss so that every closing path resets the
        // static flag.
        new ActionDialog(activity, p) {
            @Override
            public void dismiss() {
                super.dismiss();
                // Cleared after super.dismiss. The buttons, the close icon and a back-cancel all
                // pass through here, since Dialog.cancel calls dismiss, so a later exit can open a
                // new dialog.
                show = false;
            }

            @Override
            protected void initBody() {
                // Without a model the title keeps whatever the layout defines; with one,
                // Html.fromHtml renders markup in the server text, using emptyTitle for the empty
                // layout.
                if (quitModel != null) {
                    setText2(
                            ResUtils.getIdId("m4399_ope_quit_dialog_title"),
                            Html.fromHtml(showEmpty ? quitModel.emptyTitle : quitModel.title)
                    );
                }

                // The empty layout offers a close icon; the full layout has the rounded title
                // background and the entry list instead.
                if (showEmpty) {
                    bindClick(ResUtils.getIdId("m4399_ope_quit_dialog_iv_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // dot
                            EventReporter.report(124);
                            dismiss();
                            callback.onQuitGame(false);
                        }
                    });
                } else {
                    RelativeLayout r = findViewById(
                            ResUtils.getIdId("m4399_ope_quit_dialog_title_bg")
                    );
                    // ViewOutlineProvider and setClipToOutline exist only from API 21, so older
                    // devices keep square corners.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        //设置 圆角
                        r.setOutlineProvider(new ViewOutlineProvider() {
                            @Override
                            public void getOutline(View view, Outline outline) {
                                // The outline is recomputed from the view's current size each time
                                // it is queried; all four corners get a 10 dp radius converted to
                                // pixels.
                                outline.setRoundRect(0, 0, view.getWidth(),
                                        view.getHeight(), ResUtils.dpToPx(10f));
                            }
                        });
                        r.setClipToOutline(true);
                    }

                    LinearLayout ll = findViewById(
                            ResUtils.getIdId("m4399_ope_id_ll_quit")
                    );
                    showEntry(activity, ll, quitModel);
                    // Turn on hardware acceleration for the dialog window
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                }
            }
        }.show();
    }

    /**
     * True for a null model, a set isEmpty flag or a zero-length list. For example, a response
     * without isEmpty parses as empty, so the empty layout is shown even when list has items.
     */
    private boolean showEmpty(QuitModel quitModel) {
        return quitModel == null || quitModel.isEmpty || quitModel.list.length() == 0;
    }

    private void showEntry(final Activity activity, LinearLayout linearLayout,
                           final QuitModel quitModel) {
        // One row is inflated per list entry and appended to linearLayout in order.
        for (int i = 0; i < quitModel.list.length(); i++) {
            View view = SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_quit_item"));
            final JSONObject json = quitModel.list.optJSONObject(i);
            // Stops at the first entry that is not a JSON object, so entries after it are not
            // shown.
            if (json == null) {
                break;
            }
            int type = json.optInt("type");
            // The 1-based type selects a row of ItemSpec. For example, type 3 gives row 2: the
            // coupon icon and shape, and event 120 on click.
            final int size = type - 1;

            // A click reports column 2 of the row and runs the entry's own JSON as an action; the
            // dialog stays open.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // dot
                    EventReporter.report(ItemSpec[size][2]);

                    ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
                    config.parse(json);
                    ActionLauncher.execute(activity, config);
                }
            });

            // Added before the lookups below, so the child count checked later already includes
            // this row.
            linearLayout.addView(view);

            TextView tvTitle = view.findViewById(
                    ResUtils.getIdId("m4399_ope_id_tv_quit_ic")

            );
            tvTitle.setText(json.optString("title"));

            TextView tvContent = view.findViewById(
                    ResUtils.getIdId("m4399_ope_id_tv_quit_content")
            );
            tvContent.setText(json.optString("desc"));

            ImageView imgIc = view.findViewById(
                    ResUtils.getIdId("m4399_ope_quit_item_iv")
            );
            // Column 0 of the row is the icon drawable and column 1 is the background shape.
            imgIc.setImageDrawable(ResUtils.getDrawable2(ItemSpec[size][0]));

            RelativeLayout linearLayout1 = view.findViewById(
                    ResUtils.getIdId("m4399_ope_quit_dialog_rl_bg")
            );
            linearLayout1.setBackgroundResource(ItemSpec[size][1]);

            // Only the first row added to the container, when it is the sole child, loses its top
            // margin; later rows keep the layout's margin.
            if (linearLayout.getChildCount() == 1) {
                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) linearLayout1.getLayoutParams();
                params.topMargin = 0;
                linearLayout1.setLayoutParams(params);
            }
        }
    }

    /**
     * QuitGameHandler entry point; it goes through the same static guard and cache as exit.
     */
    @Override
    @Keep
    public void shouldQuitGame(Activity activity, QuitGameHandler.QuitGameCallback callback) {
        exit(activity, callback);
    }

    /**
     * Response model filled by parse. isSuccess decides from the JSON body alone: code must equal
     * 200 and result must be non-empty.
     */
    private static class QuitModel implements ResponseParser {
        String title;
        String emptyTitle;
        boolean isEmpty;
        JSONArray list;
        JSONObject leftButton;
        JSONObject rightButton;

        @Override
        public boolean isSuccess(int code, JSONObject json) {
            return new JsonChecker()
                    .addEquals(200, "code")
                    .addNonEmpty("result")
                    .check(json);
        }

        @Override
        public void parse(JSONObject json) {
            title = json.optString("title");
            emptyTitle = json.optString("empty_title");
            // A missing isEmpty defaults to 1, so the model counts as empty unless the server
            // sends another value.
            isEmpty = json.optInt("isEmpty", 1) == 1;
            // Null when the key is absent.
            list = json.optJSONArray("list");
            leftButton = json.optJSONObject("left_button");
            rightButton = json.optJSONObject("right_button");
        }
    }

    /**
     * Rows are indexed by an entry's type minus 1. Columns hold the icon drawable id, the
     * background shape id and the event code reported on click; the ids are resolved through
     * ResUtils when the class initializes.
     */
    private final static int[][] ItemSpec = new int[][]{
            {ResUtils.getDrawableId("m4399_ope_quit_dialog_item_forum"), ResUtils.getDrawableId("m4399_ope_shape_quit_dialog_item_forum"), 30},
            {ResUtils.getDrawableId("m4399_ope_quit_dialog_item_gift"), ResUtils.getDrawableId("m4399_ope_shape_quit_dialog_item_gift"), 32},
            {ResUtils.getDrawableId("m4399_ope_quit_dialog_item_coupon"), ResUtils.getDrawableId("m4399_ope_shape_quit_dialog_item_coupon"), 120},
            {ResUtils.getDrawableId("m4399_ope_quit_dialog_item_strategy"), ResUtils.getDrawableId("m4399_ope_shape_quit_dialog_item_strategy"), 31},
            {ResUtils.getDrawableId("m4399_ope_quit_dialog_item_activitys"), ResUtils.getDrawableId("m4399_ope_shape_quit_dialog_item_activitys"), 121}
    };
}
