package com.briririo.app;

import static org.junit.Assert.assertNotNull;

import android.view.LayoutInflater;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void layoutsHoldEveryId() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        View main = inflater.inflate(R.layout.activity_main, null);
        for (int id : new int[] {R.id.bootOverlay, R.id.bootWordmark, R.id.bootTagline, R.id.webView,
                R.id.errorView, R.id.retryButton}) {
            assertNotNull(main.findViewById(id));
        }
        View dialog = inflater.inflate(R.layout.dialog_update, null);
        for (int id : new int[] {R.id.updateTitle, R.id.updateVersion, R.id.updateProgress,
                R.id.updateProgressText, R.id.updateNotes, R.id.updateNowButton, R.id.updateLaterButton}) {
            assertNotNull(dialog.findViewById(id));
        }
    }
}
