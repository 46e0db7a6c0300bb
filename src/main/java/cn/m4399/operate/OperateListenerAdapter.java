/*
 * Gives empty bodies for the switch-account and logout callbacks, leaving the rest of
 * OperateListener to subclasses.
 */
package cn.m4399.operate;

/**
 * 初始化回调和切换用户、退出的回调
 */
public abstract class OperateListenerAdapter implements OperateCenter.OperateListener {
    @Override
    public void onSwitchUserAccountFinished(boolean success, UserInfo user) {
    }

    @Override
    public void onUserAccountLogout(boolean success) {
    }
}
