/*
 * Receives push messages and starts or stops the incoming-call ring through CalrazoTimbreService,
 * then passes every message on to the Capacitor push service. Each ring command first takes a
 * short partial wake lock so the device stays awake while the service call runs. Any error in that
 * step is logged and does not block the handoff.
 */
package com.syvano.operaciones;

import android.os.PowerManager;
import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calrazo.gps.CalrazoTimbreService;

import java.util.Map;

public class CalrazoMensajes extends MessagingService {

    // Los timbres llegan con {"timbre":"1","nombre":"..."} en data;
    // "timbre":"0" o "push":"colgar" lo apagan. Todo mensaje sigue ademas
    // al servicio de Capacitor.
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Un error al manejar el timbre se anota y el mensaje sigue su curso
        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            try {
                String timbre = data.get("timbre");
                String push = data.get("push");
                // The stop signal is checked first, so a message carrying both timbre 1 and push
                // colgar stops the ring rather than starting it.
                if ("0".equals(timbre) || "colgar".equals(push)) {
                    // se apaga el timbre
                    mantenerDespierto();
                    CalrazoTimbreService.parar(getApplicationContext());
                } else if ("1".equals(timbre)) {
                    // Se sube el timbre con CALRAZO en cualquier estado:
                    // abierta, en segundo plano o cerrada por completo.
                    mantenerDespierto();
                    String etiqueta = data.get("nombre");
                    Log.i("CalrazoTimbre", "aviso de llamada con la app en cualquier estado");
                    // A missing nombre is passed as an empty label.
                    CalrazoTimbreService.empezar(getApplicationContext(),
                        etiqueta == null ? "" : etiqueta, true);
                }
            } catch (Exception err) {
                Log.w("CalrazoTimbre", "no se pudo arrancar el timbre", err);
            }
        }
        try {
            // This runs even after a ring command, and its own exceptions are swallowed, so a
            // failure here never affects the ring.
            super.onMessageReceived(remoteMessage);
        } catch (Exception ignore) {
        }
    }

    // Mantiene la CPU despierta hasta 20 segundos mientras se arranca o se
    // para el timbre. referenceCounted=false porque se pide una vez por mensaje.
    private void mantenerDespierto() {
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm == null) return;
            PowerManager.WakeLock w =
                pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calrazo:fcm");
            // The lock is never released explicitly, only by the 20-second timeout; each message
            // simply creates a new lock of its own.
            w.setReferenceCounted(false);
            w.acquire(20000L);
        } catch (Exception ignore) {}
    }

    @Override
    public void onNewToken(String token) {
        // Token refresh is handled entirely by the parent service.
        super.onNewToken(token);
    }
}
