package com.melmelix.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.WebViewListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Capacitor WebView activity.
 *
 * - Deep links arrive as an intent extra (EXTRA_DEEPLINK), either at launch or via
 *   onNewIntent, and are loaded into the same Capacitor WebView.
 * - After each page load the bundled hog-shim script is injected.
 */
public class MainActivity extends BridgeActivity {

    /** Extra carrying a deep-link URL or path. */
    public static final String EXTRA_DEEPLINK = "hog_deeplink";

    /**
     * Shared by all instances of the activity, so the asset is read at most once per process
     * unless a read fails.
     */
    private static String shimCache;
    // Foreground state, exposed through isForeground().
    private static volatile boolean foreground = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register plugins before super.onCreate() so the bridge loads them.
        registerPlugin(HogPrintPlugin.class);
        super.onCreate(savedInstanceState);

        // Pre-create the notification channel.
        HogNotifier.ensureChannel(this);

        Bridge bridge = getBridge();

        // Route WebView file downloads through HogDownloadListener.
        bridge.getWebView().setDownloadListener(new HogDownloadListener(this));

        // Main-frame 4xx responses are left to render as served; only 5xx (and sub-resource
        // errors) go through Capacitor's default error handling.
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                if (request.isForMainFrame() && errorResponse.getStatusCode() < 500) {
                    return; // let the 4xx page render
                }
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });

        bridge.addWebViewListener(new WebViewListener() {
            @Override
            public void onPageLoaded(WebView webView) { injectShim(webView); }
        });

        // Back goes through the WebView history, except on the check-in, POS and login
        // screens (or with no history left), where it moves the app to the background.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                WebView wv = getBridge().getWebView();
                // getUrl() is null before the first load; the empty string matches none of the
                // screens and falls through to the history check.
                String url = wv.getUrl() == null ? "" : wv.getUrl();
                if (url.contains("/hog/checkin") || url.contains("/hog/pos_entry") || url.contains("/pos/ui") || url.contains("/web/login")) {
                    moveTaskToBack(true);
                } else if (wv.canGoBack()) {
                    wv.goBack();
                } else {
                    moveTaskToBack(true);
                }
            }
        });

        // Launched with a deep link → open it.
        handleDeeplink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent() calls return this one, not the
        // launch intent.
        setIntent(intent);
        handleDeeplink(intent); // intents delivered while the activity is running arrive here
    }

    @Override
    public void onResume() { super.onResume(); foreground = true; }

    @Override
    public void onPause() { foreground = false; super.onPause(); }

    /** Loads a deep link into the app's WebView. */
    private void handleDeeplink(Intent intent) {
        if (intent == null) return;
        String url = intent.getStringExtra(EXTRA_DEEPLINK);
        if (url == null || url.isEmpty()) return;
        intent.removeExtra(EXTRA_DEEPLINK); // consume so a re-delivered intent doesn't reload it

        // Accept a full same-origin URL, or a bare path.
        if (url.startsWith("/")) url = "https://portal.example" + url;
        // Accepts only the exact origin or the origin followed by "/", so a longer host name that
        // merely shares the prefix is rejected.
        if (!url.equals("https://portal.example") && !url.startsWith("https://portal.example/")) return;

        WebView wv = getBridge().getWebView();
        String cur = wv.getUrl();
        // The "http" prefix also matches https; a null URL or a non-http page such as about:blank
        // counts as nothing loaded yet.
        if (cur != null && cur.startsWith("http")) {
            // A page is already loaded → load the link right away.
            wv.loadUrl(url);
        } else {
            // Nothing loaded yet: wait ~0.9s before loading.
            final String target = url;
            // target is a final copy because url was reassigned above and the lambda needs an
            // effectively final variable.
            wv.postDelayed(() -> wv.loadUrl(target), 900);
        }
    }

    private void injectShim(WebView webView) {
        String url = webView.getUrl();
        // Null and non-http pages (about:blank, data:) get no shim.
        if (url == null || !url.startsWith("http")) return;
        String shim = loadShim();
        if (shim != null) webView.evaluateJavascript(shim, null);
    }

    private synchronized String loadShim() {
        // Only a successful read is cached; after a failure shimCache stays null and the next page
        // load tries again.
        if (shimCache != null) return shimCache;
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(getAssets().open("public/hog-shim.js"), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append('\n');
            shimCache = sb.toString();
        } catch (Exception e) { shimCache = null; }
        return shimCache;
    }

    /** True while the app is in the foreground. */
    public static boolean isForeground() { return foreground; }
}
