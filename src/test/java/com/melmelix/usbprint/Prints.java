/*
 * Builds A4 test PDFs with PDFBox and parses a printer byte stream back into raster rows, so tests
 * can compare what reached the printer with what was drawn. pages() finds each page by its opening
 * escape and walks its size-prefixed blocks, and line() rebuilds each row from the one before.
 */
package com.melmelix.usbprint;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Test helper: makes PDFs, and reads back the PCL raster pages of a printer byte stream. */
public final class Prints {

    /** An A4 PDF whose page k carries k black 36-point squares along its top-left edge. */
    public static File pdf(File out, int pages) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int k = 1; k <= pages; k++) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                    // Squares sit 36 to 72 points from the top, start 36 points in and are 72
                    // apart; one fill paints them all.
                    for (int i = 0; i < k; i++) c.addRect(36 + i * 72, PDRectangle.A4.getHeight() - 72, 36, 36);
                    c.fill();
                }
            }
            doc.save(out);
        }
        return out;
    }

    /** The pages of a mode-1030 raster stream, each a list of rows of rowBytes bytes. */
    public static List<List<byte[]>> pages(byte[] s, int rowBytes) {
        String text = new String(s, StandardCharsets.ISO_8859_1);
        List<List<byte[]>> pages = new ArrayList<>();
        int i = 0;
        while ((i = text.indexOf("\033*b1030m", i)) >= 0) {
            i += 8;
            List<byte[]> rows = new ArrayList<>();
            // Each page decodes its first row against zeros.
            byte[] prev = new byte[rowBytes];
            while (!text.startsWith("1030M", i)) {
                int w = text.indexOf('w', i);
                int size = Integer.parseInt(text.substring(i, w));
                // A one-element array lets line() advance the shared read position.
                int[] p = { w + 2 };
                int count = s[p[0]++] & 0xFF;
                for (int l = 0; l < count; l++) {
                    // Copying keeps every stored row separate, since line() writes into the array
                    // it is given.
                    prev = line(s, p, prev.clone());
                    rows.add(prev);
                }
                // The next block starts size bytes past the w, however much line() consumed.
                i = w + 1 + size;
            }
            pages.add(rows);
        }
        return pages;
    }

    /** Decodes one row at p[0] against the row before it. */
    static byte[] line(byte[] s, int[] p, byte[] row) {
        // 0xFF is an all-zero row, and zero commands return the previous row unchanged.
        int cmds = s[p[0]++] & 0xFF;
        if (cmds == 0xFF) return new byte[row.length];
        int x = 0;
        for (int c = 0; c < cmds; c++) {
            int h = s[p[0]++] & 0xFF;
            // A set top bit is a repeat, with two skip bits and five bits of count − 2; otherwise
            // it is a literal, with four skip bits and three bits of length − 1. Each skip counts
            // from where the previous command ended.
            if ((h & 0x80) != 0) {
                x += overflow(s, p, (h >> 5) & 3, 3);
                int n = overflow(s, p, h & 0x1F, 0x1F) + 2;
                byte v = s[p[0]++];
                for (int k = 0; k < n; k++) row[x++] = v;
            } else {
                x += overflow(s, p, (h >> 3) & 0xF, 0xF);
                int n = overflow(s, p, h & 7, 7) + 1;
                System.arraycopy(s, p[0], row, x, n);
                p[0] += n;
                x += n;
            }
        }
        return row;
    }

    private static int overflow(byte[] s, int[] p, int v, int max) {
        // A field below its maximum is the whole value; at the maximum, following bytes are added
        // while they are 255, so 15 followed by 255 and 30 reads 300.
        if (v < max) return v;
        int b;
        do { b = s[p[0]++] & 0xFF; v += b; } while (b == 0xFF);
        return v;
    }

    /** True when the row has a black dot in the byte range [from, to). */
    public static boolean inked(byte[] row, int from, int to) {
        for (int i = from; i < to; i++) if (row[i] != 0) return true;
        return false;
    }
}
