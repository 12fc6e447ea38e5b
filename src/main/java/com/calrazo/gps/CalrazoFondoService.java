/*
 * A foreground service that keeps the app running, with an ongoing notification. Each start
 * command reads the "tipo" extra, which defaults to "espera". It then makes sure the notification
 * channel exists, builds a notification whose text depends on that mode and promotes the service
 * to the foreground with matching types. Finally it takes a partial wake lock. The static
 * encendido flag is set on each start and cleared on destroy or task removal, so callers can check
 * or change it without binding.
 */
package com.calrazo.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

/**
 * Mantiene la app activa y visible en el aviso.
 *
 * Cambia de tipo según el estado: de "espera" a "microfono" (voz) o
 * "microfono" y "camara" (video).
 */
public class CalrazoFondoService extends Service {

    private static final String CANAL = "calrazo-fondo";
    /**
     * The same id is used on every start, so a later start with another tipo replaces the visible
     * notification instead of adding a second one.
     */
    private static final int AVISO = 2604;
    public static final String EXTRA_TIPO = "tipo";

    /** Si el servicio está encendido. Se lee sin arrancarlo. */
    private static volatile boolean encendido = false;

    static boolean estaEncendido() { return encendido; }
    static void marcar(boolean valor) { encendido = valor; }

    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system may pass a null intent, so the mode falls back
        // to "espera".
        String tipo = intent != null ? intent.getStringExtra(EXTRA_TIPO) : "espera";
        if (tipo == null) tipo = "espera";
        encendido = true;

        crearCanal();
        Notification n = aviso(tipo);
        try {
            // If promotion with the chosen types throws, the catch retries with data sync alone,
            // so the service still reaches the foreground.
            subir(n, tipo);
        } catch (Exception e) {
            // Un permiso que falte no debe tumbar el servicio entero.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(AVISO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(AVISO, n);
        }
        tomarWakeLock();

        // Si el sistema lo mata por presión de memoria, que vuelva solo.
        return START_STICKY;
    }

    /** Barrer la app de recientes apaga el servicio. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        apagar();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        encendido = false;
        soltarWakeLock();
        super.onDestroy();
    }

    private void subir(Notification n, String tipo) {
        // Any other value, "espera" included, is treated as idle and gets only the data sync type.
        boolean llamada = "voz".equals(tipo) || "video".equals(tipo);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Example: tipo "video" on API 30 or later gives DATA_SYNC|MICROPHONE|CAMERA. On API
            // 29 the R check fails, so it stays DATA_SYNC only.
            int tipos = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            if (llamada && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Mientras hay llamada el servicio necesita el micrófono (Android 11).
                tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                if ("video".equals(tipo)) tipos |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
            startForeground(AVISO, n, tipos);
        } else {
            startForeground(AVISO, n);
        }
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = getSystemService(NotificationManager.class);
        // The channel is created only once. Later starts find it and return, so its name and
        // importance are set just the first time.
        if (m == null || m.getNotificationChannel(CANAL) != null) return;
        NotificationChannel canal = new NotificationChannel(
            CANAL, "CALRAZO en segundo plano", NotificationManager.IMPORTANCE_LOW);
        canal.setDescription("Mantiene la app activa para recibir llamadas.");
        m.createNotificationChannel(canal);
    }

    private Notification aviso(String tipo) {
        String titulo = "CALRAZO sigue activa";
        String texto = "Puedes cambiar de app. Las llamadas siguen llegando.";
        if ("voz".equals(tipo) || "video".equals(tipo)) {
            titulo = "Llamada en curso";
            texto = "CALRAZO mantiene la llamada en segundo plano.";
        }

        Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pc = null;
        if (abrir != null) {
            // These flags bring the existing activity forward instead of stacking a new copy when
            // the notification is tapped.
            abrir.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            pc = PendingIntent.getActivity(this, 0, abrir, flags);
        }

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(titulo)
            .setContentText(texto)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE);
        if (pc != null) b.setContentIntent(pc);
        return b.build();
    }

    private void tomarWakeLock() {
        // Repeated start commands reuse a lock that is still held rather than creating another.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calrazo:fondo");
        // Without reference counting, a single release in soltarWakeLock frees the lock however
        // many times acquire ran.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    private void soltarWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    private void apagar() {
        encendido = false;
        soltarWakeLock();
        // Removes the notification along with the foreground state, then stopSelf leads to
        // onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        stopSelf();
    }
}
