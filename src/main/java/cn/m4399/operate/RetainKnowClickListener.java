/*
 * Opens the dialog's VIP link page when know-more is tapped, then reports an event; the event is
 * sent even if an empty link opens nothing.
 */
package cn.m4399.operate;

import android.view.View;

class RetainKnowClickListener implements View.OnClickListener {
    final RetainContentDialog dialog;

    RetainKnowClickListener(RetainContentDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.outer.showUrlDialog(dialog.ownerActivity, dialog.vipInfo.linkUrl);
        EventReporter.report(139);
    }
}
