/*
 * Registers one USB printer with the Android print system and runs each queued job on a worker
 * thread. The worker copies the job's PDF to a temporary file, finds the USB device, waits for USB
 * permission and hands the file to PrintEngine. It then posts the outcome back to the main thread
 * to complete, cancel or fail the job. The `running` map and the `cancelRequested` set link a job
 * to its one-slot stream holder, so a cancel request reaches the worker whether or not the USB
 * stream is open yet. The discovery session republishes the printer whenever a USB device is
 * attached or detached.
 */
package com.melmelix.usbprint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintDocument;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Android PrintService for a Brother printer attached over USB. A job
 * printed through it arrives here as a PDF, which PrintEngine renders
 * and streams to the printer.
 *
 * Printer discovery: the printer is detected by USB (vendor 0x04F9,
 * printer interface class 7) and listed as "Brother ... (USB)"; USB
 * attach/detach broadcasts refresh the listing.
 */
public class BrotherPrintService extends PrintService {

    /** Per-job holder for the active USB stream (used to cancel). */
    private final Map<PrintJob, UsbPrinter.Stream[]> running = new HashMap<>();

    /** Holders of jobs cancelled before their USB stream was open; the worker reads it. */
    private final Set<UsbPrinter.Stream[]> cancelRequested =
            Collections.synchronizedSet(new HashSet<>());

