/*
 * Hands the WebView's http and https downloads to DownloadManager, carrying the page's user agent
 * and the WebView's cookies for that URL, and saves them into public Downloads with a notification
 * on completion. The context is kept only to reach the download service.
 */
package com.melmelix.app;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/**
 * Hands the WebView's http(s) downloads to DownloadManager, with the portal session's cookies.
 * blob: and data: URLs are not DownloadManager's to fetch; the shim takes PDFs held that way.
 */
public class HogDownloadListener implements DownloadListener {

    private final Context ctx;

    public HogDownloadListener(Context ctx) { this.ctx = ctx; }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        if (!URLUtil.isHttpUrl(url) && !URLUtil.isHttpsUrl(url)) return;
        // The name prefers the Content-Disposition filename, so attachment; filename="badge.pdf"
        // yields badge.pdf, and it serves as both the notification title and the saved file's
        // name.
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimetype)
                .addRequestHeader("User-Agent", userAgent)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        // DownloadManager fetches outside the WebView, so the session reaches the server only
        // through this header; when getCookie finds nothing it returns null and the header is left
        // off.
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) req.addRequestHeader("Cookie", cookies);
        ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(req);
    }
}
