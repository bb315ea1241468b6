/*
 * Runs an SMS outbox on the phone: each cycle on a background handler thread reads credentials and
 * settings from the "sms_creds" preferences, checks the company subscription, the sending window
 * and key ownership over a REST backend, then claims pending sms_cola rows and hands them to
 * SmsManager on the chosen SIM slot. runCycle drives processQueue, guards against overlap with
 * cycleRunning, and posts the next cycle 10 s later even after errors. Requests go through
 * httpGet, httpPatch or httpPost with the stored anon key and a token from getAccessToken, and a
 * 401 triggers one refreshAccessToken retry. Fields carry state between cycles: cached
 * subscription and profile config, per-chip pause deadlines, the heartbeat ownership flag and the
 * status text that updateNotification shows. Send results arrive asynchronously through a
 * registered broadcast receiver and a 60 s fallback timer, both built around an SmsResultReporter.
 */
package pe.jalvotia.sistema_isp_app_sms;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.accessibility.AccessibilityEvent;

import compat.ChannelSupport;
import compat.NotificationHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import network.NetworkCallback;

import ranges.RangeBounds;

import refs.ObjectRef;

import smsqueue.SendTimeoutRunnable;
import smsqueue.ServiceTaskRunnable;
import smsqueue.SmsResultReporter;
import smsqueue.SmsSentReceiver;
import smsqueue.SubscriptionState;

import streams.StreamHelpers;

import text.StringFunctions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Servicio de accesibilidad: motor de la cola de SMS del celular.
 *
 * Cada 10 s drena sms_cola por REST y envía con SmsManager por el chip
 * que la orden indique (CLAIM → ENVIAR → RESULTADO). Sin conexión la cola
 * espera y se reintenta en el siguiente ciclo.
 *
 * Los eventos de accesibilidad no se usan.
 */
public final class SmsAccessibilityService extends AccessibilityService {

    /**
     * Dedicated looper thread for queue cycles and send timeouts; it is started in
     * onServiceConnected and stopped with quitSafely in onDestroy, so the cycle's blocking HTTP
     * calls run off the main thread.
     */
    public final HandlerThread smsQueueThread = new HandlerThread("sms-colas");
    /**
     * Handler bound to smsQueueThread's looper; null until onServiceConnected, which is why each
     * postDelayed in this class checks it first.
     */
    public Handler queueHandler;

