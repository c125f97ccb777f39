/*
 * Robolectric tests of the USB print service as seen through PrintSpooler. They cover printer
 * discovery before and after a device attach, a duplex job with copies decoded side by side,
 * failure with no printer, the USB permission prompt, and cancelling while waiting and while
 * sending. Every test resets the spooler first and detaches the printer after. print() queues a
 * fresh PDF from Prints whose page k carries k squares, which is how the side checks tell pages
 * apart.
 */
package com.melmelix.usbprint;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;

import com.melmelix.stubs.PrintSpooler;
import com.melmelix.stubs.UsbConnectionStandIn;
import com.melmelix.stubs.UsbPrinterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrotherPrintServiceTest {

    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void spooler() { PrintSpooler.reset(); }

    @After
    public void unplug() { UsbPrinterStandIn.detach(); }

    private PrintSpooler.Job print(int pages, int copies, PrintAttributes.MediaSize size, int duplex) throws Exception {
        return PrintSpooler.queue(Prints.pdf(new File(dir, "job.pdf"), pages), "Badge \"7\"", copies, size, duplex);
    }

    /**
     * Takes the first listed printer; the tests expect exactly one.
     */
    private static PrinterInfo printer() { return PrintSpooler.printers.values().iterator().next(); }

    @Test
    public void discoveryFollowsTheUsbPrinter() throws Exception {
        // With no device attached, the service still lists one printer, marked unavailable.
        PrintSpooler.bind();
        assertEquals("Brother (USB)", printer().getName());
        assertEquals(PrinterInfo.STATUS_UNAVAILABLE, printer().getStatus());

        UsbPrinterStandIn.attach("HL-L2350DW series", false);
        // The attach broadcast updates that same entry rather than adding a second one, which now
        // shows the device's product name and is idle.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        PrintSpooler.idle();
        assertEquals(1, PrintSpooler.printers.size());
        assertEquals("Brother HL-L2350DW series (USB)", printer().getName());
        assertEquals(PrinterInfo.STATUS_IDLE, printer().getStatus());
    }

    @Test
    public void jobPrintsCopiesWithDuplexPadAndRotatedBacks() throws Exception {
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        PrintSpooler.Job job = PrintSpooler.await(print(3, 2, PrintAttributes.MediaSize.ISO_A5,
                PrintAttributes.DUPLEX_MODE_LONG_EDGE));
        assertEquals(job.message, PrintJobInfo.STATE_COMPLETED, job.state());

        byte[] bytes = UsbConnectionStandIn.received.toByteArray();
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertArrayEquals(new byte[128], java.util.Arrays.copyOf(bytes, 128));
        // After 128 zero bytes comes the PJL header, where each double quote in the job name
        // becomes a space, so Badge "7" appears as Badge  7 with a trailing space.
        assertTrue(text.startsWith("\033%-12345X@PJL\n@PJL JOB NAME=\"Badge  7 \"\n", 128));
        assertTrue(text.contains("@PJL SET PAPER = A5\n") && text.contains("\033&l1X\033&l2S"));
        // The stream ends with a form feed and a PJL EOJ that carries the same cleaned name.
        assertTrue(text.endsWith("\f\033%-12345X@PJL\n@PJL EOJ NAME=\"Badge  7 \"\n\033%-12345X\n"));

        PrintEngine.Paper a5 = PrintEngine.paperFor(PrintAttributes.MediaSize.ISO_A5);
        int rowBytes = (a5.widthPx + 7) / 8;
        List<List<byte[]>> sides = Prints.pages(bytes, rowBytes);
        // Three pages times two copies is six sides, plus one blank pad side; there is none after
        // the last copy.
        assertEquals(7, sides.size());
        // Fronts carry their squares at the top left, long-edge backs turned to the bottom right;
        // side 3 pads the odd page count so the second copy starts on a new sheet.
        int[] squares = { 1, 2, 3, 0, 1, 2, 3 };
        // Mirrors the fit of the 595 × 842 point page: the smaller ratio scales it and the
        // remaining space is split evenly, and 54 points down is the middle of each square, which
        // spans 36 to 72 points.
        float scale = Math.min(a5.widthPx / 595f, a5.heightPx / 842f);
        int y = Math.round(54 * scale + (a5.heightPx - 842 * scale) / 2);
        for (int s = 0; s < 7; s++) {
            List<byte[]> rows = sides.get(s);
            assertEquals(a5.heightPx, rows.size());
            boolean back = s % 2 == 1;
            // Backs are turned 180 degrees, so both the row and the byte column are mirrored.
            byte[] row = rows.get(back ? a5.heightPx - 1 - y : y);
            for (int k = 0; k < 3; k++) {
                // Square k is centred 54 + 72k points from the left; a band of eight bytes around
                // it, c − 4 to c + 4, must be inked only while k is below that side's square
                // count.
                int c = Math.round(((54 + 72 * k) * scale + (a5.widthPx - 595 * scale) / 2) / 8);
                if (back) c = rowBytes - 1 - c;
                assertEquals("side " + s + " square " + k, k < squares[s], Prints.inked(row, c - 4, c + 4));
            }
        }
    }

    @Test
    public void jobFailsWithoutPrinter() throws Exception {
        // With nothing attached, the job fails with the service's own message.
        PrintSpooler.Job job = PrintSpooler.await(print(1, 1, PrintAttributes.MediaSize.ISO_A4,
                PrintAttributes.DUPLEX_MODE_NONE));
        assertEquals(PrintJobInfo.STATE_FAILED, job.state());
        assertEquals("الطابعة غير موصولة بالكيبل", job.message);
    }

    @Test
    public void jobWaitsForThePermissionAnswer() throws Exception {
        UsbPrinterStandIn.attach("HL-L2350DW series", false);
        PrintSpooler.Job refused = print(1, 1, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
        // A refused permission fails the job with nothing sent, and a later grant prints one A4
        // page of 621-byte rows.
        UsbPrinterStandIn.answer(false);
        PrintSpooler.await(refused);
        assertEquals(PrintJobInfo.STATE_FAILED, refused.state());
        assertEquals("لم يُمنح إذن الوصول إلى الطابعة", refused.message);
        assertEquals(0, UsbConnectionStandIn.received.size());

        PrintSpooler.Job granted = print(1, 1, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
        UsbPrinterStandIn.answer(true);
        assertEquals(PrintJobInfo.STATE_COMPLETED, PrintSpooler.await(granted).state());
        assertEquals(1, Prints.pages(UsbConnectionStandIn.received.toByteArray(), 621).size());
    }

    @Test
    public void cancelDuringJobEndsItCancelled() throws Exception {
        // Cancelled while the permission dialog is up: nothing is sent, even once access is granted.
        UsbPrinterStandIn.attach("HL-L2350DW series", false);
        PrintSpooler.Job waiting = print(1, 1, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
        // Waits up to 3000 rounds of 5 ms for the permission request, so the cancel lands while
        // the prompt is open, and the later grant must not revive the job.
        for (int i = 0; i < 3000 && UsbPrinterStandIn.requests.isEmpty(); i++) {
            PrintSpooler.idle();
            Thread.sleep(5);
        }
        PrintSpooler.cancel(waiting);
        PrintSpooler.idle();
        UsbPrinterStandIn.answer(true);
        assertEquals(PrintJobInfo.STATE_CANCELED, PrintSpooler.await(waiting).state());
        assertEquals(0, UsbConnectionStandIn.received.size());

        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        PrintSpooler.Job job = print(6, 1, PrintAttributes.MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
        // Waits for the first bytes of the six-page job so the cancel lands mid-send; the stream
        // then has no EOJ.
        for (int i = 0; i < 3000 && UsbConnectionStandIn.received.size() == 0; i++) {
            PrintSpooler.idle();
            Thread.sleep(5);
        }
        PrintSpooler.cancel(job);
        PrintSpooler.await(job);
        assertEquals(PrintJobInfo.STATE_CANCELED, job.state());
        assertFalse(new String(UsbConnectionStandIn.received.toByteArray(), StandardCharsets.ISO_8859_1).contains("EOJ"));
    }
}
