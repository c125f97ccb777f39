package com.melmelix.usbprint;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * USB permission handling: if permission is missing when a job
 * arrives, the system permission dialog is raised and the job waits
 * for the user's answer before sending data.
 */
final class UsbAccess {

    private static final String ACTION = "com.melmelix.usbprint.USB_PERMISSION";

    static boolean has(Context ctx, UsbDevice dev) {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        return um != null && um.hasPermission(dev);
    }

    /** Show the system "allow USB access" dialog (returns immediately). */
    static void request(Context ctx, UsbDevice dev) {
        UsbManager um = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 the PendingIntent must be mutable so the system can add the device and
        // the grant result to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ACTION).setPackage(ctx.getPackageName()), flags);
        um.requestPermission(dev, pi);
    }

    /**
     * Ensure access, blocking up to timeoutMs waiting for the user to
     * answer. Returns true if granted (already or just now).
     */
    static boolean ensure(final Context ctx, UsbDevice dev, long timeoutMs) {
        // Blocks for up to timeoutMs, so it must not run on the main thread. The receiver is
        // delivered there and could never count down.
        if (has(ctx, dev)) return true;
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) { latch.countDown(); }
        };
        Context app = ctx.getApplicationContext();
        IntentFilter f = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered before the request so that an immediate answer is not missed.
            app.registerReceiver(r, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(r, f);
        }
        try {
            request(app, dev);
            // Any answer ends the wait, grant or deny, as do a timeout or an interrupt. The result
            // is then re-read from UsbManager.
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        } finally {
            app.unregisterReceiver(r);
        }
        return has(ctx, dev);
    }
}
