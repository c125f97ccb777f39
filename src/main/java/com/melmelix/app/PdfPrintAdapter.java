/*
 * Supplies an existing PDF file to Android printing without changing it. onLayout opens the file
 * with PdfRenderer only to count its pages, and onWrite copies the raw bytes to the print
 * framework's destination. The two callbacks share only the file reference, so the file must stay
 * readable from layout through write.
 */
package com.melmelix.app;

import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hands the bytes of a PDF file on disk to Android's print framework. Layout reports the
 * page count read with {@link PdfRenderer}; {@code onWrite} streams the file unchanged.
 */
public class PdfPrintAdapter extends PrintDocumentAdapter {

    private final File file;

    public PdfPrintAdapter(File file) { this.file = file; }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback, Bundle metadata) {
        if (cancellationSignal.isCanceled()) { callback.onLayoutCancelled(); return; }
        // A file PdfRenderer cannot open still lays out, with an unknown page count.
        int pages = PrintDocumentInfo.PAGE_COUNT_UNKNOWN;
        // Try-with-resources closes the renderer and then the descriptor, so nothing stays open
        // between layout and write.
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            pages = renderer.getPageCount();
        } catch (Exception ignored) { }
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(file.getName())
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pages)
            .build();
        // The changed flag is true whenever the attributes differ, even though onWrite's output
        // never depends on them.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                // Cancellation is checked once for each 64 KiB chunk, so a cancel can leave the
                // destination holding only part of the file.
                if (cancellationSignal.isCanceled()) { callback.onWriteCancelled(); return; }
                out.write(buf, 0, n);
            }
            // The requested ranges are ignored and the whole file is copied, so the callback
            // reports ALL_PAGES.
            callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES });
        } catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        }
    }
}
