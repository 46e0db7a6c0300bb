/*
 * Fallback channel with no account SDK behind it. login reports success to native code at once,
 * onExit asks the player to confirm in a dialog, and every other hook is empty. It is used through
 * xfxsdk.setChannel like any other SdkChannel.
 */
package org.renvora.sdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.renvora.sdk.Helper.SdkHelper;
import org.renvora.sdk.pf.SdkChannel;

/**
 * 空sdk，放客官提供 sdk
 */
public class Channel extends SdkChannel {

    @Override
    public void init() {

    }


    @Override
    public void postEvent(String message, String param) {

    }

    @Override
    public void logout() {
    }

    @Override
    public void onExit() {

        // The dialog is built on the activity returned by xfxsdk.getContext, so a context must
        // have been set before onExit is called.
        AlertDialog.Builder builder = new AlertDialog.Builder(xfxsdk.getContext());
        builder.setTitle("退出确认");
        builder.setMessage("现在还早，要不要再玩⼀会？");
        builder.setCancelable(true);
        // This button only closes the dialog, which keeps the game running.
        builder.setPositiveButton("好吧", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        // Choosing this button finishes the activity and then ends the process.
        builder.setNeutralButton("⼀会再玩", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                xfxsdk.getContext().finish();
                System.exit(0);
            }
        });
        builder.show();
    }

    @Override
    public void clear(String message) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestory() {
    }

    @Override
    public void login() {

        // The payload is an empty string rather than the {"cid":...} JSON that the plugin channel
        // sends, so native code must accept both.
        String loginTest = "";
        SdkHelper.nativeLoginSuccess(loginTest);
    }

    @Override
    public void silenceLogin() {

    }

}
