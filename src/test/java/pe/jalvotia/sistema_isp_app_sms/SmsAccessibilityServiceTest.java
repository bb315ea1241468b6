/*
 * Drives SmsAccessibilityService under Robolectric through PhoneHost and a SupabaseStub built from
 * the data tables. Each test checks what reaches the backend, the SMS radio and the status
 * notification. A test edits data and settings first; start then creates the backend and phone and
 * connects the service. create and connect are separate calls when a field such as heartbeatCount
 * must be set before the first cycle. Time moves only through phone.advance, and cycle advances
 * one 10 s interval. backend.requests records each call as method and path, which count matches by
 * prefix.
 */
package pe.jalvotia.sistema_isp_app_sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.SmsManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import phone.PhoneHost;
import supabase.SupabaseStub;

/** What the service does, then the rules it rests on; the service as Android starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmsAccessibilityServiceTest {

    /**
     * Prefix of the token request in backend.requests, so count(AUTH) is the number of refresh
     * attempts.
     */
    private static final String AUTH = "POST /auth/v1/token";
    /**
     * Notification text the service shows when it is idle and has no problem to report.
     */
    private static final String IDLE = "Enviando en segundo plano…";

    /**
     * One active subscription and profile p1 with a 10 s interval, no preferred chip and no time
     * window; the queue and device tables start empty.
     */
    private final JSONObject data = json("{anon_key: 'anon', refresh_tokens: ['rt'], tables: {"
            + "suscripciones: [{estado: 'activa', fecha_inicio: '2026-01-01T00:00:00Z', fecha_creacion: '2026-01-01T00:00:00Z'}],"
            + "perfil_sms: [{id: 'p1', intervalo_segundos: 10, chip_preferido: null, horario_inicio_utc: null, horario_fin_utc: null}],"
            + "sms_cola: [], sms_dispositivo: []}}");
    /**
     * Values PhoneHost writes into sms_creds: service on, company e1, profile p1, device d1 and
     * one chip; there is no access token, so the first cycle refreshes.
     */
    private final JSONObject settings = json("{sms_servicio_activo: true, sms_cred_anon_key: 'anon', sms_cred_refresh_token: 'rt',"
            + "sms_empresa_id: 'e1', sms_perfil_sms_id: 'p1', sms_dispositivo_id: 'd1', sms_n_chips: 1}");
    private SupabaseStub backend;
    private PhoneHost phone;
    private SmsAccessibilityService service;
    /**
     * Wall time at connect, the lower reference for assertPause.
     */
    private long connectedAt;

    @After
    public void stop() {
        // A test that destroys the service itself sets phone to null, so the service is not
        // destroyed a second time.
        if (phone != null) {
            phone.controller.destroy();
        }
        // A test that stops the backend itself sets it to null.
        if (backend != null) {
            backend.stop();
        }
    }

    @Test
    public void startsCyclesEvery10sOnlyWhenOnAndOneAtATimeAndStopsOnDestroy() throws Exception {
        start(0);
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        // connect registered the service's own network callback.
        assertTrue(shadowOf(cm).getNetworkCallbacks().contains(service.networkCallback));
        assertEquals(IDLE, phone.notificationText());
        assertTrue(service.smsQueueThread.isAlive());
        int requests = backend.requests.size();
        assertTrue(requests > 0);
        // Nothing happens at 9.9 s; at 10 s the next cycle makes requests, which matches the
        // profile's 10 s interval.
        phone.advance(9_900);
        assertEquals(requests, backend.requests.size());
        phone.advance(100);
        assertTrue(backend.requests.size() > requests);
        // With cycleRunning set, a due cycle makes no request, so cycles cannot overlap.
        service.cycleRunning = true;
        requests = backend.requests.size();
        cycle();
        assertEquals(requests, backend.requests.size());
        service.cycleRunning = false;
        // With sms_servicio_activo off, a due cycle makes no request even though cycleRunning is
        // cleared.
        prefs().edit().putBoolean("sms_servicio_activo", false).commit();
        cycle();
        assertEquals(requests, backend.requests.size());
        phone.controller.destroy();
        phone = null;
        // Destroy must end the queue thread and unregister the callback; join waits up to 5 s.
        service.smsQueueThread.join(5_000);
        assertFalse(service.smsQueueThread.isAlive());
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void tokenUsedUntil60sBeforeExpiryThenRenewedAndRotatedAtMostOnceAMinute() throws Exception {
        start(0);
        // The first cycle refreshes once and stores a rotated refresh token in place of 'rt'.
        assertEquals(1, count(AUTH));
        String rotated = prefs().getString("sms_cred_refresh_token", null);
        assertNotEquals("rt", rotated);
        cycle();
        assertEquals(1, count(AUTH));
        // A token 30 s from expiry is inside the 60 s margin, but the last attempt was under a
        // minute ago, so nothing is sent and the renewing text shows.
        prefs().edit().putString("sms_cred_access_token", jwt(30)).commit();
        cycle();
        assertEquals(1, count(AUTH));
        assertEquals("Renovando la sesión — reintentando…", phone.notificationText());
        // Zeroing lastRefreshAttempt lifts the once-a-minute limit, so the next cycle refreshes,
        // rotates the token again and returns to idle.
        service.lastRefreshAttempt = 0;
        cycle();
        assertEquals(2, count(AUTH));
        assertNotEquals(rotated, prefs().getString("sms_cred_refresh_token", null));
        assertEquals(IDLE, phone.notificationText());
    }

    @Test
    public void session_a401IsRenewedOnceAndTheRequestRepeated() throws Exception {
        // With an hour left, no refresh is due before use, so the single AUTH must come from the
        // 401 path, after which the row is claimed as enviando.
        settings.put("sms_cred_access_token", jwt(3600));
        row("c1", "{}");
        start(0);
        assertEquals(1, count(AUTH));
        assertEquals("enviando", cola("c1").getString("estado"));
    }

    @Test
    public void session_aRefusedRefreshTokenIsNeverSentAgain() throws Exception {
        // refresh_tokens lists only 'rt', so 'revocado' is refused; even after the rate limit is
        // lifted, no second AUTH follows.
        settings.put("sms_cred_refresh_token", "revocado");
        start(0);
        assertEquals(1, count(AUTH));
        assertEquals("Sesión vencida — abre la app para reconectar", phone.notificationText());
        service.lastRefreshAttempt = 0;
        cycle();
        assertEquals(1, count(AUTH));
    }

    @Test
    public void theNewestSubscriptionNotCurrentPausesSendingCheckedEvery2Minutes() throws Exception {
        // Its later fecha_inicio makes this expired subscription the newest, so it outranks the
        // active one.
        data.getJSONObject("tables").getJSONArray("suscripciones")
                .put(json("{estado: 'vencida', fecha_inicio: '2026-06-01T00:00:00Z', fecha_creacion: '2026-06-01T00:00:00Z'}"));
        row("c1", "{}");
        start(0);
        assertEquals("Suscripción de la empresa no vigente", phone.notificationText());
        // Ten seconds later the subscription is not queried again, and the pending row is neither
        // claimed nor sent.
        cycle();
        assertEquals(1, count("GET /rest/v1/suscripciones"));
        assertEquals("pendiente", cola("c1").getString("estado"));
        assertTrue(phone.sent.isEmpty());
    }

    @Test
    public void subscription_noAnswerMeansHeartbeatOnly() throws Exception {
        // Without a suscripciones table the subscription check gets no usable answer.
        data.getJSONObject("tables").remove("suscripciones");
        row("c1", "{}");
        create(0);
        // Preset to 2 so that the connect cycle is the third heartbeat call and writes the device
        // row.
        service.heartbeatCount = 2;
        connect();
        assertEquals("Sin verificación de la suscripción — reintentando…", phone.notificationText());
        assertEquals("d1", backend.rows("sms_dispositivo").getJSONObject(0).getString("dispositivo_id"));
        assertEquals("pendiente", cola("c1").getString("estado"));
        cycle();
        // An unverified state is queried again on the very next cycle, unlike the not-current
        // case.
        assertEquals(2, count("GET /rest/v1/suscripciones"));
    }

    @Test
    public void profileIntervalIsClampedItsChipUsedAndReadOnceAMinuteOrOnChange() throws Exception {
        // Interval 5 is raised to 10, as assertPause(1, 10) shows; chip_preferido 1 selects slot
        // 1, subscription id 2.
        profile().put("intervalo_segundos", 5).put("chip_preferido", 1);
        row("c1", "{}");
        start(0, 1);
        phone.answerSms(Activity.RESULT_OK);
        assertEquals(Arrays.asList("sub 2 → tel-c1 (1 parte): Mensaje c1"), phone.sent);
        assertPause(1, 10);
        cycle();
        assertEquals(1, count("GET /rest/v1/perfil_sms"));
        // A sms_config_cambiada time later than the last read forces a profile re-read within the
        // minute.
        prefs().edit().putLong("sms_config_cambiada", System.currentTimeMillis() + 1_000).commit();
        cycle();
        assertEquals(2, count("GET /rest/v1/perfil_sms"));
    }

    @Test
    public void profile_withoutARowTheLocalValuesApplyClamped() throws Exception {
        data.getJSONObject("tables").put("perfil_sms", new JSONArray());
        // With no profile row the local values apply: 7200 s is clamped to 3600, and chip 0 sends
        // on subscription 1.
        settings.put("sms_intervalo_segundos", 7200).put("sms_chip_preferido", 0);
        row("c1", "{}");
        start(0, 1);
        phone.answerSms(Activity.RESULT_OK);
        assertEquals(Arrays.asList("sub 1 → tel-c1 (1 parte): Mensaje c1"), phone.sent);
        assertPause(0, 3600);
    }

    @Test
    public void outsideTheUtcWindowNothingIsSentButTheHeartbeatGoesOn() throws Exception {
        // The current UTC minute of the day, 0 to 1439, from Robolectric's clock.
        int minute = (int) (System.currentTimeMillis() / 60_000 % 1440);
        // A window one to two hours ahead leaves the current minute outside it.
        profile().put("horario_inicio_utc", hhmm(minute + 60)).put("horario_fin_utc", hhmm(minute + 120));
        row("c1", "{}");
        create(0);
        service.heartbeatCount = 2;
        connect();
        assertTrue(phone.sent.isEmpty());
        assertEquals("pendiente", cola("c1").getString("estado"));
        assertEquals(1, backend.rows("sms_dispositivo").length());
    }

    @Test
    public void window_aWindowThatWrapsPastMidnightIsOpenOnBothSides() throws Exception {
        int minute = (int) (System.currentTimeMillis() / 60_000 % 1440);
        // Start after end, with now inside: after the start today, or before the end.
        profile().put("horario_inicio_utc", hhmm(minute >= 3 ? minute - 1 : 1430)).put("horario_fin_utc", hhmm(minute >= 3 ? 1 : minute + 5));
        row("c1", "{}");
        start(0);
        // Exactly one SMS_SENT answer shows the row was sent inside the wrapped window; for
        // example, at 12:00 the window runs from 11:59 to 00:01.
        assertEquals(1, phone.answerSms(Activity.RESULT_OK));
    }

    @Test
    public void rowsLeftSendingOver5MinutesBecomeFailedWithTheWarning() throws Exception {
        // A row 360 s old is past the 5-minute limit; a row 60 s old is not.
        row("viejo", "{estado: 'enviando', fecha_actualizacion: '" + Instant.now().minusSeconds(360) + "'}");
        row("reciente", "{estado: 'enviando', fecha_actualizacion: '" + Instant.now().minusSeconds(60) + "'}");
        start(0);
        assertEquals("fallido", cola("viejo").getString("estado"));
        assertTrue(cola("viejo").getString("resultado").startsWith("SIN RESULTADO — el celular quedó ENVIANDO y no reportó."));
        assertEquals("enviando", cola("reciente").getString("estado"));
    }

    @Test
    public void drainsOneDueRowOfItsProfileACycleOldestFirstAndReportsIt() throws Exception {
        // Only rows for p1 or with no profile qualify, and the future programado_para waits, so
        // propio, the oldest eligible row, goes first.
        row("otro", "{perfil_sms_id: 'p2', fecha_creacion: '2026-11-01T00:00:00Z'}");
        row("futuro", "{perfil_sms_id: 'p1', programado_para: '2099-01-01T00:00:00', fecha_creacion: '2026-11-02T00:00:00Z'}");
        row("propio", "{perfil_sms_id: 'p1', fecha_creacion: '2026-11-03T00:00:00Z'}");
        row("comun", "{fecha_creacion: '2026-11-04T00:00:00Z'}");
        start(0);
        assertEquals(1, phone.answerSms(Activity.RESULT_OK));
        assertEquals(Arrays.asList("sub 1 → tel-propio (1 parte): Mensaje propio"), phone.sent);
        assertEquals("enviado", cola("propio").getString("estado"));
        assertEquals(1, cola("propio").getInt("intentos"));
        assertPause(0, 10);
        // Inside the chip's 10 s pause the next cycle sends nothing; clearing chipBusyUntil frees
        // the chip, so comun follows.
        cycle();
        assertEquals(0, phone.answerSms(Activity.RESULT_OK));
        service.chipBusyUntil.clear();
        cycle();
        phone.answerSms(Activity.RESULT_OK);
        assertEquals("sub 1 → tel-comun (1 parte): Mensaje comun", phone.sent.get(1));
        assertEquals("pendiente", cola("otro").getString("estado"));
        assertEquals("pendiente", cola("futuro").getString("estado"));
    }

    @Test
    public void drain_twoChipsTakeTheirOwnRowFirstThenAnUnassignedOne() throws Exception {
        // With two chips in one cycle, slot 0 takes the row assigned to it and slot 1 takes the
        // unassigned row.
        settings.put("sms_n_chips", 2);
        row("libre", "{fecha_creacion: '2026-11-01T00:00:00Z'}");
        row("del-chip-1", "{chip_slot: 0, fecha_creacion: '2026-11-02T00:00:00Z'}");
        start(0, 1);
        phone.answerSms(Activity.RESULT_OK);
        assertEquals(Arrays.asList("sub 1 → tel-del-chip-1 (1 parte): Mensaje del-chip-1", "sub 2 → tel-libre (1 parte): Mensaje libre"), phone.sent);
    }

    @Test
    public void drain_aSlotWithoutSimAndASendThatThrowsAreReportedFailed() throws Exception {
        // Only slot 0 has a SIM, so chip_slot 1 fails at once; the row with an empty telefono
        // fails when it is sent.
        row("chip-2", "{chip_slot: 1, fecha_creacion: '2026-11-01T00:00:00Z'}");
        row("sin-numero", "{telefono: '', fecha_creacion: '2026-11-02T00:00:00Z'}");
        start(0);
        assertEquals("SIM_NO_ACTIVA — el chip 2 no tiene una SIM activa", cola("chip-2").getString("resultado"));
        cycle();
        assertEquals("fallido", cola("sin-numero").getString("estado"));
        assertTrue(cola("sin-numero").getString("resultado").startsWith("ENVIO_FALLIDO — "));
    }

    @Test
    public void aMultipartMessageIsReportedOnceAfterAllItsParts() throws Exception {
        // Five copies of a 50-character sentence, 250 characters, are too long for one GSM part
        // and go as two parts.
        row("largo", "{mensaje: '" + "Su servicio de internet tiene un saldo pendiente. ".repeat(5) + "'}");
        start(0);
        List<PendingIntent> parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
        assertEquals(2, parts.size());
        // After the first part answers OK the row stays enviando; the second part's code 1 fails
        // it.
        parts.get(0).send(service, Activity.RESULT_OK, null);
        phone.idle();
        assertEquals("enviando", cola("largo").getString("estado"));
        parts.get(1).send(service, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        phone.idle();
        assertEquals("fallido", cola("largo").getString("estado"));
        assertEquals("ENVIO_FALLIDO — error de la red (código 1)", cola("largo").getString("resultado"));
        // The timeout was cancelled, so 60 s later it does not overwrite the result.
        phone.advance(60_000);
        assertEquals("ENVIO_FALLIDO — error de la red (código 1)", cola("largo").getString("resultado"));
    }

    @Test
    public void report_withoutABroadcastThe60sTimeoutReportsTheRow() throws Exception {
        row("c1", "{}");
        start(0);
        // The row is still enviando at 59 s; at 60 s the timeout reports SIN CONFIRMACIÓN.
        phone.advance(59_000);
        assertEquals("enviando", cola("c1").getString("estado"));
        phone.advance(1_000);
        assertEquals("fallido", cola("c1").getString("estado"));
        assertTrue(cola("c1").getString("resultado").startsWith("SIN CONFIRMACIÓN"));
    }

    @Test
    public void theHeartbeatUpsertsThisPhoneEveryThirdCall() throws Exception {
        // Connect is the first heartbeat call and this cycle the second, so nothing is written
        // yet; the third writes sims_activas 2 for slots 0 and 1.
        start(0, 1);
        cycle();
        assertEquals(0, backend.rows("sms_dispositivo").length());
        cycle();
        JSONObject device = backend.rows("sms_dispositivo").getJSONObject(0);
        assertEquals("e1 p1 d1 2", device.getString("empresa_id") + " " + device.getString("perfil_sms_id") + " "
                + device.getString("dispositivo_id") + " " + device.getInt("sims_activas"));
    }

    @Test
    public void key_whileAnotherPhoneHoldsItNothingIsSentUntilThatPhoneGoesQuiet() throws Exception {
        // Device d2, with a heartbeat 60 s old, holds the key for e1 and p1.
        data.getJSONObject("tables").getJSONArray("sms_dispositivo").put(json("{empresa_id: 'e1', perfil_sms_id: 'p1', "
                + "dispositivo_id: 'd2', ultimo_heartbeat: '" + Instant.now().minusSeconds(60) + "'}"));
        row("c1", "{fecha_creacion: '2026-11-01T00:00:00Z'}");
        row("c2", "{fecha_creacion: '2026-11-02T00:00:00Z'}");
        create(0);
        service.heartbeatCount = 2;
        connect();
        // Clearing the chip pause rules it out as the reason c2 stays pendiente.
        service.chipBusyUntil.clear();
        cycle();
        assertEquals("La llave está activa en otro celular — envíos pausados", phone.notificationText());
        assertEquals("pendiente", cola("c2").getString("estado"));
        // Backdating d2's heartbeat to 240 s makes it quiet; within two cycles this phone's d1
        // takes the device row, and the next cycle claims c2.
        String quiet = new JSONObject().put("ultimo_heartbeat", Instant.now().minusSeconds(240).toString()).toString();
        service.httpPatch(prefs().getString("sms_cred_supabase_url", "") + "rest/v1/sms_dispositivo?dispositivo_id=eq.d2",
                new JSONObject(quiet), service.getAccessToken());
        cycle();
        cycle();
        assertEquals("d1", backend.rows("sms_dispositivo").getJSONObject(0).getString("dispositivo_id"));
        cycle();
        assertEquals("enviando", cola("c2").getString("estado"));
    }

    @Test
    public void theOngoingNotificationFollowsTheNetworkAndTheBackend() throws Exception {
        start(0);
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannels().get(0).getImportance());
        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // onLost shows the no-connection text, and onAvailable clears it back to idle.
        callback.onLost(null);
        assertEquals("Sin conexión a internet — reintentando…", phone.notificationText());
        callback.onAvailable(null);
        assertEquals(IDLE, phone.notificationText());
        // With the backend gone the cycle's requests fail and the same text appears, still in the
        // single notification, id 1000.
        backend.stop();
        backend = null;
        cycle();
        assertEquals("Sin conexión a internet — reintentando…", phone.notificationText());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    private void start(int... sims) throws Exception {
        create(sims);
        connect();
    }

    /**
     * Builds the backend and phone from data and settings at call time, so edits must come first;
     * slot s gets subscription id s + 1.
     */
    private void create(int... sims) throws Exception {
        backend = new SupabaseStub(data);
        phone = new PhoneHost(settings, backend.start(), sims);
        service = phone.service;
    }

    private void connect() {
        connectedAt = System.currentTimeMillis();
        // Calls onServiceConnected as Android would, then runs what it queued on both loopers.
        service.onServiceConnected();
        phone.idle();
    }

    private void cycle() {
        phone.advance(10_000);
    }

    private void row(String id, String fields) throws Exception {
        // The defaults make a pending row with no chip, no profile and no schedule, telefono
        // tel-id and mensaje "Mensaje id"; fields can override any of them.
        JSONObject row = json("{estado: 'pendiente', intentos: 0, chip_slot: null, perfil_sms_id: null, programado_para: null,"
                + "resultado: null, fecha_creacion: '2026-11-01T00:00:00Z', fecha_actualizacion: '2026-11-01T00:00:00Z'}")
                .put("id", id).put("telefono", "tel-" + id).put("mensaje", "Mensaje " + id);
        JSONObject extra = json(fields);
        // The method reference turns extra's key iterator into an Iterable for the for-each loop.
        for (String key : (Iterable<String>) extra::keys) {
            row.put(key, extra.get(key));
        }
        data.getJSONObject("tables").getJSONArray("sms_cola").put(row);
    }

    private JSONObject cola(String id) throws Exception {
        // Reads the backend's current rows, so the result includes PATCHes the service made.
        JSONArray rows = backend.rows("sms_cola");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString("id").equals(id)) {
                return rows.getJSONObject(i);
            }
        }
        throw new AssertionError("no row " + id);
    }

    private JSONObject profile() throws Exception {
        return data.getJSONObject("tables").getJSONArray("perfil_sms").getJSONObject(0);
    }

    private long count(String request) {
        // Matches by prefix, so one string counts a path whatever its query parameters.
        return backend.requests.stream().filter(r -> r.startsWith(request)).count();
    }

    private SharedPreferences prefs() {
        return service.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
    }

    /** The chip's pause after the first cycle's send: 0.7 to 1.3 times the interval from the send. */
    private void assertPause(int slot, int intervalSeconds) {
        // For interval 10, the pause must end at least 7 s after connect and at most 13 s after
        // now.
        long until = service.chipBusyUntil.get(slot);
        assertTrue(until - connectedAt >= 700L * intervalSeconds && until - System.currentTimeMillis() <= 1300L * intervalSeconds);
    }

    private static String jwt(long secondsLeft) {
        // Only the middle segment carries data: exp in epoch seconds, base64url-encoded without
        // padding or line wraps.
        String payload = "{\"exp\":" + (System.currentTimeMillis() / 1000 + secondsLeft) + "}";
        return "x." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".y";
    }

    private static String hhmm(int minute) {
        // Minutes past 1440 wrap to the next day: hhmm(1500) gives 01:00.
        return String.format("%02d:%02d", (minute % 1440) / 60, minute % 60);
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Wraps the checked JSONException so that field initializers can call this method.
            throw new IllegalArgumentException(e);
        }
    }
}
