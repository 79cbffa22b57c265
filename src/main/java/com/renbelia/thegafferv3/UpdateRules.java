package com.renbelia.thegafferv3;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure update policy (rollout bucket, version comparison, host pinning). */
final class UpdateRules {
    /** First-party site host. */
    static final String SITE_HOST = "www.game-site.example";
    /** First-party asset storage host. */
    static final String BLOB_HOST = "assets-store.example";

    private UpdateRules() {}

    /** The "build" number from a JSON stamp, or 0 when absent. */
    static long buildOf(String stamp) {
        if (stamp == null) return 0L;
        Matcher m = BUILD.matcher(stamp);
        // At most 15 digits keeps parseLong well inside the long range, so it cannot throw. Only
        // the first "build" match counts.
        return m.find() ? Long.parseLong(m.group(1)) : 0L;
    }

    private static final Pattern BUILD =
        Pattern.compile("\"build\"\\s*:\\s*(\\d{1,15})");

    /** Only a strictly fresher build replaces the one already kept. */
    static boolean downloadedBuildWins(long current, long candidate) {
        // Equal builds do not replace the kept one.
        return candidate > current;
    }

    /** The site copy is live only when it is strictly newer than what this phone shows. */
    static boolean siteIsNewer(long site, long current) {
        return site > current;
    }

    /** Download progress as 0..99. */
    static int percent(long done, long total) {
        if (total <= 0) return 0;
        // Capped at 99 so 100 only appears once the caller finishes: 512 of 1024 gives 50, done
        // equal to total gives 99.
        return (int) Math.max(0, Math.min(99, done * 100 / total));
    }

    /** The "version" (x.y.z) from a JSON stamp, or "" when absent. */
    static String versionOf(String stamp) {
        if (stamp == null) return "";
        Matcher m = VERSION.matcher(stamp);
        return m.find() ? m.group(1) : "";
    }

    private static final Pattern VERSION =
        Pattern.compile("\"version\"\\s*:\\s*\"(\\d{1,3}\\.\\d{1,3}\\.\\d{1,4})\"");

    /** A build (in minutes since the epoch) is plausible when positive and at most a day ahead of now. */
    static boolean plausibleBuild(long build, long nowMillis) {
        long minutes = nowMillis / 60000L;
        // 6,000,000 ms is 100 minutes, so builds 1..1540 pass.
        return build > 0 && build <= minutes + 24L * 60L;
    }

    /** Only an HTTPS URL on one of the two first-party hosts passes. */
    static boolean pinnedHttps(String url) {
        if (url == null) return false;
        // The host group has no ':' or '@', so a port or user info fails the match; the path
        // allows no '%' or '#'.
        Matcher m =
            Pattern.compile("^https://([A-Za-z0-9.-]+)(/[A-Za-z0-9._/?=&-]*)?$").matcher(url);
        if (!m.matches()) return false;
        String host = m.group(1).toLowerCase(Locale.ROOT);
        return host.equals(SITE_HOST) || host.equals(BLOB_HOST);
    }

    /** Stable 0..99 rollout bucket for this install: 32-bit FNV-1a over a prefixed key. */
    static int bucketOf(String key) {
        // A null key is treated as "" so this never throws.
        String source = "gaffer-v3-rollout:" + (key == null ? "" : key);
        long hash = 0x811C9DC5L;
        for (int i = 0; i < source.length(); i += 1) {
            // Only the low byte of each char is hashed. The long overflows freely, but the low 32
            // bits match 32-bit FNV-1a, and those are all that is kept.
            hash = (hash ^ (source.charAt(i) & 0xFF)) * 0x01000193L;
        }
        // Masking keeps the value non-negative before the modulo, so the result is 0..99.
        return (int) ((hash & 0xFFFFFFFFL) % 100);
    }

    /** The install key is app-generated; accept only its own alphabet. */
    static boolean validInstallKey(String key) {
        return key != null && key.matches("[A-Za-z0-9_-]{8,64}");
    }

    /**
     * Staged rollout: hold the build while the published percentage is below 100 and this
     * install's bucket is at or above it.
     */
    static boolean held(int percent, int bucket, long build) {
        // 100 never holds; 0 holds every bucket; 30 lets buckets 0..29 through. A build of 0 or
        // less is never held.
        return build > 0 && percent < 100 && bucket >= percent;
    }

    /** True when the newer of the app version and the bundle version is below a well-formed minimum. */
    static boolean updateRequired(String minimum, String version, String bundle) {
        // A missing or malformed minimum never forces an update.
        if (minimum == null || !minimum.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,4}")) return false;
        // Takes the higher of the app and bundle versions; when they are equal, the app version is
        // used.
        String local = compareVersions(version, bundle) < 0 ? bundle : version;
        return compareVersions(local, minimum) < 0;
    }

    /**
     * Web build to switch to: 0 for none, a build number to navigate to, or REVERT_TO_BUNDLED
     * when the bundled web layer should be used again.
     */
    static long webTarget(long live, long bundle, long candidate, boolean knownAnnouncement,
                          long current, boolean admitted) {
        // With no known announcement, any candidate above the live build is taken.
        if (!knownAnnouncement) return candidate > live ? candidate : 0;
        if (live == current) return 0;                                    // already in effect
        // The announced build is the candidate and newer than live.
        if (candidate == current && candidate > live) return candidate;
        // An announced build above the bundled one is used only when this install is admitted.
        if (current > bundle) return admitted ? current : 0;
        // The announcement is at or below the bundled layer while a newer web build is live, so go
        // back.
        return live > bundle ? REVERT_TO_BUNDLED : 0;
    }

    /** webTarget sentinel: go back to the bundled web layer. */
    static final long REVERT_TO_BUNDLED = -1;

    /** Numeric per-component comparison, so 2.10.0 > 2.9.0 (string order gets it backwards). */
    static int compareVersions(String a, String b) {
        long[] pa = parts(a);
        long[] pb = parts(b);
        for (int i = 0; i < 3; i += 1) {
            // Only three components count; a fourth is ignored.
            if (pa[i] != pb[i]) return pa[i] < pb[i] ? -1 : 1;
        }
        return 0;
    }

    private static long[] parts(String version) {
        long[] out = new long[3];
        // Anything not starting with digits reads as 0.0.0. A suffix such as "-beta" is cut off,
        // and an empty part ("1..2") counts as 0.
        if (version == null || !version.matches("\\d{1,6}(\\.\\d{1,6}){0,2}.*")) return out;
        String[] digits = version.replaceAll("[^0-9.].*$", "").split("\\.");
        for (int i = 0; i < 3 && i < digits.length; i += 1) {
            out[i] = digits[i].isEmpty() ? 0 : Long.parseLong(digits[i]);
        }
        return out;
    }

    /** Lower-case hex of the given bytes. */
    static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        // The mask gives 0..255, so each byte is exactly two digits, e.g. -1 becomes "ff".
        for (byte b : data) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return out.toString();
    }
}
