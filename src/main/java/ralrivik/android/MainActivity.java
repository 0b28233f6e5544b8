/*
 * Main screen of the app: once WebViewActivity's setup has run without finishing the activity, it
 * inflates the web view layout, checks the WebView version and loads the base URL.
 */
package ralrivik.android;

import android.os.Bundle;

import ralrivik.android.common.Utils;

public class MainActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.nfWebView);
        Utils.checkWebViewVersion(webView.getWebView());
        webView.loadUrl(Constant.URL_BASE);
    }
}
