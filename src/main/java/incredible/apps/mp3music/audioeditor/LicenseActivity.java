/*
 * Shows either the web page named by the page extra, with JavaScript enabled and links kept in the
 * view, or the bundled open-source license page from assets.
 */
package incredible.apps.mp3music.audioeditor;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class LicenseActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        final WebView web = (WebView) findViewById(R.id.web);
        if (getIntent().hasExtra("page")) {
            ((TextView) findViewById(R.id.title_list)).setText("Send Feedback");
            web.getSettings().setJavaScriptEnabled(true);
            web.setWebChromeClient(new WebChromeClient());
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser.
            web.setWebViewClient(new WebViewClient());
            web.loadUrl(getIntent().getStringExtra("page"));
        } else {
            web.loadUrl("file:///android_asset/open_source_liecense.html");
        }
    }
}
