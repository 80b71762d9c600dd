package com.briririo.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command. Launches {@link MainActivity} under Robolectric, its
 * host here, waits up to 3 s for the update check, and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws InterruptedException {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        for (int i = 0; i < 30 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        print("boot overlay", activity.findViewById(R.id.bootOverlay));
        print("error view", activity.findViewById(R.id.errorView));
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("dialog", dialog == null ? null : dialog.getWindow().getDecorView());
    }

    /** Prints whether the view shows and, if it does, the texts in it. */
    private static void print(String name, View view) {
        boolean shown = view != null && view.isShown();
        if (name != null) System.out.println(name + (shown ? ": showing" : ": not showing"));
        if (!shown) return;
        if (view instanceof TextView) System.out.println("  " + ((TextView) view).getText());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(null, ((ViewGroup) view).getChildAt(i));
        }
    }
}
