/*
 * Shows a full-screen HTML page whose scripts can call a bridge named "clientNegotiation" to read
 * a JSON description of the client. The description covers platform, device model, OS release, SDK
 * name and version, the app's client id and version name, and a supportForeignUser flag that is
 * always true.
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
import cn.m4399.operate.support.AppUtils;

import org.json.JSONException;
import org.json.JSONStringer;

public class UCFragment extends HtmlFullScreenFragment {
    /**
     * Adding the interface before super.onViewCreated makes it visible to any page the superclass
     * then loads.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        webView.addJavascriptInterface(new Negotiation(), "clientNegotiation");
        super.onViewCreated(view, savedInstanceState);
    }

    @Keep
    private static class Negotiation {

        @JavascriptInterface
        public String getClient() {
            JSONStringer builder = new JSONStringer();
            try {
                return builder.object()
                        .key("platform").value("Android")
                        .key("model").value(android.os.Build.MODEL)
                        .key("version").value(android.os.Build.VERSION.RELEASE)
                        .key("sdkName").value("op")
                        .key("sdkVersion").value(SdkProvider.getVersion())
                        .key("appId").value(SdkProvider.getInstance().getServerInfo().app.clientId)
                        .key("appVersion").value(AppUtils.getVersionName2())
                        .key("supportForeignUser").value(true)
                        .endObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only when JSON building throws, so the page gets an empty JSON object rather
            // than null.
            return "{}";
        }
    }
}
