/*
 * Counts the SMS_SENT answers for the parts of one message. Once it has as many answers as there
 * are parts, it cancels the pending timeout, unregisters itself and reports the row through the
 * reporter. The timeout runnable is read from an ObjectRef only at that moment.
 */
package smsqueue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.ArrayList;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;
import refs.ObjectRef;

/** Collects the SMS_SENT broadcast of every part of one message and reports the row once. */
public final class SmsSentReceiver extends BroadcastReceiver {

    private final ArrayList<String> parts;
    private final ObjectRef<Runnable> timeout;
    private final SmsResultReporter reporter;
    private final SmsAccessibilityService service;
    private int answered;
    private Integer firstError;

    public SmsSentReceiver(ArrayList<String> parts, ObjectRef<Runnable> timeout, SmsResultReporter reporter, SmsAccessibilityService service) {
        this.parts = parts;
        this.timeout = timeout;
        this.reporter = reporter;
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int code = getResultCode();
        // Only the first non-OK code is kept; for example, parts answering OK and then code 1
        // report code 1.
        if (code != Activity.RESULT_OK && firstError == null) {
            firstError = code;
        }
        answered++;
        // A broadcast beyond the part count runs the tail again, but the failed unregister is
        // caught and the reporter ignores a second report.
        if (answered < parts.size()) {
            return;
        }
        Handler handler = service.queueHandler;
        Runnable pendiente = timeout.value;
        // Removing the timeout keeps it from reporting SIN CONFIRMACIÓN later; if it cannot be
        // removed, the reporter's one-shot guard still drops its report.
        if (handler != null && pendiente != null) {
            handler.removeCallbacks(pendiente);
        }
        try {
            service.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
        if (firstError == null) {
            reporter.report(true, "ENVIADO — " + parts.size() + " parte(s)");
        } else {
            reporter.report(false, "ENVIO_FALLIDO — error de la red (código " + firstError + ")");
        }
    }
}
