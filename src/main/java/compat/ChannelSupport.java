/*
 * Guards code that needs notification channels: ensure throws IllegalStateException on devices
 * below API 26 and returns quietly on API 26 or later.
 */
package compat;

import android.os.Build;

public final class ChannelSupport {

    private ChannelSupport() {
    }

    /** Notification channels exist from Android 8 (API 26) on. */
    public static void ensure() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("canales de notificación no disponibles en API " + Build.VERSION.SDK_INT);
        }
    }
}
