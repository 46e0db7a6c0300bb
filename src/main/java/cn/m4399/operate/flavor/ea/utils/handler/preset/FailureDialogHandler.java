/*
 * Acts as a result handler that is also a non-cancelable confirm dialog. A failed result shows the
 * dialog and ends the chain there; a successful one closes the dialog if it is open and passes the
 * data to next. The dialog's only button is a retry button that calls the given OnRetryListener.
 */
package cn.m4399.operate.flavor.ea.utils.handler.preset;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;

import cn.m4399.operate.OnRetryListener;
import cn.m4399.operate.ResultCallback3;
import cn.m4399.operate.ResultHandler;
import cn.m4399.operate.support.Result;
import cn.m4399.operate.support.ResUtils;
import cn.m4399.operate.support.app.BaseDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * 结果失败时显示一个可重试的弹窗，成功时交给下一个处理。
 *
 * @param <T> 结果数据类型
 */
public class FailureDialogHandler<T> extends ConfirmDialog implements ResultHandler<T> {

    /**
     * The positive button is wired to retry.onRetry; the title, message and width come from
     * resources.
     */
    public FailureDialogHandler(@NonNull Activity context, @NonNull OnRetryListener retry) {
        super(context, new BaseDialog.Params()
                .setWidth(ResUtils.getDimenId("m4399_dialog_width_304"))
                .setTitleRes(ResUtils.getStringId("m4399_ea_al_result_handler_failure_dialog_title"))
                .setCancelable2(false)
                .setPositiveButton(ResUtils.getStringId("m4399_action_retry"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                retry.onRetry();
                            }
                        }),
                ResUtils.getStringId("m4399_ea_al_result_handler_failure_dialog_message")
        );
    }

    @Override
    public void handle(@NonNull Result<T> data, @NonNull ResultCallback3<T> next) {
        // On failure next is never called, so nothing further in the chain runs for this result.
        if (!data.isSuccess()) {
            show();
            return;
        }
        // This closes a dialog left open by an earlier failure, once a later result succeeds,
        // before passing that result on.
        if (isShowing()) {
            dismiss();
        }
        next.onResult(data);
    }
}
