/*
 * Robolectric tests of MainActivity's wiring: the start page, plugin registration, the
 * notification channel and the download listener. Other tests cover deep links from EXTRA_DEEPLINK
 * at launch and through new intents, injection of the shim asset after page loads, back handling,
 * which HTTP errors reach Capacitor's listeners, the foreground flag and download queuing.
 * launch() keeps its controller, so later lifecycle and newIntent calls act on that activity.
 */
package com.melmelix.app;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.WebViewListener;
import com.melmelix.stubs.WebViewStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;

    /**
     * Each call builds a new activity and replaces controller, so the second launch in a test
     * takes over the lifecycle calls.
     */
    private MainActivity launch(String deeplink) {
        WebViewStandIn.install();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (deeplink != null) intent.putExtra(MainActivity.EXTRA_DEEPLINK, deeplink);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static WebView webView(MainActivity a) { return a.getBridge().getWebView(); }

    @Test
    public void launchOpensPortalWithPluginChannelAndDownloads() {
        MainActivity a = launch(null);
        assertEquals("https://portal.example", webView(a).getUrl());
        assertNotNull(a.getBridge().getPlugin("HogPrint"));
        NotificationChannel ch = a.getSystemService(NotificationManager.class).getNotificationChannel(HogNotifier.CHANNEL_ID);
        assertEquals(a.getString(R.string.notif_channel_name), ch.getName().toString());
        assertEquals(a.getString(R.string.notif_channel_desc), ch.getDescription());
        assertTrue(shadowOf(webView(a)).getDownloadListener() instanceof HogDownloadListener);
    }

    @Test
    public void deepLinkAtLaunchGetsPortalOriginAndIsConsumed() {
        // A path-only link is joined to the portal origin, and the extra is removed once used, so
        // a later read of the intent finds none.
        MainActivity a = launch("/hog/checkin");
        assertEquals("https://portal.example/hog/checkin", webView(a).getUrl());
        assertFalse(a.getIntent().hasExtra(MainActivity.EXTRA_DEEPLINK));
    }

    @Test
    public void deepLinkRefusesForeignOriginAndWaitsForAFirstPage() {
        MainActivity a = launch(null);
        // A host that only begins with the portal's host is a different origin and is refused, so
        // the check compares origins, not string prefixes.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_DEEPLINK, "https://portal.example.evil/x"));
        assertEquals("https://portal.example", webView(a).getUrl());

        // Away from the portal page, a valid link waits: it is unchanged after 899 ms of
        // main-looper time and loaded at exactly 900 ms.
        webView(a).loadUrl("about:blank");
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_DEEPLINK, "https://portal.example/pos/ui"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(899));
        assertEquals("about:blank", webView(a).getUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("https://portal.example/pos/ui", webView(a).getUrl());
    }

    @Test
    public void shimIsEvaluatedAfterHttpPageLoads() throws Exception {
        MainActivity a = launch(null);
        String shim;
        try (InputStream in = a.getAssets().open("public/hog-shim.js")) {
            shim = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        ShadowWebView wv = shadowOf(webView(a));
        // From here on, the shadow runs the client's page-start and page-finish callbacks for each
        // loadUrl, which is what sets off the injection.
        wv.performSuccessfulPageLoadClientCallbacks();
        webView(a).loadUrl("https://portal.example/web");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shim, wv.getLastEvaluatedJavascript());

        // A marker followed by an about:blank load shows that non-http pages get no shim, because
        // the last script stays the marker.
        webView(a).evaluateJavascript("marker", null);
        webView(a).loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("marker", wv.getLastEvaluatedJavascript());
    }

    @Test
    public void backLeavesKioskScreensAndOtherwiseGoesBack() {
        // On a /hog/pos_entry screen, back moves the task to the background even with history
        // behind it, and goBack isn't called.
        MainActivity a = launch("/hog/pos_entry");
        ShadowWebView wv = shadowOf(webView(a));
        wv.setCanGoBack(true);
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(a).isTaskMovedToBack());
        assertEquals(0, wv.getGoBackInvocations());

        MainActivity b = launch("/web/orders");
        shadowOf(webView(b)).setCanGoBack(true);
        // On an ordinary page, back walks the WebView history first and moves the task back only
        // once canGoBack is false.
        b.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView(b)).getGoBackInvocations());
        assertFalse(shadowOf(b).isTaskMovedToBack());
        shadowOf(webView(b)).setCanGoBack(false);
        b.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(b).isTaskMovedToBack());
    }

    @Test
    public void mainFrame4xxRendersAsServedOtherErrorsTakeCapacitorsPath() {
        MainActivity a = launch(null);
        // Counts the errors that reach Capacitor's listener: a main-frame 404 is left to render as
        // served, while a main-frame 502 and a subresource 404 both pass through.
        int[] seen = new int[1];
        a.getBridge().addWebViewListener(new WebViewListener() {
            @Override public void onReceivedHttpError(WebView webView) { seen[0]++; }
        });
        WebView wv = webView(a);
        shadowOf(wv).getWebViewClient().onReceivedHttpError(wv, request(true), response(404));
        assertEquals(0, seen[0]);
        shadowOf(wv).getWebViewClient().onReceivedHttpError(wv, request(true), response(502));
        assertEquals(1, seen[0]);
        shadowOf(wv).getWebViewClient().onReceivedHttpError(wv, request(false), response(404));
        assertEquals(2, seen[0]);
    }

    @Test
    public void foregroundFollowsResumeAndPause() {
        launch(null);
        // isForeground is static, process-wide state that resume and pause set.
        assertTrue(MainActivity.isForeground());
        controller.pause();
        assertFalse(MainActivity.isForeground());
        controller.resume();
        assertTrue(MainActivity.isForeground());
    }

    @Test
    public void portalDownloadIsQueuedWithSessionCookie() {
        MainActivity a = launch(null);
        // The cookie set for the portal origin must come back as a header on the queued request.
        CookieManager.getInstance().setCookie("https://portal.example", "session_id=abc");
        shadowOf(webView(a)).getDownloadListener().onDownloadStart("https://portal.example/report/badge.pdf",
                "HOG-UA", "attachment; filename=\"badge.pdf\"", "application/pdf", 1234);
        DownloadManager dm = a.getSystemService(DownloadManager.class);
        ShadowDownloadManager sdm = shadowOf(dm);
        assertEquals(1, sdm.getRequestCount());
        ShadowDownloadManager.ShadowRequest req = shadowOf(sdm.getRequest(0));
        assertTrue(req.getRequestHeaders().contains(Pair.create("Cookie", "session_id=abc")));
        assertTrue(req.getRequestHeaders().contains(Pair.create("User-Agent", "HOG-UA")));
        assertEquals("badge.pdf", req.getDestination().getLastPathSegment());
        assertTrue(req.getDestination().getPath().contains("/Download/"));

        // A blob: URL queues nothing, so the count stays at one.
        shadowOf(webView(a)).getDownloadListener().onDownloadStart("blob:https://portal.example/1f2e",
                "HOG-UA", null, "application/pdf", 10);
        assertEquals(1, sdm.getRequestCount());
    }

    /**
     * The tests vary only the frame flag; URL, method and headers are fixed.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return android.net.Uri.parse("https://portal.example/x"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), null);
    }
}
