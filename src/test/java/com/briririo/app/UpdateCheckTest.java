package com.briririo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briririo.app.UpdateCheck.Decision;
import org.junit.Test;

/**
 * Plain JUnit tests, with no Android runtime, of UpdateCheck's manifest parser, its update
 * decision and its check cooldown.
 */
public class UpdateCheckTest {
    /**
     * A valid https apkUrl member. It is joined into manifests that should pass, or fail on other
     * grounds.
     */
    private static final String APK = "\"apkUrl\":\"https://campus.example/app/a.apk\"";

    private static UpdateCheck.Info parse(String members) {
        return UpdateCheck.parse("{" + members + "}");
    }

    @Test
    public void parsesAValidManifestSkippingNestedValues() {
        UpdateCheck.Info info = UpdateCheck.parse(" {\"versionName\":\"1.\\u0032\", \"versionCode\": 17.0,\n"
                + "\"extra\":{\"a\":[\"}\"]}, " + APK + ", \"notes\":\"x\\ny\", \"minSupported\":16}");
        assertEquals(17, info.versionCode);
        assertEquals("1.2", info.versionName);
        assertEquals("https://campus.example/app/a.apk", info.apkUrl);
        assertEquals("x\ny", info.notes);
        assertEquals(16, info.minSupported);
        // Without minSupported, the field reads 0.
        assertEquals(0, parse("\"versionCode\":2," + APK).minSupported);
    }

    @Test
    public void rejectsBadManifests() {
        // Rejected in turn: an http apkUrl, a quoted versionCode, a fractional one, no
        // versionCode, a missing comma and null input.
        assertNull(parse("\"versionCode\":2,\"apkUrl\":\"http://campus.example/a.apk\""));
        assertNull(parse("\"versionCode\":\"2\"," + APK));
        assertNull(parse("\"versionCode\":2.5," + APK));
        assertNull(parse(APK));
        assertNull(UpdateCheck.parse("{\"versionCode\":2 " + APK + "}"));
        assertNull(UpdateCheck.parse(null));
    }

    @Test
    public void decidesNoneOptionalOrForced() {
        UpdateCheck.Info info = parse("\"versionCode\":5," + APK + ",\"minSupported\":4");
        assertEquals(Decision.NONE, UpdateCheck.decide(null, 1));
        assertEquals(Decision.NONE, UpdateCheck.decide(info, 5));
        // Against versionCode 5 and minSupported 4, installed 4 gives OPTIONAL and installed 3
        // gives FORCED.
        assertEquals(Decision.OPTIONAL, UpdateCheck.decide(info, 4));
        assertEquals(Decision.FORCED, UpdateCheck.decide(info, 3));
        UpdateCheck.Info notNewer = parse("\"versionCode\":3," + APK + ",\"minSupported\":9");
        // A manifest not newer than the install gives NONE even when its minSupported is higher.
        assertEquals(Decision.NONE, UpdateCheck.decide(notNewer, 3));
    }

    @Test
    public void checksWhenNeverCheckedClockWentBackOrFourHoursPassed() {
        assertTrue(UpdateCheck.shouldCheckNow(0, 5));
        // A last check later than now, as after a clock change, allows a check. Exactly one
        // interval counts as passed.
        assertTrue(UpdateCheck.shouldCheckNow(10_000, 9_999));
        assertTrue(UpdateCheck.shouldCheckNow(1_000, 1_000 + UpdateCheck.CHECK_INTERVAL_MS));
        assertFalse(UpdateCheck.shouldCheckNow(1_000, 999 + UpdateCheck.CHECK_INTERVAL_MS));
    }
}
