/*
 * Builds a setup screen in code that shows whether a USB printer is attached and has access
 * permission, and sends one- or two-page test prints. onCreate lays out the views, and refresh
 * re-reads device and permission state on create, resume, new intents and after a permission
 * request. testPrint works on a background thread: it finds the device, waits for permission,
 * renders a PDF with makeTestPdf and hands it to PrintEngine. Worker progress goes through
 * setStatus so the text changes on the UI thread. An intent with the autotest extra starts a test
 * print without a tap.
 */
package com.melmelix.usbprint;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Setup activity: USB status, permission, and test prints. */
public class UsbSetupActivity extends Activity {
    /**
     * Shared by refresh and setStatus; it is assigned in onCreate before handleIntent first calls
     * refresh, so refresh must not run earlier.
     */
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(48, 64, 48, 48);
        root.setGravity(Gravity.TOP);

        TextView title = new TextView(this);
        title.setText("طابعة الكيبل — HOG");
        title.setTextSize(26);
        root.addView(title);

        status = new TextView(this);
        status.setTextSize(18);
        status.setPadding(0, 32, 0, 32);
        root.addView(status);

        root.addView(button("طباعة صفحة تجريبية", new Runnable() {
            @Override public void run() { testPrint(false); }
        }));
        root.addView(button("صفحة تجريبية على الوجهين", new Runnable() {
            @Override public void run() { testPrint(true); }
        }));
        root.addView(button("منح إذن الوصول للطابعة", new Runnable() {
            @Override public void run() {
                UsbDevice d = UsbPrinter.find(UsbSetupActivity.this);
                // The request is only made when a device is found; refresh runs right away, so it
                // shows the permission state at the moment of the tap.
                if (d != null) UsbAccess.request(UsbSetupActivity.this, d);
                refresh();
            }
        }));
        root.addView(button("إعدادات الطباعة في النظام", new Runnable() {
            @Override public void run() {
                startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
            }
        }));

        TextView note = new TextView(this);
        note.setTextSize(15);
        note.setPadding(0, 32, 0, 0);
        note.setText("عند الطباعة من التطبيق اختر الطابعة \"Brother (USB)\" في نافذة الطباعة.\n"
                + "أول مرة فقط: فعّل خدمة \"HOG طابعة الكيبل\" من إعدادات الطباعة في النظام، "
                + "وامنح إذن الوصول للطابعة.");
        root.addView(note);

