/*
 * Registers the app's one notification channel under CHANNEL_ID, taking its name and description
 * from string resources.
 */
package com.melmelix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The app's notification channel. */
public final class HogNotifier {

    /** Channel id the app's notifications are posted to. */
    public static final String CHANNEL_ID = "hog";

    private HogNotifier() { }

    /** Creates the channel (SDK 26+). Creating an existing channel again changes nothing. */
    public static void ensureChannel(Context ctx) {
        // Releases before 26 have no channels and post without one, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.notif_channel_desc));
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }
}
