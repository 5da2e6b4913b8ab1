/*
 * Checks that DeviceIdManager keeps one id of 16 uppercase hexadecimal characters for the app. The
 * id is mirrored in the SmartView preference and in a text file in the no-backup directory, so
 * either copy can rebuild the other. The tests wipe or corrupt one copy at a time, call
 * getMacLikeId, and then read both copies back. They also cover regeneration, a legacy key and
 * preserveMacLikeId.
 */
package com.zalnolia.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdManagerTest {

    private final Context app = TestSupport.app();

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private File backup() {
        return new File(app.getNoBackupFilesDir(), "smartview_device_mac_id.txt");
    }

    /**
     * Files.readAllBytes throws when the file is absent, so each check here also proves that the
     * file copy exists.
     */
    private String backupText() throws Exception {
        return new String(Files.readAllBytes(backup().toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void idIsKeptAcrossCallsAndEachStoreRestoresTheOther() throws Exception {
        String id = DeviceIdManager.getMacLikeId(app);
        assertTrue(id, id.matches("[0-9A-F]{16}"));
        assertEquals(id, DeviceIdManager.getMacLikeId(app));
        assertEquals(id, prefs("SmartView").getString("device_mac_id", ""));
        assertEquals(id, backupText());

        // Clearing only the preferences leaves the file as the sole copy, and the next call must
        // write the id back into the preference.
        prefs("SmartView").edit().clear().commit();
        assertEquals(id, DeviceIdManager.getMacLikeId(app));
        assertEquals(id, prefs("SmartView").getString("device_mac_id", ""));

        // delete() returning true confirms that the file existed, so the call below has to rebuild
        // it from the preference.
        assertTrue(backup().delete());
        assertEquals(id, DeviceIdManager.getMacLikeId(app));
        assertEquals(id, backupText());

        String novo = DeviceIdManager.regenerateMacLikeId(app);
        assertTrue(novo, novo.matches("[0-9A-F]{16}"));
        assertNotEquals(id, novo);
        assertEquals(novo, DeviceIdManager.getMacLikeId(app));
        assertEquals(novo, backupText());
    }

    @Test
    public void legacyKeysAndPreservedIdsAreNormalizedWhileInvalidOnesAreIgnored() throws Exception {
        // A legacy id stored under "device_id" in the "prefs" file, padded with spaces and in
        // lower case, is trimmed and upper-cased into both copies.
        prefs("prefs").edit().putString("device_id", " 00aa11bb22cc33dd ").commit();
        assertEquals("00AA11BB22CC33DD", DeviceIdManager.getMacLikeId(app));
        assertEquals("00AA11BB22CC33DD", backupText());

        // "12345" has 5 characters, not the 16 the pattern needs, so it changes nothing, while the
        // next call replaces the id.
        DeviceIdManager.preserveMacLikeId(app, "12345");
        DeviceIdManager.preserveMacLikeId(app, "abcdef0123456789");
        assertEquals("ABCDEF0123456789", DeviceIdManager.getMacLikeId(app));

        // A damaged preference falls back to the backup file.
        prefs("SmartView").edit().putString("device_mac_id", "XYZ").commit();
        assertEquals("ABCDEF0123456789", DeviceIdManager.getMacLikeId(app));
    }
}
