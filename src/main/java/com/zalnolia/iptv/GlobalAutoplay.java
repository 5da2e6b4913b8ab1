/*
 * Holds a process-wide pair of volatile values: setFlag marks that the next episode of one series
 * should play, and clear resets both values.
 */
package com.zalnolia.iptv;

public class GlobalAutoplay {
    public static volatile boolean shouldPlayNext = false;
    public static volatile String seriesId = "";

    public static void setFlag(String id) {
        shouldPlayNext = true;
        seriesId = id;
    }

    public static void clear() {
        shouldPlayNext = false;
        seriesId = "";
    }
}
