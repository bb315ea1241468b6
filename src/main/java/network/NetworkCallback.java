package network;

import android.net.ConnectivityManager;
import android.net.Network;

import pe.jalvotia.sistema_isp_app_sms.SmsAccessibilityService;

/** Keeps the status notification current when the connection drops and comes back. */
public final class NetworkCallback extends ConnectivityManager.NetworkCallback {

    static final String SIN_CONEXION = "Sin conexión a internet — reintentando…";

    private final SmsAccessibilityService service;

    public NetworkCallback(SmsAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onLost(Network network) {
        service.statusMessage = SIN_CONEXION;
        service.updateNotification();
    }

    @Override
    public void onAvailable(Network network) {
        // Only the message this callback shows is cleared; the next cycle sets the real status.
        if (SIN_CONEXION.equals(service.statusMessage)) {
            service.statusMessage = null;
        }
        service.updateNotification();
    }
}
