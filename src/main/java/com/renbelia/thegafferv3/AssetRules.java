package com.renbelia.thegafferv3;

/** Pure URL policy for serving app assets. */
public final class AssetRules {
    /** The app's own asset origin served on-device. */
    static final String APP_ORIGIN = "https://appassets.androidplatform.net";

    private AssetRules() {
    }

    /** True only for a path made of safe segments (no "." or "..", no empty segment). */
    public static boolean safePath(String path) {
        // The character set alone still lets "..", "//" and a leading or trailing slash through;
        // the segment loop below rejects those.
        if (path == null || path.isEmpty() || !path.matches("[A-Za-z0-9_./-]+")) {
            return false;
        }
        // Limit -1 keeps trailing empty segments, so "a/b/" fails instead of passing as "a/b".
        for (String seg : path.split("/", -1)) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) {
                return false;
            }
        }
        return true;
    }

    /**
     * True only for an app page URL: it must sit under this app's own asset origin and contain
     * no backslash.
     */
    public static boolean isAppPage(String url) {
        return url != null
            && url.startsWith(APP_ORIGIN + "/assets/")
            && url.indexOf('\\') < 0;
    }
}
