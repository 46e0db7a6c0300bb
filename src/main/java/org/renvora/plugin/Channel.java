package org.renvora.plugin;

import android.content.Intent;
import android.util.Log;

import cn.m4399.operate.j_2;
import cn.m4399.operate.k;
import cn.m4399.operate.q_2;

import org.renvora.sdk.Helper.SdkHelper;
import org.renvora.sdk.pf.SdkChannel;
import org.renvora.sdk.xfxsdk;

/**
 * 4399渠道
 */

public class Channel extends SdkChannel {
    private String TAG = "xfxsdk";
    //4399SDK
    j_2 mOpeCenter;
    @Override
    public void init() {
        //初始化4399SDK
        Log.v(TAG,"开始初始化");
        mOpeCenter = j_2.n();
        //4399账号SDK配置信息设置
        k config = new k.a_2(xfxsdk.getContext())
                .f(false)
                .h(SdkHelper.getMetaDataWithApplication(xfxsdk.getContext(),"m4399_gameid"))
                .j(xfxsdk.getOrientation())
                .k(k.b_2.POPLOGOSTYLE_ONE)
                .l(k.c_2.POS_LEFT)
                .n(false)
                .d(true)
                .c();

        mOpeCenter.A(config);

        mOpeCenter.r(xfxsdk.getContext(), new j_2.a_2() {
            @Override
            public void onInitFinished(boolean isSuccess, q_2 info) {
                Log.v(TAG, "初始化成功");

            }
            //登录注销回调
            @Override
           public void onUserAccountLogout(boolean isSuccess) {

            }
            // 切换登录回调
            @Override
            public void onSwitchUserAccountFinished(boolean isSuccess, q_2 info) {

            }
        });
    }


    @Override
    public void postEvent(String message, String param) {
    }

    @Override
    public void logout() {
        mOpeCenter.u();
    }

    @Override
    public void onExit() {
        mOpeCenter.E(xfxsdk.getContext(),new j_2.c_2() {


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
        mOpeCenter.t(xfxsdk.getContext(),new j_2.b_2() {

            @Override
            public void onLoginFinished(boolean isSuccess, int errorcode, q_2 info) {
                Log.v(TAG, "4399正常登录");
                String loginTest = "{\"cid\":\"" + info.f() + "\"}";
                SdkHelper.nativeLoginSuccess(loginTest);
            }

        });
    }

    @Override
    public void silenceLogin() {
        if(!mOpeCenter.s()) {
            SdkHelper.nativeSilenceLoginFail();
        }else {
            // 如果登录成功了，调用nativeSilenceLoginSuccess
            q_2 info = mOpeCenter.l();
            Log.v(TAG, "4399静默登录");
            String loginTest = "{\"cid\":\"" + info.f() + "\"}";
            SdkHelper.nativeSilenceLoginSuccess(loginTest);
        }
    }

}
