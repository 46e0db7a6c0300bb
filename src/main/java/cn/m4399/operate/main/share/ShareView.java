/*
 * Contract the share dialog fragment implements so SharePresenter can show toasts, start shares,
 * bind clicks, load the picture and swap channel lists without knowing the fragment type.
 */
package cn.m4399.operate.main.share;

import java.util.ArrayList;

import cn.m4399.operate.support.ResultCallback;

/**
 * View for sharing.
 */
interface ShareView {

    void showToast(String msg);

    void shareTo(String func, ShareHelper.ShareInfo shareInfo);

    void bindItemClicks(ShareHelper.ShareInfo shareInfo,
            ArrayList<ShareHelper.ShareChannel> internalChannels,
            ArrayList<ShareHelper.ShareChannel> externalChannels);

    void loadPicture(ShareHelper.ShareInfo shareInfo, ResultCallback<Void> callback);

    void refreshChannels(ShareHelper.ShareInfo shareInfo);
}
