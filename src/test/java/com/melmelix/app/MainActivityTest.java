package com.melmelix.app;

import android.content.Intent;
import android.webkit.WebView;

import com.melmelix.stubs.WebViewStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch(Intent intent) {
        WebViewStandIn.install();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void launchOpensPortal() {
        MainActivity a = launch(new Intent(Intent.ACTION_MAIN)).get();
        WebView wv = a.getBridge().getWebView();
        assertEquals("https://portal.example", wv.getUrl());
    }
}
