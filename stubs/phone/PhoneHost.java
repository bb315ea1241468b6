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
import android.os.Looper;
import android.os.ServiceManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;

import java.io.IOException;
import java.lang.reflect.Proxy;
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
    private final List<SmsManager> radios = new ArrayList<>();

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
        radios.add(SmsManager.getDefault());
        for (int slot : simSlots) {
            sims.add(SubscriptionInfoBuilder.newBuilder().setId(slot + 1).setSimSlotIndex(slot).buildSubscriptionInfo());
            radios.add(SmsManager.getSmsManagerForSubscriptionId(slot + 1));
        }
        shadowOf(service.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfoList(sims);
        if (simSlots.length > 0) {
            ShadowSubscriptionManager.setDefaultSmsSubscriptionId(simSlots[0] + 1);
            ShadowSubscriptionManager.setDefaultSubscriptionId(simSlots[0] + 1);
        }
        ShadowServiceManager.addBinderService("isms", ISms.class, radio());
        for (SmsManager radio : radios) {
            // SmsManager keeps its instances for the JVM: a new phone has sent nothing yet.
            shadowOf(radio).clearLastSentTextMessageParams();
            shadowOf(radio).clearLastSentMultipartTextMessageParams();
        }
    }

    public static JSONObject readJson(String path) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Lets time pass as on a phone: Robolectric's clock moves by ms, then what is due runs. */
    public void advance(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    /** Runs what is due on the main thread, then on the service's queue thread. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.smsQueueThread.getLooper()).idle();
    }

    /** The radio's answer: one SMS_SENT broadcast with resultCode per part of each SMS sent since the last call. */
    public int answerSms(int resultCode) throws PendingIntent.CanceledException {
        int answered = 0;
        for (SmsManager manager : radios) {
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

    /** The telephony service's SMS side as SmsManager asks it: the preferred SMS subscription, no SMS over IMS (so GSM format) and its binder. */
    private static ISms radio() {
        return (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class}, (proxy, method, args) -> {
            if (method.getName().equals("getPreferredSmsSubscription")) {
                return SubscriptionManager.getDefaultSmsSubscriptionId();
            } else if (method.getName().equals("isImsSmsSupportedForSubscriber")) {
                return false;
            } else if (method.getName().equals("asBinder")) {
                return ServiceManager.getService("isms");
            } else if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "isms";
            }
            throw new UnsupportedOperationException(method.getName());
        });
    }
}
