/*
 * Robolectric tests of the update prompt over real HTTP. A script under stubs/ serves
 * target/stub/www, and each test writes version.json there and launches MainActivity, whose
 * onCreate starts the manifest fetch. Helpers idle the main looper until the background threads'
 * dialogs or intents appear. The tests then click through the card, the download, the installer
 * intent, the permission dialog and the failure dialog.
 */
package com.briririo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.function.Supplier;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The update prompt against the stand-in of stubs/, serving target/stub/www. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Files written here are reached through the app/ path that the manifests' apkUrl values use.
     */
    private static final File APP = new File("target/stub/www/app");
    private static Process stub;
    private MainActivity activity;

    @BeforeClass
    public static void startStub() throws Exception {
        APP.mkdirs();
        // A short text body, so the downloaded file can be compared exactly.
        Files.writeString(new File(APP, "u.apk").toPath(), "apk bytes");
        stub = new ProcessBuilder("bash", "stubs/campus-app.sh", "target/stub/www").inheritIO().start();
        for (int i = 0; i < 100; i++) {
            try (Socket up = new Socket("127.0.0.1", 443)) {
                return;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopStub() {
        stub.destroy();
    }

    /**
     * Each round sleeps 50 ms and idles the main looper so runOnUiThread posts from the update and
     * download threads run. After 100 rounds, about 5 s, a still-null result fails the assertion.
     */
    private static <T> T await(Supplier<T> what) throws InterruptedException {
        T found = null;
        for (int i = 0; i < 100 && found == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            found = what.get();
        }
        assertNotNull(found);
        return found;
    }

    /**
     * getLatestAlertDialog keeps returning the last dialog shown, so a newer one is detected by
     * identity. With a null previous, any dialog counts.
     */
    private static AlertDialog awaitDialogAfter(AlertDialog previous) throws InterruptedException {
        return await(() -> ShadowAlertDialog.getLatestAlertDialog() == previous ? null
                : ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Launches the app against this manifest and returns the update dialog. */
    private AlertDialog launch(String apk, int minSupported) throws Exception {
        // The assertions treat the installed versionCode as 1 against this 2: minSupported 1 gives
        // an optional prompt, 2 a forced one.
        Files.writeString(new File(APP, "version.json").toPath(), "{\"versionCode\": 2, \"versionName\": \"1.1\","
                + " \"notes\": \"n\", \"apkUrl\": \"https://campus.example/app/" + apk + "\", \"minSupported\": "
                + minSupported + "}");
        // Preferences start empty in each test, so the cooldown allows the fetch that onCreate
        // starts.
        activity = Robolectric.setupActivity(MainActivity.class);
        return awaitDialogAfter(null);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void optionalUpdateShowsLater() throws Exception {
        AlertDialog dialog = launch("u.apk", 1);
        assertEquals("Update available 1.1 n", text(dialog, R.id.updateTitle) + " "
                + text(dialog, R.id.updateVersion) + " " + text(dialog, R.id.updateNotes));
        assertTrue(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.updateLaterButton).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void forcedUpdateHasNoLaterAndCannotBeCancelled() throws Exception {
        AlertDialog dialog = launch("u.apk", 2);
        assertEquals(View.GONE, dialog.findViewById(R.id.updateLaterButton).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void updateNowDownloadsThenInstallsOrAsksForThePermission() throws Exception {
        AlertDialog dialog = launch("u.apk", 1);
        // With installs allowed, install() goes straight to the installer intent.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.findViewById(R.id.updateNowButton).performClick();
        Intent install = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.briririo.app.fileprovider/updates/update.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("apk bytes", Files.readString(new File(activity.getCacheDir(), "updates/update.apk").toPath()));
        // The card keeps its progress views, and the last posted percent is 100 because the full
        // length was read.
        assertTrue(dialog.findViewById(R.id.updateProgress).isShown());
        assertEquals("Downloading… 100%", text(dialog, R.id.updateProgressText));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // A second Update now downloads again; with installs refused, install() shows the
        // permission dialog instead.
        dialog.findViewById(R.id.updateNowButton).performClick();
        AlertDialog permission = awaitDialogAfter(dialog);
        assertEquals(activity.getString(R.string.update_perm_title), shadowOf(permission).getTitle());
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void failedDownloadShowsTheFailure() throws Exception {
        // No missing.apk is written under app/, so the download fails and the catch shows the
        // failure dialog.
        AlertDialog dialog = launch("missing.apk", 1);
        dialog.findViewById(R.id.updateNowButton).performClick();
        AlertDialog failed = awaitDialogAfter(dialog);
        assertEquals(activity.getString(R.string.update_failed_title), shadowOf(failed).getTitle());
    }
}
