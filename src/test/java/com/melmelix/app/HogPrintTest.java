/*
 * Robolectric tests of the print path. A plugin message is posted through Capacitor's JavaScript
 * bridge the way the page sends it, and the test follows the job through PrintSpooler down to the
 * bytes the USB connection receives. Other tests cover the rejection when no data is given, and
 * PdfPrintAdapter's handling of a cancelled signal and of a file that isn't a PDF. Each test
 * starts with a reset spooler and a newly launched MainActivity, and detaches the printer
 * afterwards.
 */
package com.melmelix.app;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJobInfo;
import android.util.Base64;

import com.getcapacitor.MessageHandler;
import com.melmelix.stubs.PrintSpooler;
import com.melmelix.stubs.UsbConnectionStandIn;
import com.melmelix.stubs.UsbPrinterStandIn;
import com.melmelix.stubs.WebViewStandIn;
import com.melmelix.usbprint.Prints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HogPrintTest {

    /**
     * Test PDFs go to the app's cache directory, the same directory the plugin writes its temp
     * file to.
     */
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    private ShadowWebView webView;

    @Before
    public void launch() {
        // Reset so that jobs and layoutPages left by an earlier test can't satisfy this test's
        // assertions.
        PrintSpooler.reset();
        WebViewStandIn.install();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = shadowOf(a.getBridge().getWebView());
    }

    @After
    public void unplug() { UsbPrinterStandIn.detach(); }

    /** Sends a plugin call as the shim does, and returns Capacitor's answer to the page. */
    private String call(String options) throws Exception {
        // The JSON mirrors a bridge message from the page: plugin HogPrint, method print,
        // callbackId 7, and the reply is found by that id.
        MessageHandler bridge = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"7\",\"pluginId\":\"HogPrint\","
                + "\"methodName\":\"print\",\"options\":" + options + "}");
        // Polls up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // because the plugin posts its print step to the UI thread and the reply comes back as
        // evaluated JavaScript; only the latest evaluation is checked.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"7\"")) return js;
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void portalPdfIsSpooledUnchangedAndReachesThePrinter() throws Exception {
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        byte[] pdf = Files.readAllBytes(Prints.pdf(new File(dir, "badge.pdf"), 2).toPath());
        // NO_WRAP keeps line breaks out of the base64, since a raw line break inside the JSON
        // string literal would break the message.
        String answer = call("{\"data\":\"" + Base64.encodeToString(pdf, Base64.NO_WRAP) + "\",\"name\":\"badge\"}");
        assertTrue(answer, answer.contains("\"success\":true"));
        assertEquals(Integer.valueOf(2), PrintSpooler.layoutPages);
        PrintSpooler.Job job = PrintSpooler.await(PrintSpooler.jobs.get(0));
        assertArrayEquals(pdf, Files.readAllBytes(job.pdf.toPath()));
        assertEquals("badge", job.info.getLabel());
        assertEquals(job.message, PrintJobInfo.STATE_COMPLETED, job.state());
        // 621 bytes per row is the A4 width of 4962 dots rounded up to whole bytes, (4962 + 7) /
        // 8, and one decoded page should arrive per PDF page.
        assertEquals(2, Prints.pages(UsbConnectionStandIn.received.toByteArray(), 621).size());
    }

    @Test
    public void callWithoutDataIsRejected() throws Exception {
        String answer = call("{\"name\":\"x\"}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("PDF data is required"));
        assertTrue(PrintSpooler.jobs.isEmpty());
    }

    @Test
    public void adapterHonoursCancelAndUnreadableFiles() throws Exception {
        File pdf = Prints.pdf(new File(dir, "a.pdf"), 3);
        PrintAttributes a4 = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        // One-element arrays let the anonymous callbacks hand results back: laid[0] gets the
        // layout info, cancelled[0] the layout cancel, cancelled[1] the write cancel.
        PrintDocumentInfo[] laid = new PrintDocumentInfo[1];
        boolean[] cancelled = new boolean[2];
        PrintDocumentAdapter.LayoutResultCallback layout = new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { laid[0] = info; }
            @Override public void onLayoutCancelled() { cancelled[0] = true; }
        };
        // A signal already cancelled before onLayout must end in onLayoutCancelled.
        CancellationSignal cancel = new CancellationSignal();
        cancel.cancel();
        new PdfPrintAdapter(pdf).onLayout(null, a4, cancel, layout, new Bundle());
        assertTrue(cancelled[0]);

        File junk = new File(dir, "junk.pdf");
        // Three bytes that aren't a PDF still finish layout, with an unknown page count rather
        // than a failure.
        Files.write(junk.toPath(), new byte[] { 'n', 'o', 't' });
        new PdfPrintAdapter(junk).onLayout(null, a4, new CancellationSignal(), layout, new Bundle());
        assertEquals(PrintDocumentInfo.PAGE_COUNT_UNKNOWN, laid[0].getPageCount());

        File out = new File(dir, "out.pdf");
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE)) {
            // The already-cancelled signal is reused, so onWrite reports a cancel and out.pdf
            // stays at zero bytes.
            new PdfPrintAdapter(pdf).onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, cancel,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override public void onWriteCancelled() { cancelled[1] = true; }
                    });
        }
        assertTrue(cancelled[1]);
        assertEquals(0, out.length());
    }
}
