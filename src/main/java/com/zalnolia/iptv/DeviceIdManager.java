/*
 * Gives the device a persistent 16-digit uppercase hex id. getMacLikeId checks, in order, the main
 * preferences key, a file in the no-backup directory, a few older preference files and keys, then
 * ANDROID_ID, and generates a random id when none is valid. Whatever id it returns is written back
 * to both the preferences and the file, so either copy can restore the other. regenerateMacLikeId
 * and preserveMacLikeId replace the stored id through the same write path.
 */
package com.zalnolia.iptv;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class DeviceIdManager {
    private static final String PREFS_NAME = "SmartView";
    private static final String KEY_DEVICE_MAC_ID = "device_mac_id";
    private static final String BACKUP_FILE_NAME = "smartview_device_mac_id.txt";
    private static final int ID_HEX_LENGTH = 16;
    /**
     * Adding this to a smaller value sets a non-zero leading hex digit.
     */
    private static final long MIN_ALLOWED_VALUE = 0x1000000000000000L; // garante 16 hex chars
    private static final SecureRandom RANDOM = new SecureRandom();

    private DeviceIdManager() {
    }

    public static String getMacLikeId(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // An id of any case or with surrounding spaces is accepted, because normalize trims and
        // uppercases before validation.
        String savedId = normalize(prefs.getString(KEY_DEVICE_MAC_ID, ""));
        if (isValid(savedId)) {
            // Rewrites both copies even on a hit, so a missing backup file is recreated.
            persistEverywhere(appContext, savedId);
            return savedId;
        }

        String backupId = readBackupId(appContext);
        if (isValid(backupId)) {
            persistEverywhere(appContext, backupId);
            return backupId;
        }

        savedId = findLegacySavedId(appContext);
        if (isValid(savedId)) {
            persistEverywhere(appContext, savedId);
            return savedId;
        }

        // ANDROID_ID is used only when it forms exactly 16 hex digits after normalize.
        String androidId = normalize(Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        String generatedId = isValid(androidId) ? androidId : generateRandomId();
        persistEverywhere(appContext, generatedId);
        return generatedId;
    }

    public static String regenerateMacLikeId(Context context) {
        Context appContext = context.getApplicationContext();
        String current = getMacLikeId(appContext);
        String newId;
        // Loops until the new id differs from the current one, ignoring case.
        do {
            newId = generateRandomId();
        } while (newId.equalsIgnoreCase(current));

        persistEverywhere(appContext, newId);
        return newId;
    }

    /**
     * Grava o ID informado nas preferências e no arquivo de backup, se for válido.
     */
    public static void preserveMacLikeId(Context context, String id) {
        Context appContext = context.getApplicationContext();
        String normalizedId = normalize(id);
        if (!isValid(normalizedId)) return;
        persistEverywhere(appContext, normalizedId);
    }

    /**
     * A negative draw is negated and a small one raised, and "%016X" pads to 16 uppercase hex
     * digits: 0xABCDEF becomes 1000000000ABCDEF.
     */
    private static String generateRandomId() {
        long value = RANDOM.nextLong();
        if (value < 0) value = -value;
        if (value < MIN_ALLOWED_VALUE) value += MIN_ALLOWED_VALUE;
        return String.format(Locale.US, "%016X", value);
    }

    private static boolean isValid(String id) {
        // Exactly 16 characters from 0-9 and A-F, so lowercase input passes only after normalize.
        return id != null && id.matches("[0-9A-F]{" + ID_HEX_LENGTH + "}");
    }

    private static String normalize(String id) {
        return id == null ? "" : id.trim().toUpperCase(Locale.US);
    }

    private static void persistEverywhere(Context context, String id) {
        String safeId = normalize(id);
        // Invalid ids are dropped, so neither store is ever overwritten with a malformed value.
        if (!isValid(safeId)) return;

        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_DEVICE_MAC_ID, safeId)
                .apply();

        writeBackupId(context, safeId);
    }

    private static String readBackupId(Context context) {
        File file = new File(context.getNoBackupFilesDir(), BACKUP_FILE_NAME);
        if (!file.exists() || !file.isFile() || file.length() <= 0) return "";

        // Reads at most 64 bytes in a single read call, then trims and uppercases the text before
        // validation.
        byte[] buffer = new byte[(int) Math.min(file.length(), 64L)];
        try (FileInputStream fis = new FileInputStream(file)) {
            int read = fis.read(buffer);
            if (read <= 0) return "";
            return normalize(new String(buffer, 0, read, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return "";
        }
    }

    /**
     * Overwrites the file rather than appending to it, and any error is ignored, leaving the
     * preferences copy as the only store.
     */
    private static void writeBackupId(Context context, String id) {
        try {
            File dir = context.getNoBackupFilesDir();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(dir, BACKUP_FILE_NAME);
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(normalize(id).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Tenta recuperar um ID salvo em outras preferências ou chaves.
     * Não altera nada caso não encontre um valor válido.
     */
    private static String findLegacySavedId(Context context) {
        String[] prefsNames = new String[] {
                PREFS_NAME,
                "device",
                "prefs"
        };
        String[] possibleKeys = new String[] {
                KEY_DEVICE_MAC_ID,
                "mac",
                "mac_id",
                "device_id",
                "android_id",
                "id_device"
        };

        // Tries 3 preference files with 6 keys each in the listed order and returns the first
        // valid id.
        for (String prefsName : prefsNames) {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            for (String key : possibleKeys) {
                String id = normalize(prefs.getString(key, ""));
                if (isValid(id)) return id;
            }
        }

        return "";
    }
}
