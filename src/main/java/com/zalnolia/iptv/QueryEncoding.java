package com.zalnolia.iptv;

import java.net.URLEncoder;

/**
 * Encoding for the credentials the screens put in player_api.php query strings.
 */
final class QueryEncoding {

    private QueryEncoding() {
    }

    /** Form encoding for the query string: "a&b c" gives "a%26b+c". */
    static String encode(String raw) {
        try { return URLEncoder.encode(raw, "UTF-8"); } catch (Exception e) { return raw; }
    }
}
