/*
 * Stand-in for the phone around SmsAccessibilityService, shared by the README's run command and
 * the tests. Robolectric plays Android; this does only the host's part that a phone does and
 * Robolectric lacks: the sms_creds settings the app writes, the SIM slots and the telephony
 * service ("isms") behind SmsManager, Android's own HTTP handler, the clock, and the radio's
 * SMS_SENT answer to each part sent. Not the phone's software, and no more of it than that.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;

public final class PhoneHost {

    public final ServiceController<SmsAccessibilityService> controller;
    public final SmsAccessibilityService service;
    /** Each SMS the radio took: "sub 1 → +51… (2 partes): text". */
    public final List<String> sent = new ArrayList<>();
    private final int[] subscriptionIds;

    /** Writes the settings, creates the service as Android does and gives the phone its SIM slots. */
    public PhoneHost(JSONObject settings, String supabaseUrl, int... simSlots) throws JSONException {
        installHttp();
        controller = Robolectric.buildService(SmsAccessibilityService.class).create();
        service = controller.get();
        SharedPreferences.Editor editor = service.getSharedPreferences("sms_creds", Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = settings.get(key);
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (key.equals("sms_config_cambiada")) {
                editor.putLong(key, ((Number) value).longValue());
            } else if (value instanceof Number) {
                editor.putInt(key, ((Number) value).intValue());
            } else if (value != JSONObject.NULL) {
                editor.putString(key, (String) value);
            }
        }
        editor.putString("sms_cred_supabase_url", supabaseUrl).commit();
        List<SubscriptionInfo> sims = new ArrayList<>();
        subscriptionIds = new int[simSlots.length];
        for (int i = 0; i < simSlots.length; i++) {
            subscriptionIds[i] = simSlots[i] + 1;
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(subscriptionIds[i]).setSimSlotIndex(simSlots[i]).buildSubscriptionInfo());
        }
        shadowOf(service.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        if (simSlots.length > 0) {
            ShadowSubscriptionManager.setDefaultSmsSubscriptionId(subscriptionIds[0]);
            ShadowSubscriptionManager.setDefaultSubscriptionId(subscriptionIds[0]);
        }
        ShadowServiceManager.addBinderService("isms", ISms.class, new Radio());
    }

    public static JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Lets time pass as on a phone: Robolectric's clock moves by ms, then what is due runs. */
    public void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    /** Runs what is due on the service's queue thread and on the main thread. */
    public void idle() {
        shadowOf(service.smsQueueThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio's answer: one SMS_SENT broadcast with resultCode per part of each SMS sent since the last call. */
    public int answerSms(int resultCode) throws PendingIntent.CanceledException {
        int answered = 0;
        List<SmsManager> managers = new ArrayList<>();
        managers.add(SmsManager.getDefault());
        for (int id : subscriptionIds) {
            managers.add(SmsManager.getSmsManagerForSubscriptionId(id));
        }
        for (SmsManager manager : managers) {
            ShadowSmsManager radio = shadowOf(manager);
            List<PendingIntent> intents = new ArrayList<>();
            if (radio.getLastSentTextMessageParams() != null) {
                ShadowSmsManager.TextSmsParams sms = radio.getLastSentTextMessageParams();
                sent.add("sub " + manager.getSubscriptionId() + " → " + sms.getDestinationAddress() + " (1 parte): " + sms.getText());
                intents.add(sms.getSentIntent());
                radio.clearLastSentTextMessageParams();
            }
            if (radio.getLastSentMultipartTextMessageParams() != null) {
                ShadowSmsManager.TextMultipartParams sms = radio.getLastSentMultipartTextMessageParams();
                sent.add("sub " + manager.getSubscriptionId() + " → " + sms.getDestinationAddress()
                        + " (" + sms.getParts().size() + " partes): " + String.join("", sms.getParts()));
                intents.addAll(sms.getSentIntents());
                radio.clearLastSentMultipartTextMessageParams();
            }
            for (PendingIntent intent : intents) {
                intent.send(service, resultCode, null);
                answered++;
            }
        }
        idle();
        return answered;
    }

    /** The text of the ongoing status notification, or null when there is none. */
    public String notificationText() {
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1000);
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Android's own HTTP handler: the JDK's HttpURLConnection refuses PATCH. */
    private static void installHttp() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> protocol.equals("http") ? new com.android.okhttp.HttpHandler() : null);
        } catch (Error alreadySet) {
            // Set once a JVM.
        }
    }

    /** The telephony service's SMS side as SmsManager asks it: the preferred SMS subscription. */
    public static final class Radio implements IInterface {
        public int getPreferredSmsSubscription() {
            return SubscriptionManager.getDefaultSmsSubscriptionId();
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
