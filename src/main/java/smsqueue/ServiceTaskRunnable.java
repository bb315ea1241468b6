/*
 * Adapts SmsAccessibilityService.runCycle to Runnable and holds only the service, so each run
 * performs exactly one cycle.
 */
package smsqueue;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;

/** One cycle of the queue. */
public final class ServiceTaskRunnable implements Runnable {

    private final SmsAccessibilityService service;

    public ServiceTaskRunnable(SmsAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runCycle();
    }
}
