/*
 * Connects the OperateCenter account SDK to the SdkChannel hooks. init builds a config from the
 * activity returned by xfxsdk.getContext and the manifest meta-data key m4399_gameid, then stores
 * the SDK instance in mOpeCenter. init must run first, because logout, onExit, login and
 * silenceLogin all dereference that field. Login results go back to native code through SdkHelper
 * as a small JSON string that carries the user's uid under "cid". postEvent, clear and the other
 * lifecycle hooks do nothing.
 */
package org.renvora.plugin;

import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;
import cn.m4399.operate.UserInfo;

import org.renvora.sdk.Helper.SdkHelper;
import org.renvora.sdk.pf.SdkChannel;
import org.renvora.sdk.xfxsdk;

/**
 * 4399渠道
 */

public class Channel extends SdkChannel {
    private String TAG = "xfxsdk";
    //4399SDK
    OperateCenter mOpeCenter;
    @Override
    public void init() {
        //初始化4399SDK
        Log.v(TAG,"开始初始化");
        mOpeCenter = OperateCenter.getInstance();
        //4399账号SDK配置信息设置
        OperateConfig config = new OperateConfig.Builder(xfxsdk.getContext())
                .setDebugEnabled(false)
                .setGameKey(SdkHelper.getMetaDataWithApplication(xfxsdk.getContext(),"m4399_gameid"))
                .setOrientation(xfxsdk.getOrientation())
                .setPopLogoStyle(OperateConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
                .setPopWinPosition(OperateConfig.PopWinPosition.POS_LEFT)
                .setSmEnable(false)
                .setSupportExcess(true)
                .build();

        mOpeCenter.setConfig(config);

        // The listener ignores logout and account-switch events, so nothing reaches native code
        // when the user changes accounts inside the SDK.
        mOpeCenter.init(xfxsdk.getContext(), new OperateCenter.OperateListener() {
            @Override
            public void onInitFinished(boolean isSuccess, UserInfo info) {
                Log.v(TAG, "初始化成功");

            }
            //登录注销回调
            @Override
           public void onUserAccountLogout(boolean isSuccess) {

            }
            // 切换登录回调
            @Override
            public void onSwitchUserAccountFinished(boolean isSuccess, UserInfo info) {

            }
        });
    }


    @Override
    public void postEvent(String message, String param) {
    }

    @Override
    public void logout() {
        mOpeCenter.logout();
    }

    @Override
    public void onExit() {
        // The SDK shows its own quit flow. Whatever isSuccess reports, the listener finishes the
        // activity and then ends the whole process.
        mOpeCenter.quitGame(xfxsdk.getContext(),new OperateCenter.QuitListener() {


            @Override
            public void onQuitGame(boolean isSuccess) {
                xfxsdk.getContext().finish();
                System.exit(0);
            }
        });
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
        mOpeCenter.login(xfxsdk.getContext(),new OperateCenter.LoginCallback() {

            @Override
            public void onLoginFinished(boolean isSuccess, int errorcode, UserInfo info) {
                // On failure only the error code is logged. No failure callback is sent to native
                // code, so the caller gets no answer.
                if (!isSuccess || info == null) {
                    Log.v(TAG, "4399登录失败: " + errorcode);
                    return;
                }
                Log.v(TAG, "4399正常登录");
                // For a uid of 12345 this builds {"cid":"12345"}. The uid is inserted as it is,
                // inside quotes.
                String loginTest = "{\"cid\":\"" + info.getUid() + "\"}";
                SdkHelper.nativeLoginSuccess(loginTest);
            }

        });
    }

    @Override
    public void silenceLogin() {
        // This only asks the SDK whether a session already exists and never opens a login UI.
        // Without a session, native code is told the silent login failed.
        if(!mOpeCenter.isLoggedIn()) {
            SdkHelper.nativeSilenceLoginFail();
        }else {
            // 如果登录成功了，调用nativeSilenceLoginSuccess
            UserInfo info = mOpeCenter.getCurrentUser();
            Log.v(TAG, "4399静默登录");
            // The payload has the same {"cid":...} shape as in login, so native code parses both
            // success paths alike.
            String loginTest = "{\"cid\":\"" + info.getUid() + "\"}";
            SdkHelper.nativeSilenceLoginSuccess(loginTest);
        }
    }

}
