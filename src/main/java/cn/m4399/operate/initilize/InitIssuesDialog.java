/*
 * Shows a dialog that lists the lint issues found during initialization. It has a message at the
 * top and one underlined, clickable line per issue, and each line opens that issue's anchor in the
 * help page through a view intent. The title, message and help link come from the issue info. The
 * confirm button only dismisses the dialog. The constructor stores its inputs, and initBody reads
 * them to fill the layout.
 */
package cn.m4399.operate.initilize;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.m4399.operate.provider.AppConfig;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.SdkCore;
import cn.m4399.operate.support.UiHelper;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.BaseDialog;

import java.util.List;

class InitIssuesDialog extends ActionDialog {
    private final String helpUrl;
    private final String message;
    private final List<SdkLint.LintIssue> issues;

    /**
     * The parent receives fixed params: the title from issueInfo, a medium width, the issues
     * layout and a confirm button. issueInfo must be non-null, because its title is read before
     * any field is assigned.
     */
    public InitIssuesDialog(@NonNull Activity ctx, List<SdkLint.LintIssue> issues, AppConfig.InitIssueInfo issueInfo) {
        super(ctx, new BaseDialog.Params().setTitle2(issueInfo.title)
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_medium"))
                .setLayout(ResUtils.getLayoutId("m4399_ope_init_issues_dialog"))
                .setPositiveButton(ResUtils.getStringId("m4399_action_confirm"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
        );
        this.issues = issues;
        message = issueInfo.message;
        helpUrl = issueInfo.helpUrl;
    }

    @Override
    protected void initBody() {
        ((TextView) findViewById(ResUtils.getIdId("m4399_ope_lint_issues_message"))).setText(message);

        LinearLayout container =
                findViewById(ResUtils.getIdId("m4399_ope_init_issues_container"));
        // Items are added in list order. An empty list leaves the container empty, so only the
        // message shows.
        for (final SdkLint.LintIssue issue : issues) {
            TextView item =
                    (TextView) SdkCore.inflateView(ResUtils.getLayoutId("m4399_ope_init_issue_item"));
            item.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            item.setText(issue.subject);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Each listener captures its own issue. toAnchor builds the link from the
                    // shared help URL and that issue. The activity is started from the app
                    // context, not from this dialog's activity.
                    intent.setData(Uri.parse(issue.toAnchor(helpUrl)));
                    UiHelper.startActivityFromAppContext(intent);
                }
            });
            container.addView(item);
        }
    }
}
