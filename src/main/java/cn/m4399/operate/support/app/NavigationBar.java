/*
 * Wraps the navigation bar view found by id inside a screen's root view and wires its return,
 * close, title and tool views. Setters return this so calls can be chained. Tools are added by
 * inflating a single ViewStub with a caller-chosen layout. NullNavigationBar offers the same API
 * over an empty RelativeLayout whose return and close methods do nothing.
 */
package cn.m4399.operate.support.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import cn.m4399.operate.support.ResUtils;

public class NavigationBar {

    /**
     * WebDialog reads these: MODE_BACK and MODE_CLOSE inflate a real bar, and any other value,
     * such as MODE_TEXT, gets a NullNavigationBar.
     */
    public static final int MODE_BACK = 0;
    public static final int MODE_CLOSE = 1;
    public static final int MODE_TEXT = 2;

    /**
     * Root of the bar; every lookup in this class searches only inside it.
     */
    private final ViewGroup bar;

    public NavigationBar(@NonNull View rootView) {
        bar = rootView.findViewById(ResUtils.getIdId("m4399_navigation_bar"));
    }

    /**
     * Sets the stub's layout to the given layout id and inflates it, returning the root view of
     * that layout.
     */
    private View inflateTools(int stubId) {
        ViewStub stub = bar.findViewById(ResUtils.getIdId("m4399_nav_tools_container"));
        stub.setLayoutResource(stubId);
        return stub.inflate();
    }

    public NavigationBar onReturn(View.OnClickListener callback) {
        bar.findViewById(ResUtils.getIdId("m4399_nav_return")).setOnClickListener(callback);
        return this;
    }

    /**
     * Attaching a close handler also makes the close view visible; hideClose hides it again and
     * tolerates a missing view.
     */
    public NavigationBar onClose(View.OnClickListener callback) {
        View v = bar.findViewById(ResUtils.getIdId("m4399_nav_close"));
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(callback);
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NavigationBar hideClose() {
        View v = bar.findViewById(ResUtils.getIdId("m4399_nav_close"));
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Accepts a string resource id as Integer or a String; any other type, including other
     * CharSequence kinds, leaves the title unchanged.
     */
    public NavigationBar setTitle(Object title) {
        TextView tv = bar.findViewById(ResUtils.getIdId("m4399_nav_title"));
        if (title instanceof Integer) {
            tv.setText((int) title);
        } else if (title instanceof String) {
            tv.setText(String.valueOf(title));
        }
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NavigationBar addTool(@LayoutRes int viewId, View.OnClickListener listener) {
        View tool = inflateTools(viewId);
        tool.setOnClickListener(listener);
        return this;
    }

    @SuppressWarnings("UnusedReturnValue")
    public NavigationBar addTools(@LayoutRes int viewId, NavTool... tools) {
        View container = inflateTools(viewId);
        for (NavTool tool : tools) {
            View v = container.findViewById(tool.id);
            if (v != null) {
                v.setOnClickListener(tool.listener);
            }
        }
        return this;
    }

    public void setVisible(boolean visible) {
        bar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Use in web page.
     */
    static class NullNavigationBar extends NavigationBar {

        public NullNavigationBar(Context ctx) {
            // The RelativeLayout is given the navigation bar id because View.findViewById also
            // matches the view's own id, so the base constructor finds it as the bar.
            super(createBar(ctx));
        }

        private static ViewGroup createBar(Context ctx) {
            RelativeLayout bar = new RelativeLayout(ctx);
            bar.setId(ResUtils.getIdId("m4399_navigation_bar"));
            return bar;
        }

        @Override
        public NavigationBar onReturn(View.OnClickListener callback) {
            // noop
            return this;
        }

        @Override
        public NavigationBar onClose(View.OnClickListener callback) {
            // noop
            return this;
        }

        @Override
        public NavigationBar hideClose() {
            // noop
            return this;
        }
    }

    /**
     * Pairs a view id inside a tools layout with its click listener for addTools.
     */
    public static class NavTool {

        final int id;
        final View.OnClickListener listener;

        public NavTool(@IdRes int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
