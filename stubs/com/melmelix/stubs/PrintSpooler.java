package com.melmelix.stubs;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import com.melmelix.usbprint.BrotherPrintService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Android's print spooler and its system print dialog. {@code PrintManager.print}
 * runs the app's PrintDocumentAdapter as the dialog does (start, layout with A4 attributes,
 * write of all pages into a spool file, finish) and queues the spooled PDF to the app's own
 * print service, BrotherPrintService, the one printer the app ships. The service is bound through
 * its real binder (IPrintService), and this class is its IPrintServiceClient: it records the
 * printers the service lists, hands each job its data and records each job's state and message.
 */
@Implements(PrintManager.class)
public class PrintSpooler {

    /** A print job as the spooler keeps it. */
    public static final class Job {
        public final PrintJobInfo info;
        public final File pdf;
        /** The text the service gave with the job's last state (its error on failure). */
        public volatile String message;

        Job(PrintJobInfo info, File pdf) { this.info = info; this.pdf = pdf; }

        public int state() { return info.getState(); }

        public boolean ended() {
            return state() == PrintJobInfo.STATE_COMPLETED || state() == PrintJobInfo.STATE_FAILED
                    || state() == PrintJobInfo.STATE_CANCELED;
        }
    }

    public static final List<Job> jobs = new ArrayList<>();
    public static final Map<PrinterId, PrinterInfo> printers = new LinkedHashMap<>();
    /** Page count of the last layout, or null when the last layout did not finish. */
    public static Integer layoutPages;
    private static IPrintService service;

    /** Forgets the bound service, its printers and jobs. */
    public static void reset() {
        service = null;
        jobs.clear();
        printers.clear();
        layoutPages = null;
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // With no attributes, A4 without duplex is used, where Android's print dialog lets the
        // user choose.
        PrintAttributes attrs = attributes != null ? attributes
                : attributes(PrintAttributes.MediaSize.ISO_A4, PrintAttributes.DUPLEX_MODE_NONE);
        CancellationSignal cancel = new CancellationSignal();
        layoutPages = null;
        boolean[] written = new boolean[1];
        adapter.onStart();
        // Layout and write count only if their callbacks fire before onLayout and onWrite return;
        // one finished later, as Android's dialog allows, is missed, and nothing is then queued.
        adapter.onLayout(null, attrs, cancel, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                layoutPages = info.getPageCount();
            }
        }, new Bundle());
        File spool = new File(RuntimeEnvironment.getApplication().getCacheDir(), "spool" + jobs.size() + ".pdf");
        if (layoutPages != null) {
            try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_WRITE_ONLY
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)) {
                adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, cancel,
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override public void onWriteFinished(PageRange[] pages) { written[0] = true; }
                        });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        adapter.onFinish();
        if (written[0]) queue(spool, name, 1, attrs.getMediaSize(), attrs.getDuplexMode());
        // Always null, where Android's PrintManager.print returns a PrintJob for the job.
        return null;
    }

    /** The print dialog's attributes for the service's printer: 600 dpi, monochrome, no margins. */
    private static PrintAttributes attributes(PrintAttributes.MediaSize size, int duplex) {
        return new PrintAttributes.Builder().setMediaSize(size).setDuplexMode(duplex)
                .setResolution(new PrintAttributes.Resolution("600", "600 dpi", 600, 600))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
    }

    /** Binds BrotherPrintService as the spooler does and starts printer discovery. */
    public static IPrintService bind() throws Exception {
        if (service == null) {
            BrotherPrintService s = Robolectric.buildService(BrotherPrintService.class).create().get();
            service = IPrintService.Stub.asInterface(s.onBind(new Intent(PrintService.SERVICE_INTERFACE)));
            service.setClient(CLIENT);
            service.createPrinterDiscoverySession();
            service.startPrinterDiscovery(new ArrayList<>());
            idle();
        }
        return service;
    }

    /** Queues a PDF to the print service's printer, as the spooler does after the dialog. */
    public static Job queue(File pdf, String label, int copies, PrintAttributes.MediaSize size, int duplex) {
        try {
            bind();
            PrintJobInfo info = new PrintJobInfo();
            info.setId(new PrintJobId());
            info.setLabel(label);
            info.setCopies(copies);
            // The job always goes to the first printer listed, where the system dialog uses the
            // printer the user picked; with none listed, queue throws IllegalStateException.
            info.setPrinterId(printers.keySet().iterator().next());
            info.setState(PrintJobInfo.STATE_QUEUED);
            info.setAttributes(attributes(size, duplex));
            Job job = new Job(info, pdf);
            jobs.add(job);
            service.onPrintJobQueued(new PrintJobInfo(info));
            return job;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user cancels the job in the print queue. */
    public static void cancel(Job job) throws Exception {
        service.requestCancelPrintJob(new PrintJobInfo(job.info));
    }

    /** Runs the main looper until the job has ended, for at most two minutes of real time. */
    public static Job await(Job job) throws InterruptedException {
        for (int i = 0; i < 12000 && !job.ended(); i++) {
            idle();
            Thread.sleep(10);
        }
        return job;
    }

    /** Runs what is due on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    private static Job find(PrintJobId id) {
        for (Job j : jobs) if (j.info.getId().equals(id)) return j;
        return null;
    }

    private static final IPrintServiceClient CLIENT = new IPrintServiceClient.Stub() {
        @Override public List<PrintJobInfo> getPrintJobInfos() {
            List<PrintJobInfo> out = new ArrayList<>();
            for (Job j : jobs) out.add(new PrintJobInfo(j.info));
            return out;
        }

        @Override public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            Job j = find(id);
            return j == null ? null : new PrintJobInfo(j.info);
        }

        @Override public boolean setPrintJobState(PrintJobId id, int state, String error) {
            Job j = find(id);
            if (j == null) return false;
            j.message = error;
            j.info.setState(state);
            return true;
        }

        // The tag is not stored, where the system spooler keeps it in the job's info.
        @Override public boolean setPrintJobTag(PrintJobId id, String tag) { return find(id) != null; }

        @Override public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(Files.readAllBytes(find(id).pdf.toPath()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // Progress and status text are dropped, where the system spooler keeps them in the job's
        // info.
        @Override public void setProgress(PrintJobId id, float progress) { }

        @Override public void setStatus(PrintJobId id, CharSequence status) { }

        @Override public void setStatusRes(PrintJobId id, int res, CharSequence appPackageName) { }

        @Override public void onPrintersAdded(ParceledListSlice list) {
            for (Object o : list.getList()) printers.put(((PrinterInfo) o).getId(), (PrinterInfo) o);
        }

        @Override public void onPrintersRemoved(ParceledListSlice list) {
            for (Object o : list.getList()) printers.remove(o);
        }

        @Override public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) { }
    };
}
