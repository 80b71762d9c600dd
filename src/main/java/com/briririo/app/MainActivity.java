package com.briririo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The app's one screen: the panel WebView under the boot overlay, the load-error view and the
 * exit confirmation. Navigation and Back follow {@link UrlPolicy}.
 */
public class MainActivity extends Activity {
    private static final String KEY_LAST_URL = "lastUrl";

    private WebView webView;
    private View bootOverlay;
    private View errorView;
    private String failedUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_BririRio); // the launch window used Theme_BririRio_Splash
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        bootOverlay = findViewById(R.id.bootOverlay);
        errorView = findViewById(R.id.errorView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new PanelClient());
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.loadUrl(failedUrl);
        });
        webView.loadUrl(UrlPolicy.coldStartUrl(prefs().getString(KEY_LAST_URL, null)));
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    /** Steps back within the WebView when {@link UrlPolicy#decideBack} allows it, else asks to exit. */
    @Override
    public void onBackPressed() {
        WebBackForwardList history = webView.copyBackForwardList();
        int current = history.getCurrentIndex();
        String previous = current > 0 ? history.getItemAtIndex(current - 1).getUrl() : null;
        if (UrlPolicy.decideBack(webView.getUrl(), previous) == UrlPolicy.Back.GO_BACK) {
            webView.goBack();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm_message)
                .setPositiveButton(R.string.exit_confirm_exit, (dialog, which) -> finish())
                .setNegativeButton(R.string.exit_confirm_cancel, null)
                .show();
    }

    private final class PanelClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            switch (UrlPolicy.decideNavigation(url)) {
                case ALLOW:
                    return false;
                case EXTERNAL:
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                case BLOCK_CLOSE:
                    finish();
                    return true;
                default: // BLOCK_STAY: the current page stays
                    return true;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            bootOverlay.setVisibility(View.GONE);
            prefs().edit().putString(KEY_LAST_URL, url).apply();
        }

        /** Called for main-frame errors only. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            failedUrl = failingUrl;
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
