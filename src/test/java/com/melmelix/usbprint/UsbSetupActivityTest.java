package com.melmelix.usbprint;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelix.stubs.PrintSpooler;
import com.melmelix.stubs.UsbConnectionStandIn;
import com.melmelix.stubs.UsbPrinterStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbSetupActivityTest {

    /**
     * Row width in bytes for Prints.pages, and the rows per side, used to find the back-side row
     * that mirrors a front row.
     */
    private static final int A4_ROW_BYTES = 621, A4_ROWS = 7014;
    private ActivityController<UsbSetupActivity> controller;

    /**
     * Runs the activity to resume with the intent, which may be null, and keeps the controller for
     * newIntent and shadowOf.
     */
    private ViewGroup start(Intent intent) {
        controller = Robolectric.buildActivity(UsbSetupActivity.class, intent).setup();
        return (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String status(ViewGroup root) { return ((TextView) root.getChildAt(1)).getText().toString(); }

    /** Runs the main looper until the test page is sent or has failed. */
    private static String awaitTestPage(ViewGroup root) throws InterruptedException {
        // 3000 rounds of 10 ms give at least 30 s of real time; on timeout the last status is
        // returned for the assertion to show. خطأ is Arabic for error.
        for (int i = 0; i < 3000 && !status(root).endsWith("✓") && !status(root).startsWith("خطأ"); i++) {
            PrintSpooler.idle();
            Thread.sleep(10);
        }
        return status(root);
    }

    @After
    public void unplug() { UsbPrinterStandIn.detach(); }

    @Test
    public void statusLineFollowsPrinterAndPermission() {
        assertEquals("الطابعة: غير موصولة", status(start(null)));
        UsbPrinterStandIn.attach("HL-L2350DW series", false);
        assertEquals("الطابعة: Brother HL-L2350DW series\nالإذن: غير ممنوح بعد", status(start(null)));
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        assertEquals("الطابعة: Brother HL-L2350DW series\nالإذن: ممنوح", status(start(null)));
    }

    @Test
    public void testPagePrintsOneSideAndDuplexTwoWithRotatedBack() throws Exception {
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        ViewGroup root = start(null);
        root.getChildAt(2).performClick();
        assertEquals("تم إرسال الصفحة التجريبية ✓", awaitTestPage(root));
        List<byte[]> front = Prints.pages(UsbConnectionStandIn.received.toByteArray(), A4_ROW_BYTES).get(0);
        // The frame's top edge, 36 points down: ink across the page, none above it.
        assertTrue(Prints.inked(front.get(300), 100, 500));
        assertFalse(Prints.inked(front.get(150), 0, A4_ROW_BYTES));

        // Re-attaching empties the received bytes, so the duplex job is parsed on its own.
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        root.getChildAt(3).performClick();
        assertEquals("تم إرسال الصفحة التجريبية ✓", awaitTestPage(root));
        List<List<byte[]>> sides = Prints.pages(UsbConnectionStandIn.received.toByteArray(), A4_ROW_BYTES);
        assertEquals(2, sides.size());
        // Back-side rows come in reverse order, so the row 300 from the top on the front is row
        // 7014 - 1 - 300 = 6713 here.
        assertTrue(Prints.inked(sides.get(1).get(A4_ROWS - 1 - 300), 100, 500));
        assertFalse(Prints.inked(sides.get(1).get(A4_ROWS - 1 - 150), 0, A4_ROW_BYTES));
        // ISO-8859-1 maps each byte to one char, so raster bytes cannot spoil the search for the
        // escape sequence.
        assertTrue(new String(UsbConnectionStandIn.received.toByteArray(), "ISO-8859-1").contains("\033&l2S"));
    }

    @Test
    public void testPageWithoutPrinterShowsError() throws Exception {
        ViewGroup root = start(null);
        root.getChildAt(2).performClick();
        assertEquals("خطأ: الطابعة غير موصولة", awaitTestPage(root));
    }

    @Test
    public void permissionAndSettingsButtons() {
        UsbPrinterStandIn.attach("HL-L2350DW series", false);
        ViewGroup root = start(null);
        root.getChildAt(4).performClick();
        assertEquals(1, UsbPrinterStandIn.requests.size());
        root.getChildAt(5).performClick();
        assertEquals("android.settings.ACTION_PRINT_SETTINGS",
                shadowOf(controller.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void autotestExtraPrintsFromNewIntent() throws Exception {
        UsbPrinterStandIn.attach("HL-L2350DW series", true);
        ViewGroup root = start(null);
        // The extra reaches the running activity through onNewIntent, with no click; no duplex
        // extra is given, so one side is printed.
        controller.newIntent(new Intent().putExtra("autotest", true));
        assertEquals("تم إرسال الصفحة التجريبية ✓", awaitTestPage(root));
        assertEquals(1, Prints.pages(UsbConnectionStandIn.received.toByteArray(), A4_ROW_BYTES).size());
    }
}
