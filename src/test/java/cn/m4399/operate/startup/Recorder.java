/*
 * Test doubles that subclass the SDK's plugin and channel types and add the name of each forwarded
 * call, with any arguments, to their calls list, so a test can compare the whole sequence as one
 * string.
 */
package cn.m4399.operate.startup;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** A channel and a plugin that record what the aggregator forwards to them. */
class Recorder {
    static class Plugin extends org.renvora.sdk.pf.SdkPlugin {
        final List<String> calls = new ArrayList<>();

        public void init() { calls.add("init"); }

        public void onPause() { calls.add("onPause"); }

        public void onResume() { calls.add("onResume"); }
    }

    static class Channel extends org.renvora.plugin.Channel {
        /**
         * Entries keep the order the calls arrived in, and nothing here ever clears the list.
         */
        final List<String> calls = new ArrayList<>();

        public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add("onActivityResult " + requestCode + " " + resultCode); }

        public void onResume() { calls.add("onResume"); }

        public void onStop() { calls.add("onStop"); }

        public void onDestory() { calls.add("onDestory"); }
    }
}
