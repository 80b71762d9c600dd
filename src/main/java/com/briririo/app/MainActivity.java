/*
 * Shows a web panel in one WebView steered by UrlPolicy. PanelClient either lets a tapped link
 * load, opens it in another app, ignores it or closes the activity, and Back either steps back or
 * asks to exit. Each finished page hides the boot overlay and saves its URL, from which the next
 * onCreate picks its start page. A main-frame error shows the error view until Retry reloads the
 * failed URL. Meanwhile a background thread fetches the version manifest when UpdateCheck's
 * cooldown allows. For an OPTIONAL or FORCED decision it shows the update card, whose download
 * ends at the system installer.
 */
package com.briririo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;

/**
 * The app's one screen: the panel WebView under the boot overlay, the load-error view, the
 * exit confirmation and the update prompt. Navigation and Back follow {@link UrlPolicy}, the
 * update prompt {@link UpdateCheck}.
 */
public class MainActivity extends Activity {
    /**
     * Written by onPageFinished on every completed load and read once in onCreate to pick the
     * start page. It is absent on first launch, so coldStartUrl then gets null.
     */
    private static final String KEY_LAST_URL = "lastUrl";
    /**
     * Epoch milliseconds of the last manifest fetch whose body was read. The default 0 is what
     * shouldCheckNow receives when nothing was ever stored.
     */
    private static final String KEY_LAST_CHECK = "lastUpdateCheck";

