package com.calrazo.gps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

@CapacitorPlugin(name = "CalrazoGps")
public class CalrazoGpsPlugin extends Plugin {

    @PluginMethod
    public void checkMock(PluginCall call) {
        JSObject ret = new JSObject();
        boolean mocked = false;
        boolean available = false;
        try {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // Every provider counts. Any cached fix sets "available", and any simulated one sets
            // "mocked". A provider without permission is skipped silently and does not count as an
            // error.
            List<String> providers = lm.getAllProviders();
            if (providers != null) {
                for (String p : providers) {
                    try {
                        Location loc = lm.getLastKnownLocation(p);
                        if (loc != null) {
                            available = true;
                            if (esSimulada(loc)) mocked = true;
                        }
                    } catch (SecurityException ignored) {}
                }
            }
        } catch (Exception e) {
            // Only the outer failure lands here, for example a null LocationManager. "mocked" and
            // "available" are still sent as false.
            ret.put("error", e.getMessage());
        }
        ret.put("mocked", mocked);
        ret.put("available", available);
        call.resolve(ret);
    }

    private boolean esSimulada(Location loc) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return loc.isMock();
        }
        return loc.isFromMockProvider();
    }

    /** Enciende el servicio de fondo y pide los permisos que hacen falta. */
    @PluginMethod
    public void activarFondo(PluginCall call) {
        // Android 13 exige permiso explícito para mostrar notificaciones.
        CalrazoFondoService.marcar(true);
        // The flag is already set before the permission dialog. The pause it causes hits
        // handleOnPause with the service marked as on, so the WebView is resumed.
        pedirAviso();
        pedirBateria();
        iniciarFondo("espera");
        // Al volver del diálogo el WebView pudo quedar congelado. Resucitarlo.
        reanudarWeb();
        call.resolve();
    }

    /** Cambia el servicio a voz o video. */
    @PluginMethod
    public void modoLlamada(PluginCall call) {
        // Si el servicio no está vivo NO hay que arrancarlo solo por cambiar el
        // tipo: el servicio nace de "activarFondo".
        if (!CalrazoFondoService.estaEncendido()) { call.resolve(); return; }
        // getBoolean may return null. Boolean.TRUE.equals turns null into false.
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        iniciarFondo(video ? "video" : "voz");
        call.resolve();
    }

    /** Vuelve a "espera" sin volver a pedir el permiso de notificaciones. */
    @PluginMethod
    public void modoEspera(PluginCall call) {
        if (!CalrazoFondoService.estaEncendido()) { call.resolve(); return; }
        iniciarFondo("espera");
        call.resolve();
    }

    /** Apaga el servicio de fondo y quita su notificación. */
    @PluginMethod
    public void detenerFondo(PluginCall call) {
        // Cleared here, not only in onDestroy, so calls made right after this do not see the
        // service as still on.
        CalrazoFondoService.marcar(false);
        Context ctx = getContext();
        ctx.stopService(new Intent(ctx, CalrazoFondoService.class));
        call.resolve();
    }

    /** Timbre forzado: ignora el silencio tras parar y muestra la app sobre el bloqueo. */
    @PluginMethod
    public void sonarTimbre(PluginCall call) {
        String nombre = call.getString("nombre");
        pantallaEncima(true);
        // Always forced, so this ring ignores the quiet window left by a previous parar.
        CalrazoTimbreService.empezar(getContext(), nombre == null ? "" : nombre, true);
        call.resolve();
    }

    /** Para el tono y libera la pantalla. */
    @PluginMethod
    public void pararTimbre(PluginCall call) {
        // Stopped before releasing the screen so the app does not drop behind the lock while the
        // tone is still sounding.
        CalrazoTimbreService.parar(getContext());
        pantallaEncima(false);
        call.resolve();
    }

    /** Trae la actividad al frente y reanuda el WebView. */
    @PluginMethod
    public void traerAlFrente(PluginCall call) {
        Activity actividad = getActivity();
        if (actividad != null) {
            Intent i = new Intent(actividad, actividad.getClass());
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            actividad.startActivity(i);
        }
        reanudarWeb();
        call.resolve();
    }

    /**
     * Con el servicio encendido, que la app se oculte NO congela el WebView.
     *
     * Capacitor pausa el WebView cuando la app pasa a segundo plano; con el
     * servicio encendido se vuelve a despertar.
     */
    @Override
    protected void handleOnPause() {
        if (!CalrazoFondoService.estaEncendido()) return;
        reanudarWeb();
    }

    private void iniciarFondo(String tipo) {
        Context ctx = getContext();
        Intent i = new Intent(ctx, CalrazoFondoService.class);
        i.putExtra(CalrazoFondoService.EXTRA_TIPO, tipo);
        // From Android 8, a service started this way must call startForeground soon. The service's
        // onStartCommand does so in every branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(i);
        else ctx.startService(i);
    }

    private void pedirAviso() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        Activity actividad = getActivity();
        if (actividad == null) return;
        if (ContextCompat.checkSelfPermission(actividad, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        // The result is not awaited. The service is started right after, whether or not the user
        // grants the permission.
        ActivityCompat.requestPermissions(actividad,
            new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 2604);
    }

    /** Pide al usuario sacar la app de la optimización de batería. */
    private void pedirBateria() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        Activity actividad = getActivity();
        if (actividad == null) return;
        PowerManager pm = (PowerManager) actividad.getSystemService(Context.POWER_SERVICE);
        if (pm == null || pm.isIgnoringBatteryOptimizations(actividad.getPackageName())) return;
        // startActivity can throw on devices without this settings screen. It is ignored, and the
        // service starts anyway.
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            i.setData(Uri.parse("package:" + actividad.getPackageName()));
            actividad.startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Muestra la actividad encima del bloqueo, enciende la pantalla y la mantiene
     * encendida mientras suena el timbre; se suelta al pararlo.
     */
    private void pantallaEncima(boolean encima) {
        Activity actividad = getActivity();
        if (actividad == null) return;
        // Window flags must be changed on the UI thread. Plugin calls may arrive on another
        // thread.
        actividad.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                actividad.setShowWhenLocked(encima);
                actividad.setTurnScreenOn(encima);
            }
            // The window flags are set along with the API 27 methods. On older versions they are
            // the only mechanism.
            if (encima) actividad.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
            else actividad.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
              | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
              | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        });
    }

    /** Pide al WebView que vuelva a la vida y reanude sus temporizadores. */
    private void reanudarWeb() {
        // Also covers a bridge that is not ready yet.
        try {
            WebView vista = getBridge().getWebView();
            if (vista == null) return;
            // Dos intentos: el onResume puede salir antes de que la ventana esté lista.
            Runnable correr = () -> { vista.onResume(); vista.resumeTimers(); };
            // Both attempts run on the WebView's UI thread. The second one runs 400 ms after the
            // first.
            vista.post(correr);
            vista.postDelayed(correr, 400);
        } catch (Exception ignored) {}
    }
}
