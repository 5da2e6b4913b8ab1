/*
 * Gives the User-Agent for streams from a preference key, using a fixed VLC-style value when the
 * stored one is missing, blank or unreadable.
 */
package com.zalnolia.iptv;

import android.content.Context;

/**
 * User-Agent usado nos streams, lido de SharedPreferences.
 */
public final class StreamUserAgent {

    private static final String KEY = "user_agent_stream";

    private static final String PREFS = "SmartView";

    private static final String DEFAULT_UA = "VLC/3.0.18 LibVLC/3.0.18";

    private StreamUserAgent() {
    }

    public static String get(Context c) {
        try {
            String v = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY, DEFAULT_UA);
            if (v == null) return DEFAULT_UA;
            // Trimming means a value of only spaces also falls back to the default.
            v = v.trim();
            return v.isEmpty() ? DEFAULT_UA : v;
        } catch (Exception e) {
            return DEFAULT_UA;
        }
    }
}
