/*
 * Process-wide singleton that posts notifications through NotificationManagerCompat, skipping null
 * input or a disabled state. If posting throws SecurityException, it retries once with the
 * defaults reduced to sound and lights.
 */
package com.welmenex.service.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public final class Notifier {
    /**
     * volatile makes a change to this flag visible to threads calling show.
     */
    private volatile boolean enabled = true;

    Notifier() {}
    /**
     * The holder class is initialised on the first getInstance call, and the JVM's class
     * initialisation makes that creation thread-safe.
     */
    public static final class Holder {
        private static final Notifier INSTANCE = new Notifier();
        public static Notifier getInstance() {
            return INSTANCE;
        }
    }

    public final void show(Context context, Notification notification, int id) {
        if (context != null && notification != null && enabled) {
            NotificationManagerCompat notifier = NotificationManagerCompat.from(context);
            try {
                notifier.notify(id, notification);
            } catch (SecurityException err) {
                // The defaults are replaced, not merged, before the retry; a second
                // SecurityException is not caught.
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
                notifier.notify(id, notification);
            }
        }
    }
}
