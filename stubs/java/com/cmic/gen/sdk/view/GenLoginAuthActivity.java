package com.cmic.gen.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.cmic.gen.sdk.auth.a_2;

/**
 * Stand-in for the China Mobile one-key login SDK's auth page: shows the theme's content view; its
 * login button accepts, back leaves.
 */
public class GenLoginAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final a_2 auth = a_2.current();
        auth.attach(this);
        c_2 theme = auth.theme();
        if (theme != null && theme.contentView != null) {
            if (theme.contentView.getParent() != null) ((ViewGroup) theme.contentView.getParent()).removeView(theme.contentView);
            setContentView(theme.contentView);
            View login = findViewById(theme.loginButtonId);
            if (login != null) login.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    auth.deliver(true);
                }
            });
        }
        auth.shown();
    }

    @Override
    public void onBackPressed() {
        a_2.current().deliver(false);
        super.onBackPressed();
    }
}
