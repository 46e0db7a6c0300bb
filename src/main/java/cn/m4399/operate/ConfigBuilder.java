/*
 * Holds the one-key login init options through chained setters. Only the debug flag can be read
 * back; the context is stored without a getter.
 */
package cn.m4399.operate;

import android.content.Context;

/**
 * Init options of one-key login.
 */
public class ConfigBuilder {
    private boolean debugEnabled;
    private Context context;

    public ConfigBuilder setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    public ConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }
}
