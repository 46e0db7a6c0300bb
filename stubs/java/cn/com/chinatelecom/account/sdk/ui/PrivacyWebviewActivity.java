package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;

/** Stand-in for the China Telecom one-key login SDK's privacy web page (named in the manifest). */
public class PrivacyWebviewActivity extends Activity {
}