    /**
     * Every published PrinterInfo uses this fixed local id, so each publish updates the same
     * printer entry instead of adding a new one.
     */
    private static final String LOCAL_ID = "brother-usb";

    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new Session();
    }

    @Override
    protected void onPrintJobQueued(PrintJob job) {
        // A job that is no longer queued (for example, already cancelled) is left alone.
        if (!job.isQueued()) return;
        job.start();

        PrintJobInfo info = job.getInfo();
        PrintEngine.Paper paper = PrintEngine.paperFor(info.getAttributes().getMediaSize());
        // Zero or negative copy counts become one; for example, getCopies() of 0 gives 1.
        int copies    = Math.max(1, info.getCopies());
        int duplex    = info.getAttributes().getDuplexMode();
        String label  = info.getLabel();
        PrintDocument doc = job.getDocument();
        ParcelFileDescriptor pfd = doc.getData();

        // PrintEngine stores the open USB stream in slot 0 so that onRequestCancelPrintJob can set
        // its cancelled flag. The same array object is the key in cancelRequested.
        UsbPrinter.Stream[] holder = new UsbPrinter.Stream[1];
        running.put(job, holder);

        // Rendering + USB I/O is slow — never on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String err = null;
                File pdf = null;
                try {
                    // PdfRenderer needs a seekable file, not a pipe.
                    pdf = File.createTempFile("job", ".pdf", getCacheDir());
                    // Copies in 64 KiB chunks until read returns 0 or -1.
                    try (InputStream in = new FileInputStream(pfd.getFileDescriptor());
                         OutputStream out = new FileOutputStream(pdf)) {
                        byte[] b = new byte[65536];
                        int n;
                        while ((n = in.read(b)) > 0) out.write(b, 0, n);
                    } finally {
                        // The descriptor is closed whether or not the copy succeeds.
                        pfd.close();
                    }
                    UsbDevice dev = UsbPrinter.find(BrotherPrintService.this);
                    if (dev == null) throw new Exception("الطابعة غير موصولة بالكيبل");
                    // Ask for USB permission if missing and wait up to a
                    // minute for the user to grant it.
                    if (!UsbAccess.ensure(BrotherPrintService.this, dev, 60000))
                        throw new Exception("لم يُمنح إذن الوصول إلى الطابعة");
                    // Permission can take up to a minute, so a cancel that arrived during the wait
                    // is checked here, before any data is sent.
                    if (cancelRequested.contains(holder)) throw new Exception("cancelled");
                    PrintEngine.print(BrotherPrintService.this, pdf, paper, copies,
                            duplex, label, holder, null);
                } catch (Throwable t) {
                    // The worker sets this message as the job's failure text. The message
                    // "cancelled", thrown here, by PrintEngine or by the stream, is turned into a
                    // cancel instead of a failure.
                    err = (t.getMessage() != null) ? t.getMessage() : t.toString();
                } finally {
                    if (pdf != null) pdf.delete();
                }

                final String fErr = err;
                // PrintJob state changes are made from the main thread, so the outcome is posted
                // there.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        running.remove(job);
                        cancelRequested.remove(holder);
                        // A job already in a final state is not finished a second time.
                        if (job.isCancelled() || job.isCompleted() || job.isFailed()) return;
                        if (fErr == null) job.complete();
                        else if ("cancelled".equals(fErr)) job.cancel();
                        else job.fail(fErr);
                    }
                });
            }
        }, "hog-print").start();
    }

    @Override
    protected void onRequestCancelPrintJob(PrintJob job) {
        // There are three cases. With an open stream, its flag stops the transfer. With a holder
        // but no stream yet, the request is recorded for the worker. With no holder, the job is
        // cancelled here directly.
        UsbPrinter.Stream[] h = running.get(job);
        if (h != null && h[0] != null) h[0].cancelled = true;
        // Before the stream is open, the request is kept and the worker stops ahead of printing.
        else if (h != null) cancelRequested.add(h);
        if (h == null) job.cancel();
    }

    private PrinterInfo buildInfo() {
        PrinterId id = generatePrinterId(LOCAL_ID);
        UsbDevice dev = UsbPrinter.find(this);
        // The device name is used when the printer is plugged in. Otherwise a generic name is
        // shown and the status is unavailable.
        String name = (dev != null)
                ? (UsbPrinter.describe(dev) + " (USB)")
                : "Brother (USB)";
        // The printer offers monochrome only, 600 dpi, no minimum margins and A4 as the default
        // size. It accepts both duplex modes, with simplex as the default.
        PrinterCapabilitiesInfo caps = new PrinterCapabilitiesInfo.Builder(id)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A4, true)
                .addMediaSize(PrintAttributes.MediaSize.ISO_A5, false)
                .addMediaSize(PrintAttributes.MediaSize.NA_LETTER, false)
                .addMediaSize(PrintAttributes.MediaSize.NA_LEGAL, false)
                .addResolution(new PrintAttributes.Resolution("600", "600 dpi",
                        PrintEngine.DPI, PrintEngine.DPI), true)
                .setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME,
                               PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setDuplexModes(PrintAttributes.DUPLEX_MODE_LONG_EDGE
                              | PrintAttributes.DUPLEX_MODE_SHORT_EDGE
                              | PrintAttributes.DUPLEX_MODE_NONE,
                                PrintAttributes.DUPLEX_MODE_NONE)
                .build();
        PrinterInfo.Builder b = new PrinterInfo.Builder(id, name,
                dev != null ? PrinterInfo.STATUS_IDLE : PrinterInfo.STATUS_UNAVAILABLE)
                .setCapabilities(caps);
        b.setDescription(dev != null ? "متصلة عبر الكيبل" : "غير موصولة");
        return b.build();
    }

    // ---------------- discovery session ----------------

    private final class Session extends PrinterDiscoverySession {

        /**
         * Prevents a second registration of the receiver when discovery is started again.
         */
        private boolean registered = false;
        /**
         * Any attach or detach broadcast rebuilds and republishes the printer, so its status
         * follows the cable.
         */
        private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                publish();
            }
        };

        void publish() {
            List<PrinterInfo> out = new ArrayList<>();
            out.add(buildInfo());
            addPrinters(out);
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            if (!registered) {
                IntentFilter f = new IntentFilter();
                f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                // From Android 13, registerReceiver needs an export flag, and exported is required
                // to receive the system USB broadcasts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    BrotherPrintService.this.registerReceiver(usbReceiver, f,
                            Context.RECEIVER_EXPORTED);
                } else {
                    BrotherPrintService.this.registerReceiver(usbReceiver, f);
                }
                registered = true;
            }
            publish();
        }

        /**
         * The receiver stays registered until onDestroy, so the status keeps updating between
         * discovery runs.
         */
        @Override
        public void onStopPrinterDiscovery() {
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            publish();
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            publish();
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
        }

        @Override
        public void onDestroy() {
            if (registered) {
                // Exceptions from unregistering are ignored so that cleanup always resets the
                // flag.
                try { BrotherPrintService.this.unregisterReceiver(usbReceiver); }
                catch (Exception ignored) {}
                registered = false;
            }
        }
    }
}
