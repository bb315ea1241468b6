/*
 * The README's run command, not a test: starts the backend stand-in and the service as Android
 * does, lets run.seconds of real time pass, and prints what the service did.
 * mvn -q test -Dtest=RunPhone -Drun.seconds=60 -Drun.data=stubs/ejemplo-datos.json \
 *     -Drun.settings=stubs/ejemplo-ajustes.json -Drun.sims=0,1
 */
package phone;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import supabase.SupabaseStub;

@RunWith(RobolectricTestRunner.class)
public class RunPhone {

    @Test
    public void run() throws Exception {
        SupabaseStub backend = new SupabaseStub(PhoneHost.readJson(System.getProperty("run.data", "stubs/ejemplo-datos.json")));
        JSONObject settings = PhoneHost.readJson(System.getProperty("run.settings", "stubs/ejemplo-ajustes.json"));
        int[] sims = Arrays.stream(System.getProperty("run.sims", "0,1").split(",")).filter(s -> !s.isEmpty())
                .mapToInt(Integer::parseInt).toArray();
        String url = backend.start();
        System.out.println("backend: " + url);
        PhoneHost phone = new PhoneHost(settings, url, sims);
        phone.service.onServiceConnected();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("run.seconds", 60);
        long last = System.currentTimeMillis();
        int logsShown = 0;
        int smsShown = 0;
        String status = null;
        while (last < end) {
            Thread.sleep(200);
            long now = System.currentTimeMillis();
            phone.advance(now - last);
            last = now;
            phone.answerSms(Activity.RESULT_OK);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsA11y");
            for (; logsShown < logs.size(); logsShown++) {
                ShadowLog.LogItem item = logs.get(logsShown);
                System.out.println("log " + "VDIWE".charAt(Math.max(0, item.type - Log.VERBOSE)) + " " + item.msg);
            }
            for (; smsShown < phone.sent.size(); smsShown++) {
                System.out.println("SMS " + phone.sent.get(smsShown));
            }
            String text = String.valueOf(phone.notificationText());
            if (!text.equals(status)) {
                status = text;
                System.out.println("notificación: " + status);
            }
        }
        phone.controller.destroy();
        for (String table : new String[]{"sms_cola", "sms_dispositivo"}) {
            System.out.println(table + ":");
            JSONArray rows = backend.rows(table);
            for (int i = 0; i < rows.length(); i++) {
                System.out.println("  " + rows.getJSONObject(i));
            }
        }
        backend.stop();
    }
}
