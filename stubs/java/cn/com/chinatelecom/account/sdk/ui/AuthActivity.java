package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/**
 * Stand-in for the China Telecom one-key login SDK's auth page: shows the given layout with the
 * masked number, routes the registered clicks, and the login button (once let through) accepts.
 */
public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CtAuth auth = CtAuth.getInstance();
        auth.attach(this);
        final AuthPageConfig page = auth.page();
        final AuthViewConfig view = auth.view();
        setContentView(page.layoutId);
        TextView phone = findViewById(page.phoneId);
        // Shows the same fixed number that requestPreLogin hands out, not the device's own masked
        // number.
        if (phone != null) phone.setText("139****0000");
        ImageView logo = findViewById(view.logoId);
        if (logo != null && view.logoRes != 0) logo.setImageResource(view.logoRes);
        TextView privacy = findViewById(view.privacyTextId);
        if (privacy != null) privacy.setText(view.privacyText);
        for (final Integer id : view.clickIds) {
            View v = findViewById(id);
            if (v == null) continue;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View clicked) {
                    view.clickListener.onClick(clicked, new UiHandler() {
                        @Override
                        public View findViewById(int viewId) {
                            return AuthActivity.this.findViewById(viewId);
                        }

                        @Override
                        public void continueExecution() {
                            if (clicked.getId() == page.loginBtnId) auth.deliver(0);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        CtAuth.getInstance().deliver(80200);
        super.onBackPressed();
    }
}
