package com.melmelix.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * Stand-in for PdfRenderer.Page (see {@link PdfRendererStandIn}): sizes in points, and rendering
 * through PDFBox onto the bitmap with the given matrix.
 */
@Implements(PdfRenderer.Page.class)
public class PdfPageStandIn {

    private PdfRendererStandIn doc;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer outer, int index) {
        this.doc = Shadow.extract(outer);
        this.index = index;
    }

    private PDRectangle box() { return doc.doc.getPage(index).getCropBox(); }

    @Implementation
    protected int getIndex() { return index; }

    @Implementation
    protected int getWidth() { return Math.round(box().getWidth()); }

    @Implementation
    protected int getHeight() { return Math.round(box().getHeight()); }

    /** Draws the white page onto the bitmap; the matrix maps page points to bitmap pixels. */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, w, h, px, 0, w);
        // A null transform is the identity here, one pixel per point, where Android scales the
        // page to fill the bitmap; the clip and the render mode are ignored.
        float[] m = new float[9];
        (transform != null ? transform : new Matrix()).getValues(m);
        Graphics2D g = img.createGraphics();
        g.setBackground(Color.WHITE); // PDFBox clears the page area first
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.transform(new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X],
                m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]));
        try {
            doc.renderer.renderPageToGraphics(index, g, 1f);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            g.dispose();
        }
        img.getRGB(0, 0, w, h, px, 0, w);
        bitmap.setPixels(px, 0, w, 0, 0, w, h);
    }

    @Implementation
    protected void close() { }
}
