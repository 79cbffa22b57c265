/*
 * Shows the game in a single WebView and serves it from the APK's own assets. `onCreate` registers
 * the bridge before `loadUrl`, so script on the first page can already call it. Every request goes
 * through `serve`: URLs under `ASSETS` become asset files, and a path that `AssetRules` refuses or
 * a file that is absent gets a 404. Any other URL returns null and is left to the WebView, and
 * navigation to anything that is not an app page is blocked. `Bridge` passes scheduling calls to
 * `NoticeReceiver` and stores the page's language in the "gaffer" preferences.
 */
package com.renbelia.thegafferv3;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.URLConnection;

/** The game screen: the web layer in a WebView, served from the app's own assets. */
public final class MainActivity extends Activity {
    /**
     * `serve` strips the "/assets/" part of the path to find the asset name, so `APP_ORIGIN` +
     * "/assets/js/a.js" opens "js/a.js".
     */
    static final String ASSETS = AssetRules.APP_ORIGIN + "/assets/";
    static final String HOME = ASSETS + "index.html";
    /** The name the web layer calls the app by. */
    static final String BRIDGE = "Gaffer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView web = new WebView(this);
        // The game and every `Bridge` call need script.
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                // A null answer lets the WebView fetch the URL itself.
                return serve(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // True keeps the WebView where it is.
                return !AssetRules.isAppPage(request.getUrl().toString());
            }
        });
        // The bridge keeps the application context, not this activity.
        web.addJavascriptInterface(new Bridge(getApplicationContext()), BRIDGE);
        setContentView(web);
        web.loadUrl(HOME);
        // `POST_NOTIFICATIONS` is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    /** An asset for a URL under ASSETS, 404 when unsafe or missing; null leaves other URLs alone. */
    private WebResourceResponse serve(Uri url) {
        if (!url.toString().startsWith(ASSETS)) {
            return null;
        }
        // `getPath` is the decoded path, so `safePath` sees escapes already turned into
        // characters. For example, ".../assets/x/../index.html" gives "x/../index.html", which is
        // refused.
        String path = url.getPath().substring("/assets/".length());
        if (AssetRules.safePath(path)) {
            try {
                // The MIME type comes from the file name's extension and is null for an unknown
                // one. The opened asset stream becomes the response body.
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), "UTF-8",
                    getAssets().open(path));
            } catch (IOException missing) {
                // Falls through to 404.
            }
        }
        // This constructor carries a status code. The body and headers are null.
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", null, null);
    }

    /** The web layer's link to the match-day notices; NoticeReceiver checks the arguments. */
    static final class Bridge {
        private final Context context;

        Bridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public boolean schedule(String kind, String title, String body, long at) {
            // `NoticeTest` shows false for an unknown kind or a blank title, and in that case no
            // alarm is set.
            return NoticeReceiver.schedule(context, kind, title, body, at);
        }

        @JavascriptInterface
        public void cancel() {
            NoticeReceiver.cancel(context);
        }

        /** The app language, read by NoticeReceiver for the channel name. */
        @JavascriptInterface
        public void setLang(String lang) {
            // `apply` writes in the background, so the value is visible in memory at once but may
            // reach disk later.
            context.getSharedPreferences("gaffer", Context.MODE_PRIVATE).edit()
                .putString("lang", lang).apply();
        }
    }
}
