/*
 * Finds a Brother USB device that exposes a printer-class interface, and writes bytes to that
 * interface's bulk-OUT endpoint. Stream buffers writes in a 16 KiB array and sends it with bulk
 * transfers when the array is full, on flush or on close. A volatile cancelled flag lets another
 * thread abort a transfer in progress. The connection is opened and the interface claimed in the
 * constructor, then released in close.
 */
package com.melmelix.usbprint;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Finds the printer on Android's USB bus + an OutputStream over its
 * bulk-OUT endpoint.
 */
final class UsbPrinter {

    static final int VENDOR_BROTHER = 0x04F9;

    /** First connected Brother printer-class USB device, or null. */
    static UsbDevice find(Context ctx) {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        if (um == null) return null;
        // Returns the first device with the Brother vendor id that has at least one printer-class
        // interface. A null UsbManager gives null.
        for (UsbDevice d : um.getDeviceList().values()) {
            if (d.getVendorId() != VENDOR_BROTHER) continue;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                if (d.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) return d;
            }
        }
        return null;
    }

    /** Human printer name: "Brother " + product name (or hex product id). */
    static String describe(UsbDevice d) {
        String name = d.getProductName();
        // Without a product name, the id is shown as four hex digits; for example, product id 0x42
        // gives "0042".
        if (name == null) name = String.format("%04x", d.getProductId());
        return "Brother " + name;
    }

    /** OutputStream → printer bulk-OUT endpoint (batched writes). */
    static final class Stream extends OutputStream {
        private final UsbDeviceConnection conn;
        private final UsbInterface intf;
        private final UsbEndpoint ep;
        private final byte[] buf = new byte[16384];
        private int len = 0;
        /** Set to true to abort writes mid-stream (job cancel). */
        volatile boolean cancelled = false;

        Stream(Context ctx, UsbDevice dev) throws IOException {
            UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            UsbInterface iface = null;
            UsbEndpoint out = null;
            // Picks the first printer-class interface that has a bulk OUT endpoint. The outer loop
            // stops once one is found.
            for (int i = 0; i < dev.getInterfaceCount() && out == null; i++) {
                UsbInterface it = dev.getInterface(i);
                if (it.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                for (int j = 0; j < it.getEndpointCount(); j++) {
                    UsbEndpoint e = it.getEndpoint(j);
                    if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && e.getDirection() == UsbConstants.USB_DIR_OUT) {
                        iface = it; out = e; break;
                    }
                }
            }
            if (out == null) throw new IOException("No printer endpoint");
            UsbDeviceConnection c = um.openDevice(dev);
            // openDevice returns null when the app lacks permission for the device.
            if (c == null) throw new IOException("Cannot open USB device (permission?)");
            // The force flag detaches any kernel driver holding the interface. On failure, the
            // opened connection is closed before throwing.
            if (!c.claimInterface(iface, true)) {
                c.close();
                throw new IOException("Cannot claim printer interface");
            }
            this.conn = c; this.intf = iface; this.ep = out;
        }

        @Override public void write(int b) throws IOException {
            if (len == buf.length) flushBuf();
            buf[len++] = (byte) b;
        }

        @Override public void write(byte[] b, int off, int n) throws IOException {
            while (n > 0) {
                // Large writes are split at the buffer size. For example, 20000 bytes into an
                // empty buffer copies 16384 bytes, flushes, then copies 3616.
                if (len == buf.length) flushBuf();
                int cp = Math.min(n, buf.length - len);
                System.arraycopy(b, off, buf, len, cp);
                len += cp; off += cp; n -= cp;
            }
        }

        private void flushBuf() throws IOException {
            int sent = 0;
            // Each write may take up to 10 s, and partial writes advance `sent`. The two-minute
            // deadline restarts whenever any bytes are accepted.
            long deadline = System.currentTimeMillis() + 120_000; // hard cap
            while (sent < len) {
                // Checked before each transfer attempt, so a cancel ends a retry loop within one
                // 10 s timeout.
                if (cancelled) throw new IOException("cancelled");
                int r = conn.bulkTransfer(ep, buf, sent, len - sent, 10000);
                if (r > 0) {
                    sent += r;
                    deadline = System.currentTimeMillis() + 120_000; // reset on progress
                    continue;
                }
                // Nothing accepted: keep retrying until two minutes pass
                // without any progress.
                if (System.currentTimeMillis() > deadline) {
                    throw new IOException("Printer not accepting data (USB timeout)");
                }
            }
            // Reset only after every buffered byte is sent, so an exception leaves the unsent data
            // in place.
            len = 0;
        }

        @Override public void flush() throws IOException {
            if (len > 0) flushBuf();
        }

        @Override public void close() throws IOException {
            // The interface and connection are released even if the final flush throws.
            try { flush(); } finally {
                conn.releaseInterface(intf);
                conn.close();
            }
        }
    }
}
