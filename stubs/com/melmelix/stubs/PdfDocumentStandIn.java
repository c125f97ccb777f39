package com.melmelix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android.graphics.pdf.PdfDocument, whose native PDF writer Robolectric lacks: each
 * page is drawn on a real Canvas over a Bitmap (at {@link #SCALE} pixels per point), and
 * {@code writeTo} writes each page's bitmap as an image page of a real PDF with Apache PDFBox.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    private static final int SCALE = 2;
    @RealObject private PdfDocument real;
    private final List<Bitmap> pages = new ArrayList<>();
    private final List<PdfDocument.PageInfo> infos = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap bitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE,
                info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        pages.add(bitmap);
        infos.add(info);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Does nothing, so no page is checked or closed; Android's PdfDocument throws
     * IllegalStateException when the page given is not the current one.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) { }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages.size(); i++) {
                Bitmap b = pages.get(i);
                int w = b.getWidth(), h = b.getHeight();
                int[] px = new int[w * h];
                b.getPixels(px, 0, w, 0, 0, w, h);
                BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                img.setRGB(0, 0, w, h, px, 0, w);
                PDRectangle size = new PDRectangle(infos.get(i).getPageWidth(), infos.get(i).getPageHeight());
                PDPage page = new PDPage(size);
                doc.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
                    // Each page becomes one raster image at twice the point size, where Android's
                    // PdfDocument writes the drawn content as vector PDF.
                    content.drawImage(LosslessFactory.createFromImage(doc, img), 0, 0, size.getWidth(), size.getHeight());
                }
            }
            doc.save(out);
        }
    }

    @Implementation
    protected void close() {
        for (Bitmap b : pages) b.recycle();
        pages.clear();
        ((dalvik.system.CloseGuard) ReflectionHelpers.getField(real, "mCloseGuard")).close();
    }
}
