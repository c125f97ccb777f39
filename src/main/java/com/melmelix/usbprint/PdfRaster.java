package com.melmelix.usbprint;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;

import java.util.Arrays;

/**
 * Renders a PDF page in bands of BAND rows — only one band lives in
 * memory at once regardless of page size — and turns each row into
 * 1-bit pixels.
 *
 * The page is scaled to fit (width x height) and centered, without
 * cropping. Ordered (Bayer 8x8) dithering turns the gray levels into
 * black/white dots.
 */
final class PdfRaster implements BrLaserEncoder.LineSource {

    /**
     * For Letter at 600 dpi (5100 px wide), one band is 5100 x 256 x 4 bytes, about 5.2 MB.
     */
    private static final int BAND = 256;          // page rows rendered at once

    // 8x8 Bayer matrix for ordered dithering.
    private static final int[][] BAYER = {
        { 0,32, 8,40, 2,34,10,42},
        {48,16,56,24,50,18,58,26},
        {12,44, 4,36,14,46, 6,38},
        {60,28,52,20,62,30,54,22},
        { 3,35,11,43, 1,33, 9,41},
        {51,19,59,27,49,17,57,25},
        {15,47, 7,39,13,45, 5,37},
        {63,31,55,23,61,29,53,21}
    };

    private final PdfRenderer.Page page;
    private final Bitmap band;
    private final int[] row;
    private final int width, height;     // device pixels
    private final float scale, offX, offY;
    private final boolean rotate180;
    private int y = 0;
    private int bandTop = -1;

    PdfRaster(PdfRenderer.Page page, int widthPx, int heightPx, boolean rotate180) {
        this.page = page;
        this.width = widthPx;
        this.height = heightPx;
        this.rotate180 = rotate180;
        float sx = widthPx / (float) page.getWidth();
        float sy = heightPx / (float) page.getHeight();
        scale = Math.min(sx, sy);
        offX = (widthPx - page.getWidth()  * scale) / 2f;
        offY = (heightPx - page.getHeight() * scale) / 2f;
        band = Bitmap.createBitmap(widthPx, BAND, Bitmap.Config.ARGB_8888);
        row = new int[widthPx];
    }

    private void renderBand(int top) {
        band.eraseColor(Color.WHITE);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate(offX, offY);
        // Rotation is about the centre of the full page, so it must be applied before the band
        // shift.
        if (rotate180) m.postRotate(180f, width / 2f, height / 2f);
        m.postTranslate(0, -top);   // shift this band's slice into bitmap rows 0..BAND-1
        page.render(band, null, m, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
        bandTop = top;
    }

    @Override
    public boolean nextLine(byte[] dst) {
        if (y >= height) return false;
        if (bandTop < 0 || y >= bandTop + BAND) {
            // Band tops are multiples of BAND, e.g. y = 300 renders rows 256..511. The last band
            // may extend past height, but those rows are never read.
            renderBand(y - (y % BAND));
        }
        band.getPixels(row, 0, width, 0, y - bandTop, width, 1);
        // dst must hold at least (width + 7) / 8 bytes. Bits are packed most significant first, so
        // pixel 0 goes in bit 7 of byte 0.
        Arrays.fill(dst, (byte) 0);
        int[] t = BAYER[y & 7];
        for (int x = 0; x < width; x++) {
            int c = row[x], a = c >>> 24;
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            if (a < 255) {            // flatten onto white
                // A fully transparent pixel (a = 0) becomes white.
                r = 255 - (255 - r) * a / 255;
                g = 255 - (255 - g) * a / 255;
                b = 255 - (255 - b) * a / 255;
            }
            int lum = (299 * r + 587 * g + 114 * b) / 1000;
            // Bayer values 0..63 give thresholds 2..254, so lum 0 is always black and lum 255
            // never is.
            if (lum < t[x & 7] * 4 + 2) {      // dark pixel -> black bit (1)
                dst[x >> 3] |= (byte) (0x80 >> (x & 7));
            }
        }
        y++;
        return true;
    }

    void recycle() {
        band.recycle();
    }
}
