/*
 * Keeps one content-access flag and an optional block reason in the app's private preference file,
 * so that an access check can record its outcome and any activity can later refuse to run.
 * markChecking and markBlocked both clear the flag, markAllowed sets it and drops the reason, and
 * finishIfBlocked reads the flag, shows the reason and sends the user back to MainActivity.
 */
package com.zalnolia.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public final class AccessGuard {

    private static final String PREFS_NAME = "SmartView";
    private static final String KEY_CONTENT_ALLOWED = "content_access_allowed_v1";
    private static final String KEY_BLOCK_REASON = "content_access_block_reason_v1";

    private AccessGuard() {}

    /**
     * Closes content while validation is pending; apply() writes to disk in the background, but
     * the in-memory values that later reads see change at once.
     */
    public static void markChecking(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_CONTENT_ALLOWED, false)
                .putString(KEY_BLOCK_REASON, "Aguarde a validacao do acesso.")
                .apply();
    }

    public static void markAllowed(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_CONTENT_ALLOWED, true)
                .remove(KEY_BLOCK_REASON)
                .apply();
    }

    /**
     * A null or blank reason is replaced by the generic message from cleanReason, and any other
     * text is stored trimmed.
     */
    public static void markBlocked(Context context, String reason) {
        prefs(context).edit()
                .putBoolean(KEY_CONTENT_ALLOWED, false)
                .putString(KEY_BLOCK_REASON, cleanReason(reason))
                .apply();
    }

    /**
     * Defaults to false, so a fresh install with no stored flag counts as blocked.
     */
    public static boolean isContentAllowed(Context context) {
        return prefs(context).getBoolean(KEY_CONTENT_ALLOWED, false);
    }

    public static String getBlockReason(Context context) {
        return prefs(context).getString(KEY_BLOCK_REASON,
                "Acesso nao liberado. Verifique status, vencimento ou conexao.");
    }

    /**
     * Returns true when the activity was finished, and callers should then stop their own setup;
     * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity on the back stack instead of
     * stacking a new one.
     */
    public static boolean finishIfBlocked(Activity activity) {
        if (isContentAllowed(activity)) return false;

        Toast.makeText(activity, getBlockReason(activity), Toast.LENGTH_LONG).show();
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    /**
     * Uses the application context so the same preference file is reached whatever Activity or
     * wrapper was passed.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String cleanReason(String reason) {
        if (reason == null || reason.trim().isEmpty()) {
            return "Acesso nao liberado. Verifique status, vencimento ou conexao.";
        }
        return reason.trim();
    }
}
