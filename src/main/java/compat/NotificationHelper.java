package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** The status notification's channel and the Android 13+ receiver registration of the SMS queue. */
public final class NotificationHelper {

    public static final String CHANNEL_ID = "sms_cola_estado";

    private NotificationHelper() {
    }

    /** The SMS_SENT intents are the app's own, so the receiver is not exported. */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "Estado de la cola de SMS", NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyDefaults(NotificationChannel channel) {
        channel.setDescription("Estado del envío de SMS en segundo plano");
    }

    /** The ongoing status stays quiet: no sound, vibration or badge. */
    public static void applySettings(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
