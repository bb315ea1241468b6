package pe.jalvotia.sistema_isp_app_sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsAndStops() throws Exception {
        ServiceController<SmsAccessibilityService> controller = Robolectric.buildService(SmsAccessibilityService.class).create();
        SmsAccessibilityService service = controller.get();
        service.onServiceConnected();
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(1000);
        assertNotNull(n);
        assertEquals("Enviando en segundo plano…", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service.smsQueueThread.isAlive());
        assertNotEquals(0, service.getApplicationInfo().icon);
        controller.destroy();
        service.smsQueueThread.join(2000);
        assertFalse(service.smsQueueThread.isAlive());
    }
}