    private WebView webView;
    private View bootOverlay;
    private View errorView;
    /**
     * Set by onReceivedError and reloaded by the Retry button, so it holds the most recent
     * main-frame failure.
     */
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
        // Hiding the error view before reloading lets a second failure show it again through
        // onReceivedError.
        findViewById(R.id.retryButton).setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            webView.loadUrl(failedUrl);
        });
        // Example from the tests: a saved teacher/classes page reopens at the teacher root on the
        // same host, and with nothing saved the door page loads.
        webView.loadUrl(UrlPolicy.coldStartUrl(prefs().getString(KEY_LAST_URL, null)));
        checkForUpdate();
    }

    /**
     * One private preferences file, used from both the UI thread and the update thread; apply()
     * writes it asynchronously.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("app", MODE_PRIVATE);
    }

    /** Steps back within the WebView when {@link UrlPolicy#decideBack} allows it, else asks to exit. */
    @Override
    public void onBackPressed() {
        // The copied history gives the entry before the current one. At index 0 there is none, and
        // a null previous makes decideBack answer EXIT, per UrlPolicyTest.
        WebBackForwardList history = webView.copyBackForwardList();
        int current = history.getCurrentIndex();
        String previous = current > 0 ? history.getItemAtIndex(current - 1).getUrl() : null;
        if (UrlPolicy.decideBack(webView.getUrl(), previous) == UrlPolicy.Back.GO_BACK) {
            webView.goBack();
            return;
        }
        // Only the positive button finishes the activity; the negative button has no listener and
        // just dismisses.
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_confirm_message)
                .setPositiveButton(R.string.exit_confirm_exit, (dialog, which) -> finish())
                .setNegativeButton(R.string.exit_confirm_cancel, null)
                .show();
    }

    /** Fetches the version manifest off the main thread when the cooldown allows; NONE shows nothing. */
    private void checkForUpdate() {
        long now = System.currentTimeMillis();
        // Returns before any thread starts while the cooldown runs. now is captured here, so the
        // stored time is the moment the check began.
        if (!UpdateCheck.shouldCheckNow(prefs().getLong(KEY_LAST_CHECK, 0L), now)) return;
        new Thread(() -> {
            try (InputStream in = new URL(UpdateCheck.VERSION_URL).openStream()) {
                // The \A delimiter makes the whole stream one token. An empty body makes next()
                // throw, which the catch below swallows.
                String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                // The time is stored only after a body was read, so a failed connection leaves the
                // cooldown unset and the next launch tries again. A body that parses to nothing
                // still counts as a check.
                prefs().edit().putLong(KEY_LAST_CHECK, now).apply();
                UpdateCheck.Info info = UpdateCheck.parse(body);
                int installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                UpdateCheck.Decision decision = UpdateCheck.decide(info, installed);
                if (decision != UpdateCheck.Decision.NONE) {
                    // Dialogs must be built on the UI thread, so the result is posted there.
                    runOnUiThread(() -> showUpdate(info, decision == UpdateCheck.Decision.FORCED));
                }
            } catch (Exception e) {
                // A failed fetch shows nothing.
            }
        }).start();
    }

    /** The update dialog; a forced one has no Later and cannot be cancelled. */
    private void showUpdate(UpdateCheck.Info info, boolean forced) {
        View card = getLayoutInflater().inflate(R.layout.dialog_update, null);
        ((TextView) card.findViewById(R.id.updateVersion)).setText(info.versionName);
        ((TextView) card.findViewById(R.id.updateNotes)).setText(info.notes);
        // With setCancelable(false), Back and outside taps cannot dismiss a forced prompt.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(card).setCancelable(!forced).show();
        // Listeners are attached after show() because Later needs the dialog to dismiss it. Update
        // now leaves the dialog open so the card can show download progress.
        card.findViewById(R.id.updateNowButton).setOnClickListener(v -> download(info, card));
        View later = card.findViewById(R.id.updateLaterButton);
        if (forced) later.setVisibility(View.GONE);
        else later.setOnClickListener(v -> dialog.dismiss());
    }

    /** Downloads the APK into the folder of {@code xml/file_paths}, showing progress in the card. */
    private void download(UpdateCheck.Info info, View card) {
        ProgressBar bar = card.findViewById(R.id.updateProgress);
        TextView text = card.findViewById(R.id.updateProgressText);
        bar.setVisibility(View.VISIBLE);
        text.setVisibility(View.VISIBLE);
        text.setText(R.string.downloading);
        // A fixed name in the cache, so each download overwrites the previous one. The tests see
        // its content URI ending in updates/update.apk.
        File apk = new File(new File(getCacheDir(), "updates"), "update.apk");
        new Thread(() -> {
            try {
                URLConnection connection = new URL(info.apkUrl).openConnection();
                // getContentLengthLong gives -1 when the server sends no length; percent then
                // stays 0 for the whole download.
                long length = connection.getContentLengthLong();
                // The folder must exist before FileOutputStream opens the file, or opening it
                // throws.
                apk.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int shown = -1;
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Example: 4096 of 8192 bytes gives 4096 * 100 / 8192 = 50. Multiplying
                        // before dividing, in long, keeps the result from truncating to 0 early.
                        int percent = length > 0 ? (int) (done * 100 / length) : 0;
                        if (percent == shown) continue; // post only when the percentage changes
                        shown = percent;
                        runOnUiThread(() -> {
                            bar.setProgress(percent);
                            text.setText(getString(R.string.update_downloading, percent));
                        });
                    }
                }
                // The try-with-resources has already closed both streams here, so install always
                // sees the complete file.
                runOnUiThread(() -> install(apk));
            } catch (Exception e) {
                // Any failure, from opening the connection to writing the file, shows this dialog.
                // Retry calls download again with the same card and starts over from the first
                // byte.
                runOnUiThread(() -> new AlertDialog.Builder(this)
                        .setTitle(R.string.update_failed_title)
                        .setMessage(R.string.update_failed_body)
                        .setPositiveButton(R.string.update_retry, (d, w) -> download(info, card))
                        .show());
            }
        }).start();
    }

    /** Hands the APK to the system installer, or first asks for the install-unknown-apps permission. */
    private void install(File apk) {
        // Without the install-unknown-apps permission, this sends the user to this package's
        // settings page and returns without installing. A later Update now downloads again.
        if (!getPackageManager().canRequestPackageInstalls()) {
            Uri settings = Uri.parse("package:" + getPackageName());
            new AlertDialog.Builder(this)
                    .setTitle(R.string.update_perm_title)
                    .setMessage(R.string.update_perm_body)
                    .setPositiveButton(R.string.update_perm_go, (d, w) -> startActivity(
                            new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings)))
                    .show();
            return;
        }
        // The authority must match the app's FileProvider. The grant flag lets the installer read
        // the content URI.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }

    /**
     * The WebView's client: it routes link navigations through UrlPolicy and reflects load results
     * in the activity's views and preferences.
     */
    private final class PanelClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the URL itself; true cancels the load,
            // whatever else the branch did.
            switch (UrlPolicy.decideNavigation(url)) {
                case ALLOW:
                    return false;
                case EXTERNAL:
                    // Per UrlPolicyTest, EXTERNAL covers other domains, non-web schemes such as
                    // tel: and unparsable hosts; the system picks the app for ACTION_VIEW.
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
            // The overlay covers the WebView until the first page finishes; later calls find it
            // already gone.
            bootOverlay.setVisibility(View.GONE);
            prefs().edit().putString(KEY_LAST_URL, url).apply();
        }

        /** Called for main-frame errors only. */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only the Retry button hides the error view, so it stays up even if another page
            // finishes meanwhile.
            failedUrl = failingUrl;
            errorView.setVisibility(View.VISIBLE);
        }
    }
}
