/*
 * Base full-screen fragment giving subclasses final shortcuts to the SdkProvider singleton and its
 * current user.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

/**
 * 自定义 fragment，提供 SDK 及当前用户的访问。
 */
public abstract class OperateFragment extends AbsFullScreenFragment {

    protected final SdkProvider sdkProvider() {
        return SdkProvider.getInstance();
    }

    protected final UserModel currentUser() {
        return sdkProvider().getUser();
    }
}
