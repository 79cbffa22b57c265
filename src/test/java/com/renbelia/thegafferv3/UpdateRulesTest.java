/*
 * Checks `UpdateRules`' pure decisions on literal inputs, with no network or Android involved.
 * These are: version order and when an update is required, reading stamp JSON text, progress and
 * build plausibility, rollout buckets and holds, which web build to switch to, and which URLs
 * count as pinned HTTPS.
 */
package com.renbelia.thegafferv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateRulesTest {
    @Test
    public void versionsCompareNumericallyPerPart() {
        // Parts compare as numbers, so 10 beats 9, whereas string order would put "2.10.0" first.
        assertEquals(1, UpdateRules.compareVersions("2.10.0", "2.9.0"));
        assertEquals(-1, UpdateRules.compareVersions("2.9.0", "2.10.0"));
        // The expectations: a suffix after the number is ignored, an empty part equals 0, parts
        // past the third are ignored, and "v1" equals "0.0.0".
        assertEquals(0, UpdateRules.compareVersions("1.2.3-beta", "1.2.3"));
        assertEquals(0, UpdateRules.compareVersions("1..2", "1.0.2"));
        assertEquals(0, UpdateRules.compareVersions("1.2.3.9", "1.2.3.1"));
        assertEquals(0, UpdateRules.compareVersions("v1", "0.0.0"));

        // Only the last case is true. It is a three-part first argument above the second, with the
        // third below the first; a two-part or null first argument is always false.
        assertFalse(UpdateRules.updateRequired(null, "1.0.0", "1.0.0"));
        assertFalse(UpdateRules.updateRequired("2.0", "1.0.0", "1.0.0"));
        assertFalse(UpdateRules.updateRequired("2.0.0", "1.9.9", "2.0.0"));
        assertFalse(UpdateRules.updateRequired("2.0.0", "2.0.0", "1.0.0"));
        assertTrue(UpdateRules.updateRequired("2.0.0", "1.9.9", "1.10.0"));
    }

    @Test
    public void stampsProgressAndBuildsAreRead() {
        // Duplicate keys resolve to their first occurrence, spaces around the colon are allowed,
        // and a missing key or null text gives 0 or "".
        assertEquals(123, UpdateRules.buildOf("{\"build\": 123, \"build\": 456}"));
        assertEquals(0, UpdateRules.buildOf("{\"version\": \"1.2.3\"}"));
        assertEquals(0, UpdateRules.buildOf(null));
        assertEquals("1.2.3", UpdateRules.versionOf("{\"version\" : \"1.2.3\", \"version\": \"4.5.6\"}"));
        assertEquals("", UpdateRules.versionOf("{\"build\": 1}"));
        assertEquals("", UpdateRules.versionOf(null));

        // The share is rounded down and capped at 99 even when the download is complete: 512 of
        // 1024 gives 50, and 1024 of 1024 gives 99. A total of 0 gives 0.
        assertEquals(50, UpdateRules.percent(512, 1024));
        assertEquals(99, UpdateRules.percent(1024, 1024));
        assertEquals(0, UpdateRules.percent(5, 0));

        // 6,000,000 ms is minute 100; a day ahead is minute 1540.
        assertTrue(UpdateRules.plausibleBuild(1540, 6_000_000L));
        // One minute past the day-ahead limit fails, and build 0 fails at any time.
        assertFalse(UpdateRules.plausibleBuild(1541, 6_000_000L));
        assertFalse(UpdateRules.plausibleBuild(0, 6_000_000L));

        // Both comparisons are strict, so equal builds neither win nor count as newer.
        assertTrue(UpdateRules.downloadedBuildWins(5, 6));
        assertFalse(UpdateRules.downloadedBuildWins(5, 5));
        assertTrue(UpdateRules.siteIsNewer(6, 5));
        assertFalse(UpdateRules.siteIsNewer(5, 5));
        // Each byte becomes two lowercase digits read unsigned: 0 gives 00, -1 gives ff, 127 gives
        // 7f and -128 gives 80.
        assertEquals("00ff7f80", UpdateRules.hex(new byte[] {0, -1, 127, -128}));
    }

    @Test
    public void rolloutBucketsAndHolds() {
        // These fixed expected buckets catch any change to `bucketOf`'s arithmetic, and null must
        // land where "" does.
        assertEquals(99, UpdateRules.bucketOf("install-key-0001"));
        assertEquals(28, UpdateRules.bucketOf("abcdefgh"));
        assertEquals(UpdateRules.bucketOf(""), UpdateRules.bucketOf(null));

        // `held` is true when the second value is at or above the first and the third is 1; with a
        // third value of 0 nothing is held.
        assertFalse(UpdateRules.held(100, 99, 1));
        assertTrue(UpdateRules.held(0, 0, 1));
        assertFalse(UpdateRules.held(30, 29, 1));
        assertTrue(UpdateRules.held(30, 30, 1));
        assertFalse(UpdateRules.held(0, 0, 0));

        // Keys use letters, digits, "_" and "-". The 8-character key passes, while a 7-character
        // key, a 65-character key, a space or null all fail.
        assertTrue(UpdateRules.validInstallKey("aZ09_-aZ"));
        assertFalse(UpdateRules.validInstallKey("aZ09_-a"));
        assertFalse(UpdateRules.validInstallKey("a".repeat(65)));
        assertFalse(UpdateRules.validInstallKey("aZ09 -aZ"));
        assertFalse(UpdateRules.validInstallKey(null));
    }

    @Test
    public void webTargetTakesEachBranch() {
        // live, bundle, candidate, known announcement, announced (current), admitted
        assertEquals(12, UpdateRules.webTarget(10, 5, 12, false, 0, false));
        // Without a known announcement, a candidate equal to the live build gives 0, meaning no
        // switch.
        assertEquals(0, UpdateRules.webTarget(10, 5, 10, false, 0, false));
        // With an announcement, the announced build is taken when it is admitted or when it is the
        // candidate. An admitted announcement equal to the live build gives 0.
        assertEquals(0, UpdateRules.webTarget(10, 5, 12, true, 10, true));
        assertEquals(12, UpdateRules.webTarget(10, 5, 12, true, 12, false));
        assertEquals(7, UpdateRules.webTarget(10, 5, 8, true, 7, true));
        // Unadmitted and not the candidate, 7 gives 0, while 4, below the bundle build, gives
        // `REVERT_TO_BUNDLED`.
        assertEquals(0, UpdateRules.webTarget(10, 5, 8, true, 7, false));
        assertEquals(UpdateRules.REVERT_TO_BUNDLED, UpdateRules.webTarget(10, 5, 8, true, 4, false));
        // Once the live build is the bundle build, the same announcement gives 0 rather than
        // another revert.
        assertEquals(0, UpdateRules.webTarget(5, 5, 8, true, 4, false));
    }

    @Test
    public void onlyHttpsOnTheTwoFirstPartyHostsIsPinned() {
        // The host matches regardless of case, and a path and query are allowed.
        assertTrue(UpdateRules.pinnedHttps("https://" + UpdateRules.SITE_HOST + "/v3/stamp.json?t=1"));
        assertTrue(UpdateRules.pinnedHttps("https://ASSETS-STORE.example"));
        // Refused: null, plain http, other hosts, an explicit port, user info, a percent escape, a
        // fragment, and a host that only begins with `SITE_HOST`.
        for (String bad : new String[] {null, "http://" + UpdateRules.SITE_HOST + "/",
            "https://example.org/", "https://" + UpdateRules.SITE_HOST + ":8443/",
            "https://user@" + UpdateRules.BLOB_HOST + "/", "https://" + UpdateRules.BLOB_HOST + "/a%2e",
            "https://" + UpdateRules.BLOB_HOST + "/a#b", "https://" + UpdateRules.SITE_HOST + ".evil.example/"}) {
            assertFalse(bad, UpdateRules.pinnedHttps(bad));
        }
    }
}
