/*
 * Fixes page progress at 100, unlike Android's WebView, which reports the current page's actual
 * load progress.
 */
package com.melmelix.stubs;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView bits Capacitor needs that Robolectric lacks: a page counts as fully
 * loaded (progress 100, so Capacitor's WebViewClient tells its listeners), and an installed WebView
 * package new enough for Capacitor's check.
 */
@Implements(WebView.class)
public class WebViewStandIn extends ShadowWebView {

    @Implementation
    protected int getProgress() { return 100; }

    /** Installs the WebView package; called before an activity with a WebView starts. */
    public static void install() {
        PackageInfo p = new PackageInfo();
        p.packageName = "com.google.android.webview";
        p.versionName = "120.0.6099.230";
        setCurrentWebViewPackage(p);
    }
}
