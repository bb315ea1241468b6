package smsqueue;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;

/** One cycle of the queue: kind 0 is the first cycle, 1 each next one. */
public final class ServiceTaskRunnable implements Runnable {

    private final SmsAccessibilityService service;

    public ServiceTaskRunnable(SmsAccessibilityService service, int kind) {
        this.service = service;
    }

    @Override
    public void run() {
        service.runCycle();
    }
}
