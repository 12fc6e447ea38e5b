package com.calrazo.gps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;

/**
 * Timbre de llamada ENTRANTE, propio de la app.
 *
 * Suena, vibra, muestra un aviso a pantalla completa y enciende la pantalla.
 * Se corta solo al llegar al tope o cuando la app lo para.
 */
public class CalrazoTimbreService extends Service {

    public static final String ACCION = "com.calrazo.gps.TIMBRE";

    private static final String CANAL = "calrazo-timbre";
    private static final int AVISO = 77011;

    /** Si el timbre está sonando. */
    private static volatile boolean sonando = false;

    /**
     * Marca de tiempo (elapsedRealtime) hasta la que se IGNORAN timbres no forzados.
     * Se fija en "parar".
     */
    private static volatile long ignorarHasta = 0;
    /**
     * Example: parar at elapsedRealtime 10000 gives ignorarHasta 13000. A non-forced empezar
     * before 13000 is dropped.
     */
    private static final long SILENCIO_MS = 3000;

    // Tope del timbre: pasado este tiempo se corta solo.
    private static final long TOPE_MS = 45_000;

    /**
     * Pattern: wait 0, vibrate 420, pause 200, vibrate 420, pause 2160. That is 3200 ms per cycle,
     * repeated from index 0.
     */
    private static final long[] VIBRACION = { 0, 420, 200, 420, 2160 };
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Incremented on every accepted start. A scheduled cut only acts if its number still matches,
     * so an old cut cannot end a newer ring.
     */
    private int sesion = 0;
    private MediaPlayer player;
    private Vibrator vibrador;
    private PowerManager.WakeLock cpu;
    private PowerManager.WakeLock pantalla;
    private Runnable corte;
    private Runnable limpiarAvisos;
    private AudioFocusRequest foco;

    public static boolean estaSonando() { return sonando; }

    /** Sin "forzar": respeta el silencio posterior a parar. */
    public static void empezar(Context ctx, String nombreRaw) { empezar(ctx, nombreRaw, false); }