        setContentView(root);
        // Handling the launch intent here lets a start with the autotest extra begin a print as
        // soon as the screen exists.
        handleIntent(getIntent());
    }

    /**
     * Wraps a Runnable in a click listener so each button's action reads as a single block in
     * onCreate.
     */
    private Button button(String label, final Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return b;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /** Supports headless fallback: am start --ez autotest true [--ez duplex true] */
    private void handleIntent(Intent intent) {
        refresh();
        // Both extras default to false, so a plain launch only refreshes the status, and autotest
        // without duplex prints one page.
        if (intent != null && intent.getBooleanExtra("autotest", false)) {
            testPrint(intent.getBooleanExtra("duplex", false));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        UsbDevice d = UsbPrinter.find(this);
        if (d == null) {
            status.setText("الطابعة: غير موصولة");
        } else {
            boolean ok = UsbAccess.has(this, d);
            status.setText("الطابعة: " + UsbPrinter.describe(d)
                    + "\nالإذن: " + (ok ? "ممنوح" : "غير ممنوح بعد"));
        }
    }

    /**
     * Background threads may call this; posting to the UI thread keeps every view update on the
     * thread that owns the view.
     */
    private void setStatus(final String s) {
        runOnUiThread(new Runnable() {
            @Override public void run() { status.setText(s); }
        });
    }

    private void testPrint(final boolean duplex) {
        setStatus("جاري التحضير...");
        // Device lookup, the permission wait of up to 60 seconds and printing all block, so they
        // run off the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    UsbDevice d = UsbPrinter.find(UsbSetupActivity.this);
                    if (d == null) throw new Exception("الطابعة غير موصولة");
                    if (!UsbAccess.ensure(UsbSetupActivity.this, d, 60000L)) {
                        throw new Exception("لم يُمنح الإذن");
                    }
                    // Duplex asks for two pages, so each face of the sheet gets its own numbered
                    // label.
                    File pdf = makeTestPdf(duplex ? 2 : 1);
                    // One copy on the paper chosen by paperFor(null); duplex uses long-edge
                    // flipping, which suits portrait pages.
                    PrintEngine.print(UsbSetupActivity.this, pdf,
                            PrintEngine.paperFor(null), 1,
                            duplex ? PrintAttributes.DUPLEX_MODE_LONG_EDGE
                                   : PrintAttributes.DUPLEX_MODE_NONE,
                            "HOG test", null, new PrintEngine.Progress() {
                                @Override public void page(int n, int t) {
                                    // The page index is shown as n + 1, so a callback with n = 0
                                    // reads as page 1 of t.
                                    setStatus("جاري الطباعة... صفحة " + (n + 1) + " من " + t);
                                }
                            });
                    pdf.delete();
                    setStatus("تم إرسال الصفحة التجريبية ✓");
                } catch (Throwable e) {
                    // Any failure, including the two thrown above, ends here and shows its message
                    // on screen.
                    setStatus("خطأ: " + e.getMessage());
                }
            }
        }, "hog-test").start();
    }

    /** A test page with a large face label so duplex registration is easy to check. */
    private File makeTestPdf(int pages) throws Exception {
        PdfDocument doc = new PdfDocument();
        // Page size in PDF points, 1/72 inch, so 595 by 842 is A4; every drawn coordinate below is
        // in the same units.
        int W = 595, H = 842; // A4 portrait
        for (int p = 1; p <= pages; p++) {
            PdfDocument.Page page = doc.startPage(
                    new PdfDocument.PageInfo.Builder(W, H, p).create());
            Canvas c = page.getCanvas();
            Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
            pt.setColor(Color.BLACK);
            pt.setStyle(Paint.Style.STROKE);
            pt.setStrokeWidth(2f);
            c.drawRect(36, 36, W - 36, H - 36, pt);            // page frame
            pt.setStyle(Paint.Style.FILL);
            pt.setTextSize(28);
            pt.setTextAlign(Paint.Align.CENTER);
            c.drawText("صفحة تجريبية — HOG USB Print", W / 2f, 120, pt);
            pt.setTextSize(16);
            c.drawText("Brother DCP-L2540DW via USB OTG — Redmi Pad SE", W / 2f, 160, pt);
            c.drawText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()),
                    W / 2f, 190, pt);
            // Grayscale bars and slanted lines.
            for (int i = 0; i < 10; i++) {
                // Ten bars from white to dark gray: i = 0 gives 255, i = 9 gives 30, each 45
                // points wide, spanning x from 72 to 522.
                int g = 255 - i * 25;
                pt.setColor(Color.rgb(g, g, g));
                c.drawRect(72 + i * 45, 240, 72 + (i + 1) * 45, 300, pt);
            }
            pt.setColor(Color.BLACK);
            pt.setStyle(Paint.Style.STROKE);
            pt.setStrokeWidth(1f);
            for (int y = 340; y < 540; y += 10) {
                // Each line drops one point more than the last at its right end: y = 340 ends at
                // 340, y = 530 ends at 549, twenty lines in all.
                c.drawLine(72, y, W - 72, y + (y - 340) / 10, pt);
            }
            // Center circle.
            c.drawCircle(W / 2f, 640, 100, pt);
            // Large face identifier.
            pt.setStyle(Paint.Style.FILL);
            pt.setTextSize(40);
            // Drawn at y = 90, above the title, with the page number p so the two faces of a
            // duplex sheet can be told apart.
            c.drawText("\u2191 الوجه " + p + " — أعلى الصفحة \u2191", W / 2f, 90, pt);
            doc.finishPage(page);
        }
        // The file has a fixed name in the cache directory, so each test print overwrites the one
        // before.
        File out = new File(getCacheDir(), "test.pdf");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            doc.writeTo(fos);
        }
        // Closing the document after writing releases its native resources; the finished file on
        // disk is unaffected.
        doc.close();
        return out;
    }
}
