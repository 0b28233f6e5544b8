package ralrivik.android;

import android.os.Bundle;

/**
 * Opens the "url" extra, with the header when "isWithHead" is true. Its back button closes it.
 */
public class PageActivity extends WebViewActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished it, as in MainActivity.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_web_view);
        webView = findViewById(R.id.nfWebView);
        // A missing "isWithHead" means no header. The url extra goes to loadUrl as it is.
        webView.showHeader(getIntent().getBooleanExtra("isWithHead", false), true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
