/*
 * Fixes the two `AssetRules` checks that `MainActivity` depends on: which relative paths `serve`
 * may open, and which URLs the WebView may navigate to.
 */
package com.renbelia.thegafferv3;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AssetRulesTest {
    @Test
    public void safePathTakesOnlySafeSegments() {
        assertTrue(AssetRules.safePath("js/app-1.min.js"));
        // Each rejected path blurs the assets folder in its own way: dot segments, an empty
        // segment, a leading, trailing or doubled slash, a space, a percent escape or a backslash.
        for (String bad : new String[] {null, "", ".", "a/../b", "./a", "/a", "a/", "a//b",
            "a b", "a%2e", "a\\b"}) {
            assertFalse(bad, AssetRules.safePath(bad));
        }
    }

    @Test
    public void isAppPageTakesOnlyTheAppsOwnPages() {
        assertTrue(AssetRules.isAppPage(AssetRules.APP_ORIGIN + "/assets/index.html"));
        assertFalse(AssetRules.isAppPage("https://example.org/assets/index.html"));
        // A host suffix after `APP_ORIGIN` must fail, so the origin check is not a bare string
        // prefix.
        assertFalse(AssetRules.isAppPage(AssetRules.APP_ORIGIN + ".example.org/assets/a"));
        assertFalse(AssetRules.isAppPage(AssetRules.APP_ORIGIN + "/assets/a\\..\\b"));
        assertFalse(AssetRules.isAppPage(null));
    }
}