    /** Con "forzar" ignora el silencio posterior a parar. */
    public static void empezar(Context ctx, String nombreRaw, boolean forzar) {
        // Checked here so no service is started just to be dropped. The same check repeats in
        // onStartCommand, because parar may run in between.
        if (!forzar && android.os.SystemClock.elapsedRealtime() < ignorarHasta) return;
        Intent intent = new Intent(ctx, CalrazoTimbreService.class);
        intent.putExtra("nombre", nombreRaw == null ? "" : nombreRaw);
        intent.putExtra("forzar", forzar);

        // Se arranca siempre con el contexto de la aplicación.
        Context app = ctx.getApplicationContext();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                app.startForegroundService(intent);
            } else {
                app.startService(intent);
            }
        } catch (Exception ignored) {
            // Si no se pudo en primer plano, se intenta como servicio normal.
            try { app.startService(intent); } catch (Exception ignored2) {}
        }
    }

    public static void parar(Context ctx) {
        // El "hasta" se fija al cortar, no al arrancar.
        ignorarHasta = android.os.SystemClock.elapsedRealtime() + SILENCIO_MS;
        try {
            ctx.stopService(new Intent(ctx, CalrazoTimbreService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean forzar = intent != null && intent.getBooleanExtra("forzar", false);

        // Un timbre forzado RESETEA el silencio.
        if (forzar) ignorarHasta = 0;

        // Mientras dura el silencio se IGNORA, pero igual se llama a
        // startForeground, porque el servicio pudo arrancar con
        // startForegroundService.
        if (!forzar && android.os.SystemClock.elapsedRealtime() < ignorarHasta) {
            // Skipping startForeground after startForegroundService would make the system fail the
            // app. The notification goes up and is then removed by stopSelf.
            try { subir("CALRAZO"); } catch (Exception ignored) {}
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // Each start is a new session. A repeated start while ringing keeps the same player,
        // because sonar returns early.
        final int mia = ++sesion;
        String nombre = nombreVisible(intent != null ? intent.getStringExtra("nombre") : null);

        // Set before the cleanup loop is scheduled, because that loop repeats only while this is
        // true.
        sonando = true;

        subir(nombre);
        abrirTelefono();
        sonar();
        vibrar();
        tomarWakeLocks();
        programarCorte(mia);
        quitarAvisosRepetidos();
        avisarPantalla();
        // A ring killed by the system does not come back on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        soltarRecursos();
        sonando = false;
        super.onDestroy();
    }

    // ============ aviso (primer plano) ============

    private void subir(String nombre) {
        crearCanal();
        Notification n = aviso(nombre);
        // Primero como reproducción de medios; si el sistema no lo acepta,
        // como sincronización de datos.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // If the system rejects media playback, the fallback uses data sync.
                startForeground(AVISO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(AVISO, n);
            }
        } catch (Exception e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(AVISO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(AVISO, n);
            }
        }
    }

    private void crearCanal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null || m.getNotificationChannel(CANAL) != null) return;

        NotificationChannel canal = new NotificationChannel(
            CANAL, "Llamadas CALRAZO", NotificationManager.IMPORTANCE_HIGH);
        canal.setDescription("Timbre de una llamada entrante");
        canal.setSound(null, null); // sonamos nosotros
        canal.enableVibration(false);
        canal.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        m.createNotificationChannel(canal);
    }

    private Notification aviso(String nombre) {
        Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pc = null;
        if (abrir != null) {
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
            // This request code differs from the 0 used by the background service. The two
            // PendingIntents stay separate, so FLAG_UPDATE_CURRENT on one does not change the
            // other.
            pc = PendingIntent.getActivity(this, 77, abrir, flags);
        }

        // El timbre lo suena el MediaPlayer, no la notificación: por eso va muda.
        // Ícono propio si existe; si no, el del sistema.
        int icono = getResources().getIdentifier("ic_stat_calrazo", "drawable", getPackageName());
        // getIdentifier returns 0 when the drawable does not exist.
        if (icono == 0) icono = android.R.drawable.stat_sys_phone_call;

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CANAL)
            .setSmallIcon(icono)
            .setContentTitle(nombre)
            .setContentText("Te está llamando")
            // BigTextStyle: deja el nombre bajar solo en renglones.
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(nombre)
                .setSummaryText("Te está llamando"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setColor(0xFF0F766E);
        if (pc != null) {
            b.setContentIntent(pc);
            // With the screen locked, this opens the app over the lock screen instead of only
            // showing the banner.
            b.setFullScreenIntent(pc, true);
        }
        return b.build();
    }

    // ============ timbre propio ============

    private void sonar() {
        // A repeated start does not create a second player.
        if (player != null) return;

        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        // In silent mode there is no sound. vibrar applies the same rule.
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;

        // Suena como tono de llamada.
        AudioAttributes attrs = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();

        try {
            // PRIMERO el foco, DESPUÉS el player.
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    foco = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(attrs)
                        .build();
                    // The request result is not checked. The tone plays even if focus is denied.
                    am.requestAudioFocus(foco);
                } else {
                    am.requestAudioFocus(null, AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
            }

            MediaPlayer p = new MediaPlayer();
            // Kept in the field at once, so the catch below releases it when a later step fails.
            player = p;
            p.setAudioAttributes(attrs);

            // Mantiene la CPU despierta mientras suena. Necesita el permiso WAKE_LOCK.
            p.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // The descriptor is only needed while setDataSource runs.
            try (AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.calrazo_timbre)) {
                p.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }

            p.setLooping(true);
            // Returning true means the error is handled. The player is released and the ring
            // continues without sound.
            p.setOnErrorListener((mp, what, extra) -> { soltarPlayer(); return true; });
            p.prepare();
            p.start();
        } catch (Exception e) {
            soltarPlayer();
        }
    }

    private void vibrar() {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null && am.getRingerMode() == AudioManager.RINGER_MODE_SILENT) return;

        vibrador = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrador == null || !vibrador.hasVibrator()) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrador.vibrate(VibrationEffect.createWaveform(VIBRACION, 0));
        } else {
            vibrador.vibrate(VIBRACION, 0);
        }
    }

    // ============ wake locks ============

    /**
     * Mientras suena, la CPU se mantiene despierta y la pantalla encendida,
     * cada una con su propio tiempo máximo.
     */
    private void tomarWakeLocks() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm == null) return;

        if (cpu == null || !cpu.isHeld()) {
            cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "calrazo:timbre");
            cpu.setReferenceCounted(false);
        }
        // The CPU lock lasts 50000 ms, 5 s more than TOPE_MS. Each start takes it again, so the
        // device stays awake until the 45 s cut has run.
        cpu.acquire(50000L);

        // Enciende la pantalla desde el primer instante.
        if (pantalla == null || !pantalla.isHeld()) {
            int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP;
            pantalla = pm.newWakeLock(flags, "calrazo:pantalla-timbre");
            pantalla.setReferenceCounted(false);
        }
        pantalla.acquire(TOPE_MS);
    }

    // ============ fin por tope ============

    private void programarCorte(int mia) {
        // On a repeated start the previous cut is discarded, and the 45 s count starts over.
        if (corte != null) handler.removeCallbacks(corte);
        corte = () -> cerrar(mia);
        handler.postDelayed(corte, TOPE_MS);
    }

    // ============ avisos ajenos ============

    /**
     * Quita varias veces seguidas, mientras suena, los avisos ajenos con el
     * título "Te está llamando".
     */
    private void quitarAvisosRepetidos() {
        if (limpiarAvisos != null) handler.removeCallbacks(limpiarAvisos);
        limpiarAvisos = new Runnable() {
            private int veces = 0;
            @Override
            public void run() {
                cancelarAvisosDeLlamada();
                // It runs at 0, 700, 1400 and 2100 ms, four times in all. It stops earlier if the
                // ring has already ended.
                if (++veces < 4 && sonando) handler.postDelayed(this, 700);
            }
        };
        handler.post(limpiarAvisos);
    }

    /** Cancela cualquier notificación ajena con el título "Te está llamando". */
    private void cancelarAvisosDeLlamada() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        NotificationManager m = getSystemService(NotificationManager.class);
        if (m == null) return;
        StatusBarNotification[] activas;
        try {
            activas = m.getActiveNotifications();
        } catch (Exception e) {
            return;
        }
        if (activas == null) return;
        for (StatusBarNotification sbn : activas) {
            // This service's own notification is skipped by its id, whatever its title.
            if (sbn.getId() == AVISO) continue;
            Notification n = sbn.getNotification();
            CharSequence titulo = n.extras != null ? n.extras.getCharSequence(Notification.EXTRA_TITLE) : null;
            if (titulo != null && "Te está llamando".contentEquals(titulo)) {
                m.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }

    /** Trae la app al frente. */
    private void abrirTelefono() {
        try {
            Intent abrir = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (abrir == null) return;
            abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(abrir);
        } catch (Exception ignored) {}
    }

    /** Avisa a la app que cambió el estado del timbre. */
    private void avisarPantalla() {
        Intent aviso = new Intent(ACCION);
        aviso.setPackage(getPackageName()); // solo la nuestra lo oye
        // Sent on start and on the timeout cut. A stop through parar goes only through onDestroy
        // and does not send it.
        sendBroadcast(aviso);
    }

    // ============ fin ============

    private void cerrar(int mia) {
        // With the current code this is reached only by the cut scheduled by programarCorte.
        if (sesion != mia) return; // ya empezó una sesión nueva
        // Resources are released and the flag is cleared before the broadcast, so whoever receives
        // it already sees sonando as false.
        soltarRecursos();
        sonando = false;
        avisarPantalla();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * It runs in cerrar and again in onDestroy after stopSelf. Because every field is nulled, the
     * second pass skips what was already released.
     */
    private void soltarRecursos() {
        if (corte != null) handler.removeCallbacks(corte);
        if (limpiarAvisos != null) handler.removeCallbacks(limpiarAvisos);
        corte = null;
        limpiarAvisos = null;
        soltarPlayer();
        if (vibrador != null) vibrador.cancel();
        vibrador = null;
        soltar(cpu);
        soltar(pantalla);
        cpu = null;
        pantalla = null;
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && foco != null) {
                am.abandonAudioFocusRequest(foco);
            } else {
                am.abandonAudioFocus(null);
            }
        }
        foco = null;
    }

    private void soltarPlayer() {
        if (player == null) return;
        try {
            // stop can throw if the player never got prepared. release runs anyway.
            player.stop();
        } catch (Exception ignored) {
        }
        player.release();
        player = null;
    }

    private void soltar(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) lock.release();
    }

    /**
     * Junta las líneas del nombre en una sola, sin vacías ni "Sin grupo".
     * Si no queda nada, devuelve "CALRAZO".
     */
    static String nombreVisible(String raw) {
        // Example: "A\n\nSin grupo\n B " gives "A B". Only blank lines or "Sin grupo" lines give
        // "CALRAZO".
        if (raw == null || raw.trim().isEmpty()) return "CALRAZO";
        StringBuilder sb = new StringBuilder();
        // Splits only on \n. A trailing \r on each line is removed by trim.
        for (String linea : raw.split("\\n")) {
            String limpia = linea.trim();
            if (limpia.isEmpty()) continue;
            if (limpia.equalsIgnoreCase("Sin grupo")) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(limpia);
        }
        return sb.length() == 0 ? "CALRAZO" : sb.toString();
    }
}
