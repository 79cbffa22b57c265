/*
 * Launches the app under Robolectric as the launcher would, then checks the WebView that
 * `MainActivity` builds. It covers the home URL, script, the notification request, what the client
 * serves and which navigations it blocks. `NoticeTest` reuses `launch` to reach the bridge.
 */
package com.renbelia.thegafferv3;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** The app's start: the activity that the manifest's launcher intent names. */
    static WebView launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Taking the class from the launch intent also proves that the manifest points the
        // launcher at this activity. `setup` runs the lifecycle through resume, so `onCreate` has
        // finished.
        Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
            .setup().get();
        // The WebView is the content frame's first child because `onCreate` hands it straight to
        // `setContentView`.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Only `getUrl` is read by `MainActivity`'s client. The other methods return fixed values that
     * nothing checks.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launcherOpensTheGameServedFromTheAppsOwnAssets() throws Exception {
        WebView web = launch();
        String assets = AssetRules.APP_ORIGIN + "/assets/";
        assertEquals(assets + "index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // This holds only when Robolectric runs at API 33 or higher, since `onCreate` skips the
        // request below that.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
            shadowOf((Activity) web.getContext()).getLastRequestedPermission().requestedPermissions);

        WebViewClient client = shadowOf(web).getWebViewClient();
        var page = client.shouldInterceptRequest(web, request(assets + "index.html"));
        assertEquals("text/html", page.getMimeType());
        // This reads the real index.html from the assets, so the test also depends on that file's
        // content.
        assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<html>"));
        // index.html exists, so this 404 comes from the path rule. "missing.html" reaches the 404
        // through the `IOException` instead.
        assertEquals(404, client.shouldInterceptRequest(web, request(assets + "x/../index.html"))
            .getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, request(assets + "missing.html"))
            .getStatusCode());
        // Null means the WebView loads the outside script on its own.
        assertNull(client.shouldInterceptRequest(web, request("https://example.org/a.js")));

        // False lets the app page load. True stops the WebView leaving for the outside site.
        assertFalse(client.shouldOverrideUrlLoading(web, request(assets + "index.html")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/")));
    }
}
