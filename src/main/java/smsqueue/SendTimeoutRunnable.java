/*
 * Reports a send as unconfirmed when it runs. It first unregisters the SmsSentReceiver, ignoring
 * the IllegalArgumentException that comes when the receiver is already gone. It then hands a
 * failure to the SmsResultReporter, whose one-shot guard drops this report if the receiver already
 * reported the row.
 */
package smsqueue;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;

/** Runs 60 s after a send that got no complete SMS_SENT answer. */
public final class SendTimeoutRunnable implements Runnable {

    private final SmsAccessibilityService service;
    private final SmsSentReceiver receiver;
    private final SmsResultReporter reporter;

    public SendTimeoutRunnable(SmsAccessibilityService service, SmsSentReceiver receiver, SmsResultReporter reporter) {
        this.service = service;
        this.receiver = receiver;
        this.reporter = reporter;
    }

    @Override
    public void run() {
        try {
            service.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
        }
        reporter.report(false, "SIN CONFIRMACIÓN — no llegó el aviso de envío en 60 s. "
                + "Puede que el SMS SÍ haya salido: revisa con el cliente antes de reintentar.");
    }
}
