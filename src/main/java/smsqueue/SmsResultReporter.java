/*
 * Records the final estado and resultado of one sms_cola row with a PATCH to the REST endpoint,
 * filtered by id. Both the SmsSentReceiver and the SendTimeoutRunnable call report. The
 * AtomicBoolean lets only the first call through, so whichever path answers first decides the row.
 * The write itself runs on the service's queueHandler thread: directly when already there or when
 * there is no handler, and posted otherwise. The token is read from a shared ObjectRef, so a token
 * refreshed here is what later readers of that box see.
 */
package smsqueue;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;
import refs.ObjectRef;

/** Writes the outcome of one sms_cola row, once, on the service's queue thread. */
public final class SmsResultReporter {

    private final SmsAccessibilityService service;
    private final String urlBase;
    private final String encodedId;
    private final ObjectRef<String> tokenBox;
    private final String phone;
    /**
     * Flipped by the first report call; every later call returns without writing.
     */
    private final AtomicBoolean reported = new AtomicBoolean();

    public SmsResultReporter(SmsAccessibilityService service, String urlBase, String encodedId, ObjectRef<String> tokenBox, String phone) {
        this.service = service;
        this.urlBase = urlBase;
        this.encodedId = encodedId;
        this.tokenBox = tokenBox;
        this.phone = phone;
    }

    public void report(final boolean ok, final String detail) {
        if (!reported.compareAndSet(false, true)) {
            return;
        }
        Handler handler = service.queueHandler;
        // SMS_SENT arrives on the main thread, where Android forbids network calls.
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            write(ok, detail);
        } else {
            handler.post(() -> write(ok, detail));
        }
    }

    private void write(boolean ok, String detail) {
        try {
            // urlBase is concatenated as is, so it must end with a slash; encodedId is inserted
            // without any encoding here.
            String url = urlBase + "rest/v1/sms_cola?id=eq." + encodedId;
            JSONObject body = new JSONObject().put("estado", ok ? "enviado" : "fallido").put("resultado", detail);
            JSONObject resp = service.httpPatch(url, body, tokenBox.value);
            // On a 401 the token is refreshed once and the same body is PATCHed again; if the
            // refresh returns null, only the 401 is logged.
            if (resp.optInt("code") == 401) {
                String token = service.refreshAccessToken();
                if (token != null) {
                    // Stored back into the shared box so that later requests using tokenBox carry
                    // the new token.
                    tokenBox.value = token;
                    resp = service.httpPatch(url, body, token);
                }
            }
            Log.i("SmsA11y", "resultado: tel=" + phone + " ok=" + ok + " " + detail + " (HTTP " + resp.optInt("code") + ")");
        } catch (Exception e) {
            // Any failure, such as a JSON or network error, is logged only and never retried.
            Log.e("SmsA11y", "resultado error: tel=" + phone + " " + e.getMessage());
        }
    }
}
