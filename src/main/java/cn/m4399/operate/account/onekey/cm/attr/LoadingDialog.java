/*
 * Shows a non-cancelable spinner dialog. Its image comes from the constructor; its layout and
 * rotation animation come from resources. The back key is always consumed and closes the dialog
 * only on release, so back closes it and touches outside do not.
 */
package cn.m4399.operate.account.onekey.cm.attr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtils;

public class LoadingDialog extends AlertDialog {
    private final int imageRes;

    public LoadingDialog(Context context, int resId) {
        super(context);
        this.imageRes = resId;

        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    v.dismiss();
                }

                // True for both down and up of back, so the default handling never sees that key;
                // other keys pass through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResUtils.getLayoutId("umcsdk_loading_alert"));
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus change, gained or lost, so the image is reset and the rotation
        // restarted each time; the view must exist in the layout.
        ImageView loadingView = findViewById(ResUtils.getIdId("ct_account_login_loading"));
        loadingView.setImageResource(imageRes);
        loadingView.startAnimation(
                AnimationUtils.loadAnimation(getContext(), ResUtils.getAnimId("ct_account_rotate_anim_iv")));
    }
}
