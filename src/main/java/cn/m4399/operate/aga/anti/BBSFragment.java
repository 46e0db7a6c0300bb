/*
 * Shows a full-screen HTML page whose scripts can call a bridge object named "operateSDK". Through
 * that bridge the page reads the current user's uid and access token, plus the app's client id
 * from the server info, as one JSON string.
 */
package cn.m4399.operate.aga.anti;

import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.json.JSONException;
import org.json.JSONStringer;

public class BBSFragment extends HtmlFullScreenFragment {

    /**
     * The bridge is added before super.onViewCreated runs. A WebView only exposes an injected
     * object to pages loaded after it was added, so any page the superclass loads can see it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJavascriptInterface(new BBSJsInterface(), "operateSDK");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class BBSJsInterface {

        /**
         * Builds {"uid","accessToken","clientId"} from the current user and server info. If JSON
         * building throws, the method returns an empty string instead.
         */
        @JavascriptInterface
        public String getUser() {
            String ret = "";
            UserModel user = SdkProvider.getInstance().getUser();
            try {
                ret = new JSONStringer().object()
                        .key("uid").value(user.uid)
                        .key("accessToken").value(user.accessToken)
                        .key("clientId").value(SdkProvider.getInstance().getServerInfo().app.clientId)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AntiManager.LOG.debugObj(ret);
            return ret;
        }
    }
}
