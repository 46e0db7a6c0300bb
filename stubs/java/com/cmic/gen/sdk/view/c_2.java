package com.cmic.gen.sdk.view;

import android.view.View;

/** Stand-in for the China Mobile one-key login SDK (no registry serves it): the auth page theme. */
public class c_2 {
    public View contentView;
    public int loginButtonId;
    public String loginText;

    /** Builder of the theme. */
    public static class b_2 {
        private final c_2 theme = new c_2();

        public b_2 setAuthContentView(View view) {
            theme.contentView = view;
            return this;
        }

        public b_2 setLogBtn(int viewId, String text) {
            theme.loginButtonId = viewId;
            theme.loginText = text;
            return this;
        }

        public c_2 e0() {
            return theme;
        }
    }
}
