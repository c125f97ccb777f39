package com.melmelix.usbprint;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.hardware.usb.UsbDevice;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;

import java.io.File;
import java.io.IOException;

/**
 * Renders a PDF page-by-page (PdfRenderer), encodes each page with
 * BrLaserEncoder and streams it to the printer over USB. Pages are
 * handled one at a time.
 *
 * Pages print on the portrait media size as-is (no auto-rotate).
 */
final class PrintEngine {

    /** Print resolution in dpi. */
    static final int DPI = 600;

    /** Per-page progress callback (0-based page index, total pages). */
    interface Progress { void page(int i, int total); }

    static final class Paper {
        final String pjlName;
        final int widthPx, heightPx;

        /**
         * Sizes are in mils (1/1000 inch). For example, 8500 mils at 600 dpi gives 5100 px.
         */
        Paper(String pjl, int wMil, int hMil) {
            pjlName = pjl;
            widthPx = Math.round(wMil / 1000f * DPI);
            heightPx = Math.round(hMil / 1000f * DPI);
        }
    }

    /** Portrait media size (orientation handled at render time). */
    static Paper paperFor(MediaSize size) {
        // A null size falls back to A4. Sizes without a mapped name are sent as "A4" but keep
        // their own pixel dimensions.
        MediaSize s = (size != null) ? size : MediaSize.ISO_A4;
        s = s.asPortrait();
        String id = s.getId();
        String pjl;
        if (id.equals(MediaSize.NA_LETTER.getId())) pjl = "LETTER";
        else if (id.equals(MediaSize.NA_LEGAL.getId())) pjl = "LEGAL";
        else if (id.equals(MediaSize.ISO_A5.getId())) pjl = "A5";
        else if (id.equals(MediaSize.ISO_B5.getId())) pjl = "B5";
        else pjl = "A4";
        return new Paper(pjl, s.getWidthMils(), s.getHeightMils());
    }

    /**
     * Render + stream the PDF file to the Brother over USB.
     * @param stream optional: receives the live stream so the caller
     *               can cancel mid-job (set stream[0].cancelled = true).
     * @throws IOException on any failure / cancellation ("cancelled").
     */
    static void print(Context ctx, File pdf, Paper paper, int copies, int duplex,
                      String label, UsbPrinter.Stream[] stream, Progress progress)
            throws IOException {
        UsbDevice dev = UsbPrinter.find(ctx);
        if (dev == null) throw new IOException("Printer not connected");

        ParcelFileDescriptor fd = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // A file the renderer cannot read (corrupt, not a PDF) closes the descriptor here.
        try { renderer = new PdfRenderer(fd); }
        catch (IOException | RuntimeException e) { fd.close(); throw e; }
        try {
            UsbPrinter.Stream out = new UsbPrinter.Stream(ctx, dev);
            try {
                // Published before any page is sent, so a cancel request can reach the stream.
                if (stream != null) stream[0] = out;

                BrLaserEncoder enc = new BrLaserEncoder(out, label);
                boolean duplexOn = (duplex == PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                 || duplex == PrintAttributes.DUPLEX_MODE_SHORT_EDGE);
                boolean longEdge = (duplex == PrintAttributes.DUPLEX_MODE_LONG_EDGE);
                int n = renderer.getPageCount();
                int copiesSafe = Math.max(1, copies);

                // Copies are produced by the loop below, with each copy re-sending every page.
                enc.beginJob(DPI, paper.pjlName, 1, duplexOn);

                // One bit per pixel, rounded up to whole bytes: 5100 px gives 638 bytes.
                int rowBytes = (paper.widthPx + 7) / 8;
                int phys = 0;
                for (int c = 0; c < copiesSafe; c++) {
                    for (int p = 0; p < n; p++) {
                        if (out.cancelled) throw new IOException("cancelled");
                        if (progress != null) progress.page(c * n + p, copiesSafe * n);
                        // phys counts printed sides across all copies. In duplex every odd side is
                        // the back of a sheet, and only long-edge backs are rendered rotated 180
                        // degrees.
                        boolean backOfSheet = duplexOn && (phys % 2 == 1);
                        PdfRenderer.Page page = renderer.openPage(p);
                        PdfRaster raster = new PdfRaster(page, paper.widthPx, paper.heightPx,
                                backOfSheet && longEdge);
                        try {
                            enc.encodePage(paper.heightPx, rowBytes, raster);
                        } finally {
                            raster.recycle();
                            page.close();
                        }
                        phys++;
                        // Odd page count in duplex: pad with a blank back so the
                        // next copy starts on a new sheet.
                        if (duplexOn && n % 2 == 1 && p == n - 1 && c < copiesSafe - 1) {
                            // Example with 3 pages and 2 copies: sides 0-2, a blank side 3, then
                            // the second copy starts on side 4, a front. No blank follows the last
                            // copy.
                            enc.encodeBlankPage(paper.heightPx, rowBytes);
                            phys++;
                        }
                    }
                }
                enc.endJob();
            } finally {
                // Closing flushes buffered bytes and releases the USB interface, even when
                // encoding throws.
                out.close();
            }
        } finally {
            // Closed last, and also when opening the USB stream throws.
            renderer.close();
        }
    }
}
