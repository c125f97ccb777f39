package com.melmelix.stubs;

import android.content.Intent;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrinterInfo;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelix.app.MainActivity;
import com.melmelix.usbprint.UsbSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The starts, under Robolectric, playing the host's part only (README): the launcher starting
 * MainActivity, the print spooler binding BrotherPrintService, and `am start` opening
 * UsbSetupActivity. Options come as system properties (-Dname=value).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final String[] STATES = { "", "created", "queued", "started", "blocked", "completed", "failed", "cancelled" };

    private static boolean attached() {
        return !"false".equals(System.getProperty("attached"));
    }

    private static void writeReceived() throws Exception {
        String out = System.getProperty("out");
        if (out != null) Files.write(Path.of(out), UsbConnectionStandIn.received.toByteArray());
    }

    /** The launcher starts MainActivity, with -Ddeeplink as its hog_deeplink extra. */
    @Test
    public void app() {
        WebViewStandIn.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("deeplink") != null) {
            // A launcher's intent carries no such extra; this one adds the deep link so a single
            // start can test it.
            launcher.putExtra(MainActivity.EXTRA_DEEPLINK, System.getProperty("deeplink"));
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // a deep link may wait 900 ms
        System.out.println(a.getBridge().getWebView().getUrl());
    }

    /** The spooler binds the print service, lists its printers and prints -Dpdf. */
    @Test
    public void printService() throws Exception {
        PrintSpooler.reset();
        if (attached()) UsbPrinterStandIn.attach("HL-L2350DW series", true);
        PrintSpooler.bind();
        for (PrinterInfo p : PrintSpooler.printers.values()) {
            System.out.println("printer: " + p.getName() + (p.getStatus() == PrinterInfo.STATUS_IDLE ? " (idle)" : " (unavailable)"));
        }
        String paper = System.getProperty("paper", "A4");
        PrintAttributes.MediaSize size = paper.equals("A5") ? PrintAttributes.MediaSize.ISO_A5
                : paper.equals("LETTER") ? PrintAttributes.MediaSize.NA_LETTER
                : paper.equals("LEGAL") ? PrintAttributes.MediaSize.NA_LEGAL : PrintAttributes.MediaSize.ISO_A4;
        String duplex = System.getProperty("duplex", "none");
        int mode = duplex.equals("long") ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                : duplex.equals("short") ? PrintAttributes.DUPLEX_MODE_SHORT_EDGE : PrintAttributes.DUPLEX_MODE_NONE;
        File pdf = new File(System.getProperty("pdf"));
        PrintSpooler.Job job = PrintSpooler.await(PrintSpooler.queue(pdf, pdf.getName(),
                Integer.parseInt(System.getProperty("copies", "1")), size, mode));
        writeReceived();
        System.out.println("job: " + STATES[job.state()] + (job.message != null ? ": " + job.message : ""));
    }

    /** `am start --ez autotest true [--ez duplex true]`; the user grants USB access when asked. */
    @Test
    public void usbSetup() throws Exception {
        if (attached()) UsbPrinterStandIn.attach("HL-L2350DW series", false);
        Intent intent = new Intent().putExtra("autotest", true).putExtra("duplex", Boolean.getBoolean("duplex"));
        UsbSetupActivity a = Robolectric.buildActivity(UsbSetupActivity.class, intent).setup().get();
        // The grant is played once, after setup rather than when the dialog would show; if no
        // request has come within ten seconds, answer throws.
        if (attached()) UsbPrinterStandIn.answer(true);
        TextView status = (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        for (int i = 0; i < 6000 && !status.getText().toString().endsWith("✓")
                && !status.getText().toString().startsWith("خطأ"); i++) {
            PrintSpooler.idle();
            Thread.sleep(10);
        }
        writeReceived();
        System.out.println(status.getText());
    }
}
