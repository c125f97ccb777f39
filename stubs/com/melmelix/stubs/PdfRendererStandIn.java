package com.melmelix.stubs;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for android.graphics.pdf.PdfRenderer, which has no native PDF code under Robolectric:
 * Apache PDFBox opens the document, counts and renders its pages ({@link PdfPageStandIn}).
 */
@Implements(PdfRenderer.class)
public class PdfRendererStandIn {

    @RealObject private PdfRenderer real;
    PDDocument doc;
    PDFRenderer renderer;
    private ParcelFileDescriptor input;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        input = in;
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
        renderer = new PDFRenderer(doc);
    }

    @Implementation
    protected int getPageCount() { return doc.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // No checks here: Android throws IllegalStateException while another page is still open
        // and IllegalArgumentException for an index out of range.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try { doc.close(); input.close(); } catch (IOException ignored) { }
    }
}
