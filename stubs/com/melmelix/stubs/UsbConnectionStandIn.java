package com.melmelix.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the printer's end of a USB connection: every bulk transfer is taken whole and
 * recorded in {@link #received} (Robolectric's own connection pipes it through a small buffer
 * that blocks without a reader and drops unread bytes on release).
 */
@Implements(UsbDeviceConnection.class)
public class UsbConnectionStandIn extends ShadowUsbDeviceConnection {

    /** Every byte the printer has received since it was attached. */
    public static final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // Ignores endpoint and timeout and never fails; Android's returns a negative count on
        // error.
        synchronized (received) { received.write(buffer, offset, length); }
        return length;
    }
}
