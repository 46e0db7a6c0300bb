/*
 * Answers the DllImplApi calls by reading from or acting on the SdkProvider singleton: the click
 * statistics URL from server info, the device parameters, teardown of the anti-addiction manager,
 * and a DllUser snapshot of the current user. useIntent parses an ActionLauncher config from the
 * given JSON and runs it against the activity.
 */
package cn.m4399.operate.main;

import android.app.Activity;

import androidx.annotation.Keep;

import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.dll.DllImplApi;
import cn.m4399.operate.dll.DllUser;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.HashMap;

import org.json.JSONObject;

@Keep
public class DLLProviderImpl implements DllImplApi {
    @Override
    public String clickStatisticsUrl() {
        return SdkProvider.getInstance().getServerInfo().statConfig.clickUrl;
    }

    @Override
    public void destroyAntiController() {
        SdkProvider.getInstance()
                .getAntiAddictionManager()
                .destroy();
    }

    @Override
    public HashMap<String, String> devBody() {
        return SdkProvider.getInstance().getDeviceParams();
    }

    @Override
    public void useIntent(Activity activity, JSONObject json) {
        ActionLauncher.ActionConfig config = new ActionLauncher.ActionConfig();
        config.parse(json);
        ActionLauncher.execute(activity, config);
    }

    @Override
    public DllUser user() {
        // A new DllUser is built on every call. token is filled from state.
        UserModel item = SdkProvider.getInstance().getUser();
        DllUser user = new DllUser();
        // The fields hold the user's values at the time of this call, so later changes to the user
        // are not seen through this object.
        user.userId = item.uid;
        user.token = item.state;
        user.userName = item.name;
        return user;
    }
}
