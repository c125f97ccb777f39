package com.melmelix.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the USB bus with a Brother printer on it, and for the system's "allow USB access"
 * dialog. The printer is a UsbDevice (vendor 0x04F9, one printer-class interface with a bulk OUT
 * endpoint) attached through Robolectric's UsbManager shadow; the bytes it receives are recorded
 * by {@link UsbConnectionStandIn}. Each permission request is recorded, and a run plays the
 * user's answer with {@link #answer(boolean)}, or withholds it.
 */
@Implements(UsbManager.class)
public class UsbPrinterStandIn extends ShadowUsbManager {

    /** The permission requests the dialog has shown, oldest first. */
    public static final List<PendingIntent> requests = Collections.synchronizedList(new ArrayList<>());
    private static UsbDevice printer;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        // Only records the request: even for a device already permitted nothing is sent until
        // answer runs, where Android sends the grant at once.
        requests.add(pi);
    }

    /** Plugs in a Brother printer named {@code product}, with or without USB permission. */
    public static UsbDevice attach(String product, boolean permitted) {
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new UsbEndpoint[] { out });
        UsbConfiguration config = new UsbConfiguration(1, "default", 0, 50);
        config.setInterfaces(new UsbInterface[] { intf });
        printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04F9, 0x0321, 0, 0, 0,
                "Brother", product, "1.00", new UsbConfiguration[] { config }, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        manager().addOrUpdateUsbDevice(printer, permitted);
        // Attaching also empties the record of received bytes, which plugging in a real printer
        // would not; detach leaves it.
        UsbConnectionStandIn.received.reset();
        return printer;
    }

    /** Unplugs the printer; nothing is attached afterwards. */
    public static void detach() {
        if (printer != null) manager().removeUsbDevice(printer);
        printer = null;
        requests.clear();
    }

    /**
     * Plays the user's answer to the oldest permission request, waiting up to ten seconds for it
     * while the main looper runs: on grant the printer is permitted first; either way the
     * request's broadcast is sent, as the dialog does.
     */
    public static void answer(boolean grant) throws Exception {
        for (int i = 0; i < 1000 && requests.isEmpty(); i++) {
            PrintSpooler.idle();
            Thread.sleep(10);
        }
        PendingIntent pi = requests.remove(0);
        if (grant) manager().grantPermission(printer);
        Context ctx = RuntimeEnvironment.getApplication();
        pi.send(ctx, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, printer)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, grant));
    }

    private static UsbPrinterStandIn manager() {
        Context ctx = RuntimeEnvironment.getApplication();
        return Shadow.extract(ctx.getSystemService(UsbManager.class));
    }
}