    /**
     * Refreshes the notification, runs processQueue only when the 'sms_servicio_activo' flag is on
     * and no cycle is in progress, and in every case schedules the next ServiceTaskRunnable. An
     * exception from processQueue becomes the status text; network failures such as
     * UnknownHostException get a fixed offline message instead of the raw exception text.
     */
    public final void runCycle() {
        this.updateNotification();
        try {
            try {
                boolean servicioActivo = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE).getBoolean("sms_servicio_activo", false);
                // Proceeds only when the service flag is true and cycleRunning is false; otherwise
                // the work is skipped but the outer finally still reschedules.
                if (!((!servicioActivo) || this.cycleRunning)) {
                    this.cycleRunning = true;
                    try {
                        this.processQueue();
                    } finally {
                        // Reset in finally so an exception inside processQueue cannot leave the
                        // flag stuck at true and block all later cycles.
                        this.cycleRunning = false;
                    }
                    this.updateNotification();
                }
            } catch (Exception e) {
                Log.e("SmsA11y", "ciclo error: " + e.getMessage(), e);
                this.statusMessage = isNetworkError(e) ? "Sin conexión a internet — reintentando…" : ("Error: " + e.getMessage());
                this.updateNotification();
            }
        } finally {
            // The outer finally reschedules even after an error, so a failed cycle is simply
            // retried 10 s later and the loop keeps going.
            if (this.queueHandler != null) {
                this.queueHandler.postDelayed(new ServiceTaskRunnable(this), 10000L); // siguiente ciclo en 10 s
            }
        }
    }

    /**
     * Performs one cycle's work in fixed order: session token, key ownership, subscription,
     * profile config, time window, stale-row cleanup, fetch, selection, claim and send. Each early
     * exit leaves statusMessage describing why, and the exits after the token checks end in
     * sendHeartbeat. Exceptions from the queue fetch and the claims propagate to runCycle.
     */
    public final void processQueue() throws IOException, JSONException {
        String supabaseUrl = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE).getString("sms_cred_supabase_url", null);
        String urlBase = (supabaseUrl == null) ? "" : (supabaseUrl.endsWith("/") ? supabaseUrl : (supabaseUrl + "/"));
        if (urlBase.length() == 0) {
            return;
        }
        // Cleared each cycle so an old message does not linger; later steps, or
        // refreshAccessToken, set it again if something still blocks sending.
        this.statusMessage = null;
        // Mutable holder for the current token: the 401 retries below replace its value, and the
        // same holder is passed to SmsResultReporter.
        ObjectRef<String> tokenBox = new ObjectRef<>();
        String maybeAccessToken = this.getAccessToken();
        if (maybeAccessToken == null) {
            return;
        }
        tokenBox.value = maybeAccessToken;
        // In this class heartbeatOk turns false only when sendHeartbeat finds the key held by
        // another phone; this path sends nothing and only heartbeats, which sets the flag back to
        // true once this phone gets the row again.
        if (!this.heartbeatOk) {
            this.statusMessage = "La llave está activa en otro celular — envíos pausados";
            this.sendHeartbeat(urlBase, maybeAccessToken);
            return;
        }
        // Validación de la suscripción de la empresa: solo una suscripción
        // 'activa'/'trial'/'pendiente_pago' permite enviar. Si no se pudo
        // verificar no se envía (el latido sigue). Se consulta como mucho
        // cada 2 minutos y el resultado se guarda entre ciclos.
        long nowMs = System.currentTimeMillis();
        SubscriptionState suscripcion = this.subscriptionStatus;
        // Re-checks when nothing is cached or the last successful check is two minutes (120000 ms)
        // old. A failed check updates neither the cache nor lastSubscriptionCheck, so while the
        // backend stays unreachable every cycle retries and sending stays paused as SIN_VERIFICAR.
        if (suscripcion == null || nowMs - this.lastSubscriptionCheck >= (2 * 60 * 1000)) {
            try {
                // Asks for only the newest subscription row, ordered by start date and then
                // creation date.
                String path = urlBase + "rest/v1/suscripciones?select=estado" + "&order=fecha_inicio.desc,fecha_creacion.desc&limit=1";
                JSONObject resp = this.httpGet(path, maybeAccessToken);
                // On a 401 one refresh and one retry happen; if the refresh returns null the 401
                // response stays and falls through to SIN_VERIFICAR.
                if (resp != null && resp.optInt("code") == 401) {
                    String token2 = this.refreshAccessToken();
                    if (token2 != null) {
                        tokenBox.value = token2;
                        resp = this.httpGet(path, token2);
                    }
                }
                int code = (resp != null) ? resp.optInt("code") : 0;
                String body = (resp == null) ? "" : resp.optString("body", "");
                if (code == 200) {
                    JSONArray suscripciones = new JSONArray(body);
                    // An empty list counts as NO_VIGENTE and is cached like a real answer, so
                    // sending stays paused for the next two minutes.
                    if (suscripciones.length() == 0) {
                        this.lastSubscriptionCheck = nowMs;
                        suscripcion = SubscriptionState.NO_VIGENTE;
                        this.subscriptionStatus = suscripcion;
                    } else {
                        String estado = suscripciones.getJSONObject(0).optString("estado", "");
                        // Only these three states allow sending; any other value, including a
                        // missing estado read as '', caches NO_VIGENTE.
                        boolean vigente = estado.equals("activa") || estado.equals("trial") || estado.equals("pendiente_pago");
                        suscripcion = vigente ? SubscriptionState.VIGENTE : SubscriptionState.NO_VIGENTE;
                        this.lastSubscriptionCheck = nowMs;
                        this.subscriptionStatus = suscripcion;
                        if (!vigente) {
                            Log.i("SmsA11y", "suscripción no vigente (estado " + estado + ") — envíos pausados");
                        }
                    }
                } else {
                    Log.w("SmsA11y", "no se pudo verificar la suscripción: HTTP " + code);
                    suscripcion = SubscriptionState.SIN_VERIFICAR;
                }
            } catch (Exception e) {
                Log.w("SmsA11y", "no se pudo verificar la suscripción: " + e.getMessage());
                suscripcion = SubscriptionState.SIN_VERIFICAR;
            }
        }
        if (suscripcion == SubscriptionState.NO_VIGENTE) {
            Log.i("SmsA11y", "suscripción no vigente — envíos pausados");
            this.statusMessage = "Suscripción de la empresa no vigente";
            return;
        }
        if (suscripcion == SubscriptionState.SIN_VERIFICAR) {
            Log.w("SmsA11y", "suscripción sin verificar — no se envía, el latido sigue");
            String prev = this.statusMessage;
            // Keeps a more specific message already set during this cycle, such as a session error
            // from refreshAccessToken, instead of overwriting it.
            this.statusMessage = (prev != null) ? prev : "Sin verificación de la suscripción — reintentando…";
            this.sendHeartbeat(urlBase, tokenBox.value);
            return;
        }
        // Fetched again because the subscription request may have taken seconds and getAccessToken
        // renews any token within 60 s of expiry.
        String maybeAccessToken2 = this.getAccessToken();
        if (maybeAccessToken2 == null) {
            return;
        }
        tokenBox.value = maybeAccessToken2;
        long nowConfigMs = System.currentTimeMillis();
        SharedPreferences sp = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
        // A stored time greater than lastConfigLoad forces a reload before the one-minute
        // interval; with lastConfigLoad still 0 the first test already forces it.
        long anyChange = sp.getLong("sms_config_cambiada", 0);
        // lastConfigLoad is set only by a successful database load, so with no profile or a
        // failing backend this stays true and the fallback runs on every cycle.
        boolean stale = this.lastConfigLoad <= 0 || nowConfigMs - this.lastConfigLoad >= (60 * 1000) || anyChange > this.lastConfigLoad;
        // Refresco del config (perfil_sms) como mucho cada minuto o cuando
        // cambió en el celular; sin perfil o sin respuesta se usan los
        // valores guardados localmente.
        if (stale) {
            String servicioProfileId = sp.getString("sms_perfil_sms_id", null);
            // Without a profile id there is nothing to query, so local preferences are used;
            // loadConfig returns early once database values have been applied.
            if (servicioProfileId == null || servicioProfileId.length() == 0) {
                this.loadConfig(sp);
            } else {
                try {
                    // Requests just the four fields this cycle uses, for the profile id stored on
                    // the phone.
                    String profilePath = urlBase + "rest/v1/perfil_sms" + "?id=eq." + servicioProfileId + "&select=intervalo_segundos,chip_preferido,horario_inicio_utc,horario_fin_utc&limit=1";
                    JSONObject respuestaPerfil = this.httpGet(profilePath, maybeAccessToken2);
                    if (respuestaPerfil == null || respuestaPerfil.optInt("code") != 200) {
                        Log.w("SmsA11y", "config: HTTP " + String.valueOf((respuestaPerfil == null) ? null : respuestaPerfil.optInt("code")));
                        this.loadConfig(sp);
                    } else {
                        JSONArray filasPerfil = new JSONArray(respuestaPerfil.optString("body", ""));
                        if (filasPerfil.length() == 0) {
                            this.loadConfig(sp);
                        } else {
                            JSONObject perfil = filasPerfil.getJSONObject(0);
                            // Clamped to 10..3600 s: a stored 5 becomes 10, 7200 becomes 3600, and
                            // a missing field gives 30.
                            this.intervalSeconds = RangeBounds.coerceIn(perfil.optInt("intervalo_segundos", 30), 10, 3600);
                            // A JSON null or missing value gives -1; only slots 0 and 1 survive,
                            // so 2 or -1 both leave preferredChip null.
                            int chip = perfil.isNull("chip_preferido") ? -1 : perfil.optInt("chip_preferido", -1);
                            this.preferredChip = (chip == 0 || chip == 1) ? chip : null;
                            // Horario ("HH:mm[:ss]" en UTC) → minuto del día; null = sin ventana.
                            String horaInicio = perfil.optString("horario_inicio_utc", "");
                            // optString turns an absent time into '' and a JSON null into 'null';
                            // parseWindowMinutes maps both to null, which disables the window.
                            this.windowStartMinute = parseWindowMinutes(horaInicio);
                            String horaFin = perfil.optString("horario_fin_utc", "");
                            this.windowEndMinute = parseWindowMinutes(horaFin);
                            // configLoaded stops loadConfig from replacing these values later, and
                            // lastConfigLoad starts the one-minute freshness period.
                            this.configLoaded = true;
                            this.lastConfigLoad = nowConfigMs;
                        }
                    }
                } catch (Exception e) {
                    Log.w("SmsA11y", "config de la BD no disponible: " + e.getMessage());
                    this.loadConfig(sp);
                }
            }
        }
        // Ventana horaria (minutos UTC): fuera de ella se pausa el drenado;
        // el latido sigue. Una ventana que cruza la medianoche también vale.
        Integer hInicio = this.windowStartMinute;
        Integer hFin = this.windowEndMinute;
        // The window applies only when both ends parsed and differ; equal ends, such as 08:00 and
        // 08:00, mean no restriction.
        if ((hInicio != null) && (hFin != null) && hInicio.intValue() != hFin.intValue()) {
            // Epoch milliseconds turned into minutes, modulo 1440, give the current UTC minute of
            // the day; 14:05 UTC gives 845.
            int minutoActual = (int) (System.currentTimeMillis() / 60000L % 1440L);
            // Same-day window 480–1080 (08:00–18:00): minute 1100 is outside. Overnight window
            // 1320–360 (22:00–06:00): minute 120 is inside, while minute 720 is outside because it
            // is both below 1320 and at least 360.
            boolean fuera = (hInicio < hFin)
                    ? (minutoActual < hInicio || minutoActual >= hFin)
                    : (minutoActual < hInicio && minutoActual >= hFin);
            if (fuera) {
                Log.i("SmsA11y", "fuera de horario — envíos pausados");
                this.sendHeartbeat(urlBase, tokenBox.value);
                return;
            }
        }
        // Filas que llevan más de 5 min en "enviando" sin reporte se marcan
        // "fallido", con la advertencia de que el SMS puede haber salido.
        // Nunca se vuelven a "pendiente": reenviar sin confirmar = doble envío.
        String cutoff = timestampSecondsAgo(5 * 60);
        // Matches rows still in 'enviando' whose fecha_actualizacion is earlier than a cutoff five
        // minutes before now, written in UTC with milliseconds and a trailing Z.
        String staleUrl = urlBase + "rest/v1/sms_cola" + "?estado=eq.enviando&fecha_actualizacion=lt.\"" + cutoff + "\"";
        JSONObject staleBody = new JSONObject().put("estado", "fallido").put("resultado", "SIN RESULTADO — el celular quedó ENVIANDO y no reportó. " + "Puede que el SMS SÍ haya salido: revisa con el cliente antes de reintentar.");
        // httpPatch returns a code/body object or throws, so its response is only inspected for
        // 401 here.
        JSONObject staleResp = this.httpPatch(staleUrl, staleBody, tokenBox.value);
        if (staleResp.optInt("code") == 401) {
            String token3 = this.refreshAccessToken();
            if (token3 == null) {
                // A failed refresh ends the cycle without a heartbeat; refreshAccessToken has
                // already set the session message.
                return;
            }
            tokenBox.value = token3;
            this.httpPatch(staleUrl, staleBody, token3);
        }
        // Hasta 20 filas pendientes, las más antiguas primero.
        JSONObject respuesta = this.httpGet(urlBase + "rest/v1/sms_cola?estado=eq.pendiente&order=fecha_creacion.asc&limit=20", tokenBox.value);
        if (respuesta != null && respuesta.optInt("code") == 401) {
            // 401: el access_token expiró. Se renueva con el refresh_token y
            // se reintenta una vez.
            String token4 = this.refreshAccessToken();
            if (token4 == null) {
                return;
            }
            tokenBox.value = token4;
            respuesta = this.httpGet(urlBase + "rest/v1/sms_cola?estado=eq.pendiente&order=fecha_creacion.asc&limit=20", tokenBox.value);
        }
        String bodyCola = (respuesta == null) ? "" : respuesta.optString("body", "");
        JSONArray ordenes = new JSONArray(bodyCola);
        if (ordenes.length() == 0) {
            this.sendHeartbeat(urlBase, tokenBox.value);
            return;  // El latido va también con la cola vacía
        }
        SharedPreferences spCola = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
        String servicioScopeId = spCola.getString("sms_perfil_sms_id", null);
        // Any stored chip count other than 2 is treated as single-chip mode.
        int chipMode = (spCola.getInt("sms_n_chips", 1) == 2) ? 2 : 1;
        Integer prefer = this.preferredChip;
        int preferredSlot = (prefer != null) ? prefer.intValue() : -1;
        // Active SIM slot indexes, empty without phone-state permission; used only for the
        // two-chip rotation below.
        Collection<Integer> sims = this.getSimSlots();
        Integer intervalBox = this.intervalSeconds;
        // intervalSeconds is null until some config has been applied; until then the stored value,
        // default 30, is used with only the lower bound of 1 s enforced below.
        int interval = (intervalBox != null) ? intervalBox.intValue() : spCola.getInt("sms_intervalo_segundos", 30);
        if (interval < 1) {
            interval = 1;
        }
        long nowMs2 = System.currentTimeMillis();
        // Selección: filas elegibles (ya programadas, perfil propio o sin
        // perfil, chip coherente con el preferido) y cuál le toca a cada chip
        // según su pausa anti-baneo.
        ArrayList<JSONObject> filas = new ArrayList<JSONObject>();
        for (int posicion = 0; posicion < ordenes.length(); posicion++) {
            filas.add(ordenes.getJSONObject(posicion));
        }
        ArrayList<JSONObject> elegibles = new ArrayList<JSONObject>();
        for (JSONObject fila : filas) {
            // programado_para se interpreta en UTC; una fila programada a
            // futuro espera, una que no se pudo leer sale ya.
            String programado = fila.optString("programado_para", "");
            long programadoMs = 0L;
            boolean esElegible = true;
            // An empty programado_para means send now. parse reads only the leading date-time, so
            // trailing fractional seconds or an offset are ignored and the value is taken as UTC.
            if (programado.length() != 0) {
                try {
                    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    formato.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date parsed = formato.parse(programado);
                    programadoMs = (parsed != null) ? parsed.getTime() : 0;
                } catch (Exception ignored) {
                }
                if (programadoMs > nowMs2) {
                    esElegible = false;
                }
            }
            // A null perfil_sms_id is a row of no profile (optString would turn it into "null").
            String filaPerfil = fila.isNull("perfil_sms_id") ? "" : fila.optString("perfil_sms_id", "");
            int filaSlot = fila.optInt("chip_slot", -1);
            // A phone with no profile takes every row, a row with no profile goes to any phone,
            // and otherwise the profile ids must match.
            boolean scopeOk = (servicioScopeId == null) || (servicioScopeId.length() == 0) || filaPerfil.length() == 0 || filaPerfil.equals(servicioScopeId);
            // Con un solo chip y un chip preferido, una fila asignada a otro
            // chip no se toma.
            boolean chipOk = (chipMode > 1) || (preferredSlot < 0) || (filaSlot < 0) || (filaSlot == preferredSlot);
            if (esElegible && chipOk && scopeOk) {
                elegibles.add(fila);
            }
        }
        ArrayList<Pair<JSONObject, Integer>> aEnviar = new ArrayList<Pair<JSONObject, Integer>>();
        // Ids already picked this cycle, so one row is never paired with two chips.
        Set<String> tomadas = new LinkedHashSet<String>();
        // Alias of the per-chip pause map that persists across cycles.
        HashMap<Integer, Long> chipBusy = this.chipBusyUntil;
        if (chipMode <= 1) {
            // 1 chip: una sola fila por ciclo, si su chip no está en pausa.
            for (JSONObject fila : elegibles) {
                if (tomadas.contains(fila.getString("id"))) {
                    continue;
                }
                int slotSelect = fila.optInt("chip_slot", -1);
                // An unassigned row falls back to the preferred slot, or stays -1 to use the
                // default SmsManager.
                if (slotSelect < 0) {
                    slotSelect = (preferredSlot >= 0) ? preferredSlot : -1;
                }
                int chipSlot = slotSelect;
                // The pause for slot -1 is kept under key 0, matching registroCanal below.
                // Example: a row for slot 1 whose pause ends in 15 s is passed over and the next
                // row is tried.
                Long busy = chipBusy.get((chipSlot >= 0) ? chipSlot : 0);
                long busyUntil = (busy != null) ? busy.longValue() : 0;
                if (busyUntil > nowMs2) {
                    continue;
                }
                aEnviar.add(new Pair<>(fila, chipSlot));
                tomadas.add(fila.getString("id"));
                break;  // 1 por ciclo
            }
        } else {
            // 2 chips: por cada chip libre, la primera fila con su chip_slot
            // o, si no hay, la primera sin chip asignado (-1).
            Iterable<Integer> elegiblesChips;
            // Without visible SIMs, for example when the permission is missing, slots 0 and 1 are
            // both tried; otherwise only active slots, in ascending order, so slot 0 picks first.
            if (sims.isEmpty()) {
                elegiblesChips = Arrays.asList(new Integer[]{0, 1});
            } else {
                List<Integer> ordenados = new ArrayList<Integer>(sims);
                Collections.sort(ordenados);
                elegiblesChips = ordenados;
            }
            ArrayList<Integer> chipsElegibles = new ArrayList<Integer>();
            for (Integer chipId : elegiblesChips) {
                Long busy = chipBusy.get(chipId.intValue());
                long busyUntil = (busy != null) ? busy.longValue() : 0;
                if (busyUntil <= nowMs2) {
                    chipsElegibles.add(chipId);
                }
            }
            // Example: free chips [0,1] and rows r1 (slot 1), r2 (slot -1), r3 (slot 0): chip 0
            // takes r3 and chip 1 takes r1, leaving r2; without r3, chip 0 would take r2. Rows
            // pinned to a busy or absent chip wait for a later cycle.
            for (Integer chipId : chipsElegibles) {
                JSONObject propia = null;
                for (JSONObject f : elegibles) {
                    if (tomadas.contains(f.getString("id"))) {
                        continue;
                    }
                    if (f.optInt("chip_slot", -1) == chipId.intValue()) {
                        propia = f;
                        break;
                    }
                }
                JSONObject tomar = propia;
                if (tomar == null) {
                    JSONObject emergencia = null;
                    for (JSONObject f : elegibles) {
                        if (tomadas.contains(f.getString("id"))) {
                            continue;
                        }
                        if (f.optInt("chip_slot", -1) == -1) {
                            emergencia = f;
                            break;
                        }
                    }
                    tomar = emergencia;
                }
                if (tomar != null) {
                    aEnviar.add(new Pair<>(tomar, chipId));
                    tomadas.add(tomar.getString("id"));
                }
            }
        }
        // Nothing selectable, for example when every chip is still paused, still leads to a
        // heartbeat call.
        if (aEnviar.isEmpty()) {
            this.sendHeartbeat(urlBase, tokenBox.value);
            return;
        }
        // Emisión: CLAIM (PATCH solo si la fila sigue pendiente) → SmsManager
        // por el chip elegido. El resultado lo reporta SmsResultReporter.
        int index = 0;
        int count = aEnviar.size();
        // Each pair is handled on its own: a failed claim, refresh or split moves on to the next
        // pair with continue.
        while (index < count) {
            Pair<JSONObject, Integer> par = aEnviar.get(index);
            index++;
            JSONObject orden = par.first;
            int chipTarget = par.second.intValue();
            String ordenId = orden.getString("id");
            String phone = orden.getString("telefono");
            String mensaje = orden.getString("mensaje");
            // The attempt counter rises with the claim itself, so it counts even if the send later
            // fails.
            int nuevosIntentos = orden.optInt("intentos", 0) + 1;
            // Encoded once; the same encoded id goes into the claim filter and to
            // SmsResultReporter.
            String encodedId = URLEncoder.encode(ordenId, "UTF-8");
            // Anti doble envío: solo se toma la fila si seguía 'pendiente'
            // (?estado=eq.pendiente + return=representation devuelve la fila tomada).
            String patchCola = urlBase + "rest/v1/sms_cola?id=eq." + encodedId + "&estado=eq.pendiente";
            JSONObject patchBody = new JSONObject().put("estado", "enviando").put("intentos", nuevosIntentos);
            JSONObject claimResp = this.httpPatch(patchCola, patchBody, tokenBox.value);
            if (claimResp.optInt("code") == 401) {
                String token5 = this.refreshAccessToken();
                if (token5 == null) {
                    // Without a fresh token this row is skipped, not failed; it is still
                    // 'pendiente' and can be claimed in a later cycle.
                    continue;
                }
                tokenBox.value = token5;
                patchCola = urlBase + "rest/v1/sms_cola?id=eq." + encodedId + "&estado=eq.pendiente";
                patchBody = new JSONObject().put("estado", "enviando").put("intentos", nuevosIntentos);
                claimResp = this.httpPatch(patchCola, patchBody, tokenBox.value);
            }
            // The claim counts only if the PATCH returned the row. That needs both the
            // estado=eq.pendiente filter and "Prefer: return=representation". An empty array means
            // another processor or an earlier cycle already moved the row, so this phone must not
            // send it. A non-200 response also ends up here, and its body is not read as an array.
            if (claimResp.optInt("code") != 200 || new JSONArray(claimResp.optString("body", "[]")).length() == 0) {
                Log.i("SmsA11y", "fila ya tomada por otro procesador — salto");
                continue;
            }
            // The row's own chip_slot wins; otherwise single-chip mode uses the preferred slot,
            // possibly -1, and two-chip mode uses the chip chosen for the pair.
            int slotReal = (orden.has("chip_slot") && !orden.isNull("chip_slot")) ? orden.optInt("chip_slot", -1) : -1;
            if (slotReal < 0) {
                slotReal = (chipMode <= 1) ? preferredSlot : chipTarget;
            }
            // Pausa anti-baneo del chip: el intervalo con un margen aleatorio
            // de 0.7 a 1.3 veces, desde ahora.
            int registroCanal = (slotReal >= 0) ? slotReal : 0;
            // Example: interval 30 gives a factor in [0.7, 1.3), so the chip is busy for 21000 to
            // just under 39000 ms. The pause is set before sending, so a send that fails still
            // holds the chip.
            chipBusy.put(registroCanal, System.currentTimeMillis() + (long) (1000 * ((random.nextDouble() * 0.6 + 0.7) * interval)));
            // Built before the SmsManager lookup so the failure branches below report through the
            // same object as the asynchronous result.
            SmsResultReporter reporter = new SmsResultReporter(this, urlBase, encodedId, tokenBox, phone);
            SmsManager smsManager;
            if (slotReal >= 0) {
                // La ranura física se traduce a su suscripción activa.
                SubscriptionManager subscriptions = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                Integer subscriptionId;
                try {
                    // Matches getSimSlotIndex against the physical slot; a slot with no active
                    // subscription, a null list or a SecurityException leaves subscriptionId null.
                    List<SubscriptionInfo> activas = subscriptions.getActiveSubscriptionInfoList();
                    subscriptionId = null;
                    if (activas != null) {
                        for (SubscriptionInfo info : activas) {
                            if (info.getSimSlotIndex() == slotReal) {
                                subscriptionId = info.getSubscriptionId();
                                break;
                            }
                        }
                    }
                } catch (SecurityException e) {
                    subscriptionId = null;
                }
                smsManager = (subscriptionId != null) ? SmsManager.getSmsManagerForSubscriptionId(subscriptionId) : null;
            } else {
                // Slot -1 means no chip was given anywhere, so the system default SMS subscription
                // is used.
                smsManager = SmsManager.getDefault();
            }
            if (smsManager == null) {
                // Chip numbers in the message are 1-based: slot 0 is reported as chip 1.
                reporter.report(false, "SIM_NO_ACTIVA — el chip " + (slotReal + 1) + " no tiene una SIM activa");
            } else {
                ArrayList<String> parts;
                try {
                    // divideMessage splits text longer than one SMS into parts; parts.size() then
                    // chooses between single and multipart sending.
                    parts = smsManager.divideMessage(mensaje);
                } catch (Exception e2) {
                    reporter.report(false, "ENVIO_FALLIDO — no se pudo dividir: " + e2.getMessage());
                    continue;
                }
                // The holder lets the receiver refer to the timeout Runnable, which can only be
                // built after the receiver exists because it takes the receiver as an argument.
                ObjectRef<Runnable> timeout = new ObjectRef<>();
                SmsSentReceiver receiver = new SmsSentReceiver(parts, timeout, reporter, this);
                timeout.value = new SendTimeoutRunnable(this, receiver, reporter);
                IntentFilter filtro = new IntentFilter("pe.jalvotia.sistema_isp_app_sms.SMS_SENT");
                // On API 33 (TIRAMISU) and later registration goes through
                // NotificationHelper.registerReceiver; earlier releases use the plain Context
                // method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    NotificationHelper.registerReceiver(this, receiver, filtro);
                } else {
                    this.registerReceiver(receiver, filtro);
                }
                // Temporizador de respaldo a los 60 s por si no llegan los avisos de envío.
                if (this.queueHandler != null) {
                    // If the handler is still null the fallback timer is not posted.
                    this.queueHandler.postDelayed(timeout.value, 60 * 1000);
                }
                Log.i("SmsA11y", "enviarSms: tel=" + phone
                        + " chip=" + slotReal
                        + " partes=" + parts.size());
                try {
                    if (parts.size() == 1) {
                        // setPackage makes the broadcast explicit to this app with the action the
                        // IntentFilter above listens for; FLAG_MUTABLE lets the system fill in
                        // result extras when it fires the PendingIntent.
                        Intent sentAction = new Intent("pe.jalvotia.sistema_isp_app_sms.SMS_SENT").setPackage(this.getPackageName());
                        PendingIntent sentIntent = PendingIntent.getBroadcast(this, 0, sentAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                        smsManager.sendTextMessage(phone, null, mensaje, sentIntent, null);
                    } else {
                        ArrayList<PendingIntent> sentList = new ArrayList<PendingIntent>(parts.size());
                        int partCount = parts.size();
                        for (int i = 0; i < partCount; i++) {
                            Intent sentAction = new Intent("pe.jalvotia.sistema_isp_app_sms.SMS_SENT").setPackage(this.getPackageName());
                            // Each part uses request code i, so the parts get distinct
                            // PendingIntents instead of FLAG_UPDATE_CURRENT folding them into one.
                            PendingIntent sentIntent = PendingIntent.getBroadcast(this, i, sentAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                            sentList.add(sentIntent);
                        }
                        smsManager.sendMultipartTextMessage(phone, null, parts, sentList, null);
                    }
                } catch (Exception e3) {
                    // A synchronous exception means no broadcast will come, so the timer is
                    // cancelled and the receiver removed before reporting; an
                    // IllegalArgumentException from unregisterReceiver, thrown when the receiver
                    // is no longer registered, is ignored.
                    Runnable pendiente = timeout.value;
                    if ((pendiente != null) && (this.queueHandler != null)) {
                        this.queueHandler.removeCallbacks(pendiente);
                    }
                    try {
                        this.unregisterReceiver(receiver);
                    } catch (IllegalArgumentException ignored) {
                    }
                    reporter.report(false, "ENVIO_FALLIDO — " + e3.getMessage());
                }
            }
        }
        // Heartbeat after the send loop, whether or not any claim or send succeeded.
        this.sendHeartbeat(urlBase, tokenBox.value);
    }

    /**
     * Rebuilds the ongoing notification from statusMessage, falling back to a default text. Any
     * failure is logged and swallowed so a notification problem does not interrupt a cycle. On
     * Android 8.0 and later the channel is created on each call; for an existing channel id the
     * platform keeps most of its settings.
     */
    public final void updateNotification() {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelSupport.ensure();
                NotificationChannel channel = NotificationHelper.createChannel();
                NotificationHelper.applyDefaults(channel);
                NotificationHelper.applySettings(channel);
                nm.createNotificationChannel(channel);
            }
            String text = (this.statusMessage != null) ? this.statusMessage : "Enviando en segundo plano…";
            Notification n;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                n = NotificationHelper.builder(this).setSmallIcon(this.getApplicationInfo().icon).setContentTitle("Cola de SMS activa").setContentText(text).setOngoing(true).setOnlyAlertOnce(true).build();
            } else {
                n = new Notification.Builder(this).setSmallIcon(this.getApplicationInfo().icon).setContentTitle("Cola de SMS activa").setContentText(text).setOngoing(true).setOnlyAlertOnce(true).build();
            }
            // Fixed id 1000, so each call replaces the same notification instead of stacking new
            // ones; setOnlyAlertOnce keeps the updates silent.
            nm.notify(1000, n);
        } catch (Exception e) {
            Log.e("SmsA11y", "notificación error: " + e.getMessage());
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Sin uso: el servicio no necesita observar pantallas.
    }

    @Override
    public final void onInterrupt() {
        // Requerido por la interfaz; sin acción.
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Se invoca cuando el servicio de accesibilidad se desactiva;
        // queda visible en `adb logcat -s SmsA11y`.
        Log.w("SmsA11y", "Servicio de accesibilidad DESACTIVADO (onUnbind) — el envío con la app cerrada se detiene");
        return super.onUnbind(intent);
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        Log.i("SmsA11y", "Servicio de accesibilidad conectado — motor de la cola activo");
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered here and unregistered in onDestroy; the callback object is created once as a
        // field.
        connectivity.registerDefaultNetworkCallback(this.networkCallback);
        this.updateNotification();
        this.smsQueueThread.start();
        // start() must come before getLooper(), which returns null for a thread that has not
        // started; the first cycle is then posted with no delay.
        this.queueHandler = new Handler(smsQueueThread.getLooper());
        this.queueHandler.post(new ServiceTaskRunnable(this));
    }

    @Override
    public final void onDestroy() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wrapped because ConnectivityManager throws if the callback was never registered, for
            // example when the service is destroyed before connecting.
            connectivity.unregisterNetworkCallback(this.networkCallback);
        } catch (Exception ignored) {
        }
        if (this.queueHandler != null) {
            // Clears every pending cycle and send timeout before the looper stops.
            this.queueHandler.removeCallbacksAndMessages(null);
        }
        // quitSafely lets messages already due run, then ends the looper; delayed messages still
        // waiting are dropped.
        this.smsQueueThread.quitSafely();
        super.onDestroy();
    }

    /**
     * Last session-related problem; refreshAccessToken keeps it so that rate-limited calls can
     * show it again after processQueue clears statusMessage.
     */
    public String sessionMessage;
    /**
     * Text for the notification; null means the default background-sending text.
     */
    public String statusMessage;
    /**
     * Re-entry guard checked and set by runCycle.
     */
    public boolean cycleRunning;
    /**
     * Starts true so sending is allowed before the first heartbeat result.
     */
    public boolean heartbeatOk = true;
    public final Random random = new Random();
    /**
     * Pause deadline in epoch ms per SIM slot, kept across cycles; a missing key means the chip is
     * free.
     */
    public final HashMap<Integer, Long> chipBusyUntil = new HashMap<>();

    public final NetworkCallback networkCallback = new NetworkCallback(this);

    /**
     * Classifies failures as no internet either by exception type or, for wrapped errors, by
     * message substrings; a null message falls back to toString(). Lowercasing with Locale.ROOT
     * keeps the match stable under locales such as Turkish.
     */
    public static boolean isNetworkError(Exception e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException) {
            return true;
        }
        String message = e.getMessage();
        String texto = (message == null ? e.toString() : message).toLowerCase(Locale.ROOT);
        return StringFunctions.contains(texto, "unable to resolve host")
                || StringFunctions.contains(texto, "no address associated")
                || StringFunctions.contains(texto, "network is unreachable");
    }

    /** Marca de tiempo ISO-8601 en UTC de hace {@code seconds} segundos. */
    public static String timestampSecondsAgo(long seconds) {
        // A new formatter is built per call, so no SimpleDateFormat instance is shared between
        // threads. Example: seconds = 300 at 10:05:00.000 UTC returns the time part
        // T10:00:00.000Z.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    /** Marca de tiempo ISO-8601 en UTC de ahora. */
    public static String nowTimestamp() {
        // Same format as timestampSecondsAgo, which the heartbeat's takeover cutoff is compared
        // against.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /** "HH:mm[:ss]" → minuto del día, o null si no es una hora válida. */
    public static Integer parseWindowMinutes(String value) {
        // value must not be null; callers pass optString results or guard nulls. 'null' is
        // rejected because optString renders a JSON null that way.
        if (value.length() != 0 && !value.equals("null")) {
            List<String> parts = StringFunctions.split(value, new String[]{":"});
            // Seconds, if present, are ignored: '08:30:45' gives 8*60+30 = 510. '24:00', '7:60' or
            // 'abc' give null.
            if (parts.size() >= 2) {
                Integer hora = StringFunctions.toIntOrNull(parts.get(0));
                if (hora != null) {
                    Integer minuto = StringFunctions.toIntOrNull(parts.get(1));
                    if (minuto != null) {
                        if (hora >= 0 && hora < 24 && minuto >= 0 && minuto < 60) {
                            return hora * 60 + minuto;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the stored token unless its JWT 'exp' says it expires within 60 s; then, or when
     * none is stored, it returns refreshAccessToken's result, which may be null. A token whose
     * payload cannot be decoded or has no exp is returned unchanged.
     */
    public final String getAccessToken() {
        // Renueva el access_token si vence en 60 s o menos (claim "exp" del JWT,
        // en segundos). Sin token guardado se intenta renovar directamente.
        SharedPreferences sp = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
        String token = sp.getString("sms_cred_access_token", null);
        Long keyExp = null;
        if ((token != null) && (token.length() != 0)) {
            try {
                List<String> parts = StringFunctions.split(token, new String[]{"."});
                if (parts.size() >= 2) {
                    String b64 = parts.get(1);
                    // JWT segments are base64url without '=' padding; padding to a multiple of 4,
                    // e.g. a 22-character segment gaining two '=', lets Base64.decode read it.
                    while (b64.length() % 4 != 0) {
                        b64 = b64 + "=";
                    }
                    byte[] decoded = Base64.decode(b64, Base64.URL_SAFE);
                    String payloadJson = new String(decoded, StandardCharsets.UTF_8);
                    JSONObject payload = new JSONObject(payloadJson);
                    long exp = payload.optLong("exp", 0L);
                    if (exp > 0) {
                        keyExp = Long.valueOf(exp);
                    }
                }
            } catch (Exception ignored) {
            }
            if (keyExp != null) {
                // exp is in seconds, so the current time is divided by 1000; 45 s left triggers a
                // refresh, 61 s does not.
                long falta = keyExp.longValue() - (System.currentTimeMillis() / 1000);
                if (falta <= 60) {
                    Log.i("SmsA11y", "access_token vencido o por vencer (faltan " + falta + "s) — renovando");
                    token = this.refreshAccessToken();
                }
            }
            return token;
        }
        return this.refreshAccessToken();
    }

    /**
     * Returns null when missing; the HTTP helpers then send an empty apikey header, and
     * refreshAccessToken refuses to run.
     */
    public final String getAnonKey() {
        return this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE).getString("sms_cred_anon_key", null);
    }

    /**
     * Applies the same fields as the database path, from preferences and with the same ranges. It
     * sets neither configLoaded nor lastConfigLoad, so a later database load can still replace
     * these values.
     */
    public final void loadConfig(final SharedPreferences sp) {
        // Respaldo local del config; no pisa el que ya vino de la BD.
        if (this.configLoaded) {
            return;
        }
        this.intervalSeconds = RangeBounds.coerceIn(sp.getInt("sms_intervalo_segundos", 30), 10, 3600);
        // -1 = sin chip preferido.
        int pref = sp.getInt("sms_chip_preferido", -1);
        this.preferredChip = ((pref == 0) || (pref == 1)) ? Integer.valueOf(pref) : null;
        String inicio = sp.getString("sms_horario_inicio_utc", "");
        // parseWindowMinutes needs a non-null string, hence the null fallbacks to ''.
        String h = (inicio == null) ? "" : inicio;
        this.windowStartMinute = parseWindowMinutes(h);
        String fin = sp.getString("sms_horario_fin_utc", "");
        String h2 = (fin == null) ? "" : fin;
        this.windowEndMinute = parseWindowMinutes(h2);
    }

    /**
     * perfilId may be null; JSONObject.put with a null value removes the key, so the field is
     * simply left out. sims_activas counts active SIM slots, 0 without permission.
     */
    public final JSONObject buildHeartbeatBody(String empresaId, String perfilId) throws JSONException {
        return new JSONObject().put("empresa_id", empresaId).put("perfil_sms_id", perfilId)
                .put("ultimo_heartbeat", nowTimestamp()).put("servicio_activo", true)
                .put("sims_activas", this.getSimSlots().size());
    }

    /**
     * Returns {code, body} with the body filled only on 200; other codes come back with an empty
     * body, so callers branch on code. Network failures throw instead.
     */
    public final JSONObject httpGet(final String url, final String token) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(8 * 1000);
        conn.setReadTimeout(8 * 1000);
        String anonKey = getAnonKey();
        conn.setRequestProperty("apikey", (anonKey == null) ? "" : anonKey);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (conn.getResponseCode() == 200) {
            JSONObject result = new JSONObject().put("code", 200);
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192);
            return result.put("body", StreamHelpers.readText(reader));
        }
        return new JSONObject().put("code", conn.getResponseCode()).put("body", "");
    }

    /**
     * heartbeatCount grows on every call, so calls 1 and 2 return at once and call 3 does the
     * work; skipped calls leave heartbeatOk as it is.
     */
    public final void sendHeartbeat(String urlBase, String token) {
        // Latido cada tres ciclos: registra el celular y comprueba que la
        // llave siga asignada a este dispositivo.
        this.heartbeatCount++;
        if (this.heartbeatCount % 3 != 0) {
            return;
        }
        SharedPreferences sp = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
        String empresaId = sp.getString("sms_empresa_id", null);
        if (empresaId == null) {
            return;
        }
        String perfilId = sp.getString("sms_perfil_sms_id", null);
        try {
            String dispositivoId = sp.getString("sms_dispositivo_id", null);
            // Without a profile or device id there is no row to contest, so an upsert POST is sent
            // and heartbeatOk is set true without checking the POST result.
            if (perfilId == null || perfilId.length() == 0 || dispositivoId == null || dispositivoId.length() == 0) {
                this.httpPost(urlBase + "rest/v1/sms_dispositivo", this.buildHeartbeatBody(empresaId, perfilId), token);
                this.heartbeatOk = true;
                return;
            }
            // Example: a row whose last heartbeat is 4 minutes old matches the takeover filter,
            // one from 2 minutes ago does not unless it already carries this device id.
            String corte = timestampSecondsAgo(180L);
            JSONObject body = this.buildHeartbeatBody(empresaId, perfilId);
            body.put("dispositivo_id", dispositivoId);
            // Se actualiza la fila si es de este dispositivo o si su último
            // latido tiene más de 3 minutos.
            String url = urlBase + "rest/v1/sms_dispositivo?empresa_id=eq." + empresaId + "&perfil_sms_id=eq."
                    + perfilId + "&or=" + URLEncoder.encode("(dispositivo_id.eq." + dispositivoId
                    + ",ultimo_heartbeat.lt.\"" + corte + "\")", "UTF-8");
            JSONObject resp = this.httpPatch(url, body, token);
            if (resp.optInt("code") == 401) {
                String nuevoToken = this.refreshAccessToken();
                if (nuevoToken != null) {
                    // Only the local token is updated; the caller's tokenBox keeps its old value.
                    token = nuevoToken;
                    resp = this.httpPatch(url, body, nuevoToken);
                }
            }
            // A non-empty array from the conditional PATCH means this phone updated, and so holds,
            // the row.
            if (resp.optInt("code") == 200 && new JSONArray(resp.optString("body", "[]")).length() > 0) {
                this.heartbeatOk = true;
                return;
            }
            // No row was updated: either none exists yet or another phone holds it. The upsert
            // POST covers the first case, and a 2xx means this phone now holds the key.
            int code = this.httpPost(urlBase + "rest/v1/sms_dispositivo", body, token).optInt("code");
            if (200 <= code && code < 300) {
                this.heartbeatOk = true;
                return;
            }
            // After the POST fails, one more PATCH decides ownership. An empty array means the row
            // belongs to another phone that is still sending heartbeats. A 401 leaves heartbeatOk
            // unchanged, so a session problem is not mistaken for a lost key.
            JSONObject check = this.httpPatch(url, body, token);
            if (check.optInt("code") == 401) {
                Log.w("SmsA11y", "latido sin sesión válida — no se evalúa la vigencia");
                return;
            }
            boolean vigente = check.optInt("code") == 200 && new JSONArray(check.optString("body", "[]")).length() > 0;
            this.heartbeatOk = vigente;
            if (!vigente) {
                Log.w("SmsA11y", "latido PERDIDO — la llave está activa en otro celular");
            }
        } catch (Exception e) {
            // An exception leaves heartbeatOk unchanged, so a network failure neither pauses nor
            // resumes sending.
            Log.e("SmsA11y", "latido error: " + e.getMessage());
        }
    }

    /**
     * Unlike httpGet, the error body is read for non-2xx codes so callers can see it; the result
     * object is never null. Connection failures throw IOException to the caller.
     */
    public final JSONObject httpPatch(final String url, final JSONObject body, final String token) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("PATCH");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8 * 1000);
        conn.setReadTimeout(8 * 1000);
        conn.setRequestProperty("Content-Type", "application/json");
        // `return=representation` distingue "actualicé una fila" de
        // "no había nada que tocar".
        conn.setRequestProperty("Prefer", "return=representation");
        String anonKey = getAnonKey();
        conn.setRequestProperty("apikey", (anonKey == null) ? "" : anonKey);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // OutputStreamWriter without a charset uses the platform default, which is UTF-8 on
        // Android.
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        try {
            writer.write(body.toString());
        } catch (Throwable t) {
            StreamHelpers.closeFinally(writer, t);
            throw t;
        }
        writer.close();
        // getResponseCode completes the request and blocks until the status line arrives or the 8
        // s read timeout expires.
        int code = conn.getResponseCode();
        String resp;
        if ((200 <= code) && (code < 300)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192);
            resp = StreamHelpers.readText(reader);
        } else {
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8), 8192);
                resp = StreamHelpers.readText(reader);
            } else {
                resp = "";
            }
        }
        return new JSONObject().put("code", code).put("body", resp);
    }

    /**
     * Same as httpPatch except the method and the Prefer header, which also asks the server to
     * merge on a duplicate key instead of rejecting the insert; sendHeartbeat relies on that to
     * upsert its device row.
     */
    public final JSONObject httpPost(final String url, final JSONObject body, final String token) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setConnectTimeout(8 * 1000);
        conn.setReadTimeout(8 * 1000);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Prefer", "return=representation,resolution=merge-duplicates");
        String anonKey = getAnonKey();
        conn.setRequestProperty("apikey", (anonKey == null) ? "" : anonKey);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
        try {
            writer.write(body.toString());
        } catch (Throwable t) {
            StreamHelpers.closeFinally(writer, t);
            throw t;
        }
        writer.close();
        int code = conn.getResponseCode();
        String resp;
        if ((200 <= code) && (code < 300)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192);
            resp = StreamHelpers.readText(reader);
        } else {
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream, StandardCharsets.UTF_8), 8192);
                resp = StreamHelpers.readText(reader);
            } else {
                resp = "";
            }
        }
        return new JSONObject().put("code", code).put("body", resp);
    }

    /**
     * Exchanges the stored refresh token for a new access token and saves both; every failure
     * returns null after setting the status texts. Requests are limited to one per 60 s, and a
     * token the server rejected with 400, 401 or 403 is not resent, so a dead session stops
     * producing requests until the stored token changes.
     */
    public final String refreshAccessToken() {
        SharedPreferences sp = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE);
        String supabaseUrl = this.getSharedPreferences("sms_creds", Context.MODE_PRIVATE).getString("sms_cred_supabase_url", null);
        String urlBase = (supabaseUrl == null) ? "" : (supabaseUrl.endsWith("/") ? supabaseUrl : (supabaseUrl + "/"));
        String anonKey = getAnonKey();
        if (urlBase.length() == 0 || anonKey == null || anonKey.length() == 0) {
            this.sessionMessage = "Sin sesión configurada — abre la app";
            this.statusMessage = "Sin sesión configurada — abre la app";
            return null;
        }
        String refreshToken = sp.getString("sms_cred_refresh_token", null);
        if (refreshToken == null || refreshToken.length() == 0) {
            this.sessionMessage = "Sesión vencida — abre la app para reconectar";
            this.statusMessage = "Sesión vencida — abre la app para reconectar";
            return null;
        }
        // Un refresh_token ya rechazado por el servidor no se vuelve a enviar.
        if (refreshToken.equals(this.rejectedRefreshToken)) {
            this.sessionMessage = "Sesión vencida — abre la app para reconectar";
            this.statusMessage = "Sesión vencida — abre la app para reconectar";
            return null;
        }
        // Como mucho un intento de renovación por minuto.
        long now = System.currentTimeMillis();
        if (now - this.lastRefreshAttempt < 60000L) {
            String previo = this.sessionMessage;
            this.statusMessage = (previo == null) ? "Renovando la sesión — reintentando…" : previo;
            return null;
        }
        // Recorded before the request, so failed and timed-out attempts also count toward the
        // one-minute limit.
        this.lastRefreshAttempt = now;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(urlBase + "auth/v1/token?grant_type=refresh_token").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(8 * 1000);
            conn.setReadTimeout(8 * 1000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("apikey", anonKey);
            OutputStream outputStream = conn.getOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(outputStream);
            try {
                writer.write(new JSONObject().put("refresh_token", refreshToken).toString());
            } catch (Throwable t) {
                StreamHelpers.closeFinally(writer, t);
                throw t;
            }
            writer.close();
            int code = conn.getResponseCode();
            if (code == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8), 8192);
                JSONObject respuesta = new JSONObject(StreamHelpers.readText(reader));
                String accessToken = respuesta.getString("access_token");
                String nuevoRefresh = respuesta.optString("refresh_token", "");
                // apply() writes to disk asynchronously but updates the in-memory preferences at
                // once, so the next getAccessToken read sees the new token.
                sp.edit().putString("sms_cred_access_token", accessToken).apply();
                // The refresh token is replaced only when the response includes one; otherwise the
                // old one stays.
                if (nuevoRefresh.length() > 0) {
                    sp.edit().putString("sms_cred_refresh_token", nuevoRefresh).apply();
                }
                // A success clears any earlier rejection and status text.
                this.rejectedRefreshToken = null;
                this.sessionMessage = null;
                this.statusMessage = null;
                Log.i("SmsA11y", "access_token refrescado");
                return accessToken;
            }
            // Codes other than 400, 401 and 403, such as 500 or 503, are treated as temporary: the
            // token is kept and retried after the one-minute limit.
            if (code != 400 && code != 401 && code != 403) {
                Log.e("SmsA11y", "refresh falló: HTTP " + code);
                this.statusMessage = this.sessionMessage = "El servicio no responde (HTTP " + code + ") — reintentando…";
                return null;
            }
            Log.e("SmsA11y", "refresh rechazado: HTTP " + code + " — sesión vencida");
            // Remembered so later calls return early without contacting the server.
            this.rejectedRefreshToken = refreshToken;
            this.sessionMessage = "Sesión vencida — abre la app para reconectar";
            this.statusMessage = "Sesión vencida — abre la app para reconectar";
            return null;
        } catch (Exception e) {
            Log.e("SmsA11y", "refresh error: " + e.getMessage());
            String mensaje = isNetworkError(e) ? "Sin conexión a internet — reintentando…" : ("Error: " + e.getMessage());
            this.sessionMessage = mensaje;
            this.statusMessage = mensaje;
            return null;
        }
    }

    /** Ranuras físicas de las SIM activas; vacía sin permiso. */
    public final List<Integer> getSimSlots() {
        // Returns slot indexes in the order the system lists subscriptions; processQueue sorts
        // them before use.
        try {
            List<SubscriptionInfo> activas = ((SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).getActiveSubscriptionInfoList();
            if (activas != null) {
                ArrayList<Integer> slots = new ArrayList<Integer>(activas.size());
                for (SubscriptionInfo info : activas) {
                    slots.add(Integer.valueOf(info.getSimSlotIndex()));
                }
                return slots;
            }
        } catch (SecurityException ignored) {
        }
        return Collections.emptyList();
    }

    /**
     * Incremented by each sendHeartbeat call; only multiples of 3 do network work.
     */
    public int heartbeatCount;
    /**
     * Epoch ms of the last successful database config load; 0 until then.
     */
    public long lastConfigLoad;
    /**
     * True once database values were applied; loadConfig then does nothing.
     */
    public boolean configLoaded;
    /**
     * Seconds between sends per chip, 10..3600 once set; null until some config is applied.
     */
    public Integer intervalSeconds;
    /**
     * 0, 1 or null for no preference.
     */
    public Integer preferredChip;
    /**
     * UTC minute of the day, 0..1439, or null when no start is set.
     */
    public Integer windowStartMinute;
    public Integer windowEndMinute;
    /**
     * Time of the last subscription check that got a 200.
     */
    public long lastSubscriptionCheck;
    /**
     * Cached result; only VIGENTE or NO_VIGENTE are stored here, null before the first successful
     * check.
     */
    public SubscriptionState subscriptionStatus;
    /**
     * Epoch ms of the last refresh request, for the one-minute limit.
     */
    public long lastRefreshAttempt;
    /**
     * Refresh token the server rejected; compared with equals and cleared on a successful refresh.
     */
    public String rejectedRefreshToken;
}
