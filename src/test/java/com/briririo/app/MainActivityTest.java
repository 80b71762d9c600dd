/*
 * Robolectric tests of MainActivity that call its WebViewClient callbacks directly on the
 * ShadowWebView instead of loading real pages. The @Before method builds a fresh activity and
 * keeps its view, shadow and client. Calling it again mid-test makes a second activity over the
 * same preferences.
 */
package com.briririo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A teacher-zone page on a panel subdomain. UrlPolicy allows it and maps it to the teacher
     * root on cold start.
     */
    private static final String TEACHER = "https://s1.campus.example/teacher/classes";

    private MainActivity activity;
    private WebView webView;
    private ShadowWebView shadow;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        shadow = shadowOf(webView);
        client = shadow.getWebViewClient();
    }

    @Test
    public void launchLoadsTheDoorThenTheRememberedPanelRoot() {
        // No URL is saved yet, so the first load is the door page.
        assertEquals(UrlPolicy.DOOR_URL, shadow.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        View overlay = activity.findViewById(R.id.bootOverlay);
        assertTrue(overlay.isShown() && activity.findViewById(R.id.bootWordmark).isShown()
                && activity.findViewById(R.id.bootTagline).isShown());
        // Simulating a finished page both hides the overlay and saves the URL for the relaunch
        // below.
        client.onPageFinished(webView, TEACHER);
        assertEquals(View.GONE, overlay.getVisibility());

        launch();
        // The relaunch reads the saved teacher/classes URL and loads its teacher root.
        assertEquals("https://s1.campus.example/teacher", shadow.getLastLoadedUrl());
    }

    @Test
    public void navigationLoadsPanelsSendsOthersOutAndBlocksApexPages() {
        assertFalse(client.shouldOverrideUrlLoading(webView, TEACHER));
        // Another domain is opened through ACTION_VIEW, and the WebView cancels the load.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://othercampus.example/x"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://othercampus.example/x", view.getDataString());
        // An apex page other than the root is blocked without finishing; the apex root finishes
        // the activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://campus.example/about"));
        assertFalse(activity.isFinishing());
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://campus.example/"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backStepsWithinAZoneElseConfirmsExit() {
        shadow.pushEntryToHistory(TEACHER);
        shadow.pushEntryToHistory(TEACHER + "/7");
        // With teacher/7 current and teacher before it, Back stays in the zone and calls goBack
        // once.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());

        shadow.pushEntryToHistory("https://s1.campus.example/student/");
        // A student-zone entry after the teacher ones crosses zones, so Back shows the exit dialog
        // and the goBack count stays 1.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_confirm_message), shadowOf(exit).getMessage());
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog handles the click through a posted message, so the main looper must run
        // before finish() has happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadErrorShowsTheErrorViewAndRetryReloads() {
        View error = activity.findViewById(R.id.errorView);
        // A host-lookup failure shows the error view and records TEACHER as the URL Retry reloads.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", TEACHER);
        assertEquals(View.VISIBLE, error.getVisibility());
        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals(TEACHER, shadow.getLastLoadedUrl());
    }
}
