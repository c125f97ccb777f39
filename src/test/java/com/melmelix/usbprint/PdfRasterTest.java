/*
 * Robolectric tests of PdfRaster and PrintEngine.paperFor. raster() builds a one-page PDF with
 * PDFBox holding one gray rectangle, renders it through PdfRenderer into py rows of px dots, and
 * unpacks the bits into a 0/1 grid that count() sums over a box.
 */
package com.melmelix.usbprint;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes.MediaSize;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PdfRasterTest {

    /** Rasterizes a w x h point page, filled with gray over [x, y, fw, fh] (points from the top left). */
    private static int[][] raster(int w, int h, float gray, int x, int y, int fw, int fh,
                                  int px, int py, boolean rotate) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "r.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                c.setNonStrokingColor(gray);
                // PDF coordinates rise from the bottom, so a y measured from the top becomes h − y
                // − fh.
                c.addRect(x, h - y - fh, fw, fh);
                c.fill();
            }
            doc.save(f);
        }
        int[][] dots = new int[py][px];
        try (PdfRenderer r = new PdfRenderer(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
             PdfRenderer.Page page = r.openPage(0)) {
            PdfRaster raster = new PdfRaster(page, px, py, rotate);
            byte[] line = new byte[(px + 7) / 8];
            for (int yy = 0; yy < py; yy++) {
                raster.nextLine(line);
                // The top bit of each byte is its leftmost dot, and 1 is black.
                for (int xx = 0; xx < px; xx++) dots[yy][xx] = (line[xx >> 3] >> (7 - (xx & 7))) & 1;
            }
        }
        return dots;
    }

    private static int count(int[][] d, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) n += d[y][x];
        return n;
    }

    @Test
    public void pageIsFittedCentredAndDithered() throws Exception {
        // 100 x 50 points into 80 x 80 dots: scale 0.8, centred 20 dots down.
        int[][] d = raster(100, 50, 0f, 0, 0, 100, 50, 80, 80, false);
        // Rows 19–20 and 59–60 are left unchecked so edge rounding may fall either way, while rows
        // 21–58 must be solid.
        assertEquals(0, count(d, 0, 0, 80, 19));
        assertEquals(80 * 38, count(d, 0, 21, 80, 59));
        assertEquals(0, count(d, 0, 61, 80, 80));

        int[][] gray = raster(64, 64, 0.5f, 0, 0, 64, 64, 64, 64, false);
        // Half gray over the whole page blackens exactly half the dots, 2048 of 4096.
        assertEquals(64 * 64 / 2, count(gray, 0, 0, 64, 64));
    }

    @Test
    public void backSideIsTurned180Degrees() throws Exception {
        // A 20-point square in the top-left corner, at scale 1, must land in the bottom-right
        // 80–99 after the turn; the counted boxes stay clear of its edges.
        int[][] d = raster(100, 100, 0f, 0, 0, 20, 20, 100, 100, true);
        assertEquals(0, count(d, 0, 0, 75, 75));
        assertEquals(18 * 18, count(d, 81, 81, 99, 99));
    }

    @Test
    public void paperIsPortraitAtItsOwnSize() {
        PrintEngine.Paper a4 = PrintEngine.paperFor(null);
        assertEquals("A4 4962x7014", a4.pjlName + " " + a4.widthPx + "x" + a4.heightPx);
        PrintEngine.Paper letter = PrintEngine.paperFor(MediaSize.NA_LETTER.asLandscape());
        // Landscape Letter still comes back portrait, and 8.5 × 11 inches at 600 dots per inch
        // gives 5100 × 6600.
        assertEquals("LETTER 5100x6600", letter.pjlName + " " + letter.widthPx + "x" + letter.heightPx);
        PrintEngine.Paper a3 = PrintEngine.paperFor(MediaSize.ISO_A3);
        assertEquals("A4 7014x9924", a3.pjlName + " " + a3.widthPx + "x" + a3.heightPx);
    }
}
