/*
 * Drives the CalrazoGps plugin the way the web panel does, by calling its methods by name through
 * the bridge of a MainActivity launched from its launcher entry. Each test then checks what the
 * call left behind on Android: permission requests, started or stopped services, foreground
 * notifications and types, wake locks, window flags and WebView resumes. Robolectric only queues
 * the CalrazoFondoService starts, and correrFondo delivers each one to a single service instance,
 * so successive mode calls act on the same running service. The service's on state is static, so
 * apagar resets it after every test.
 */
package com.calrazo.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.syvano.operaciones.ArranqueTest;
import com.syvano.operaciones.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/** The web panel's calls to CalrazoGps, through the bridge of the started app. */
@RunWith(RobolectricTestRunner.class)
public class CalrazoGpsPluginTest {

    /**
     * The Robolectric application; its shadow records every activity and service started or
     * stopped through it, and the tests read those records as queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the launched activity itself.
     */
    private ActivityController<MainActivity> control;
    private MainActivity actividad;
    /**
     * Created by correrFondo on the first service intent of a test and reused after that; it stays
     * null when a test never ran the service, and apagar checks for that.
     */
    private ServiceController<CalrazoFondoService> fondo;

    @Before
    public void arrancar() {
        control = ArranqueTest.lanzar();
        actividad = control.get();
        // Launching already queues intents, such as the battery settings screen ArranqueTest
        // expects, so both queues are emptied and the first intent a test reads comes from its own
        // calls.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(app).clearStartedServices();
    }

    @After
    public void apagar() {
        if (fondo != null) fondo.destroy();
        // CalrazoFondoService keeps its on state in a static flag that outlives the service
        // object, and modoLlamada starts nothing while it is off, so a test that turned it on
        // would otherwise change how the next one behaves.
        CalrazoFondoService.marcar(false);
    }

    private JSObject llamar(String metodo, JSObject opciones) {
        // A one-element array, because the lambda may only write into an effectively final
        // variable.
        JSObject[] vuelta = new JSObject[1];
        actividad.getBridge().callPluginMethod("CalrazoGps", metodo,
            new PluginCall(opciones, r -> vuelta[0] = r));
        // The bridge runs the method on this thread, so a call that has not resolved by the time
        // callPluginMethod returns fails here with the method's name.
        assertNotNull(metodo + " did not resolve", vuelta[0]);
        return vuelta[0];
    }

    /**
     * Empty options for methods that take none.
     */
    private JSObject llamar(String metodo) { return llamar(metodo, new JSObject()); }

    private WebView web() { return actividad.getBridge().getWebView(); }

    /**
     * Moves the main looper's clock forward by ms and runs every task due by then; the tests wait
     * 500 ms before they check a WebView resume.
     */
    private void esperar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the next started CalrazoFondoService intent as Android would. */
    private CalrazoFondoService correrFondo() {
        // Takes the oldest queued start, so each call to correrFondo must match exactly one
        // earlier service start.
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", i);
        assertEquals(CalrazoFondoService.class.getName(), i.getComponent().getClassName());
        // The service is created once. Later intents reach the same instance through startCommand,
        // as onStartCommand reaches a running service, so checks on s see the latest mode.
        if (fondo == null) fondo = Robolectric.buildService(CalrazoFondoService.class, i).create();
        fondo.withIntent(i).startCommand(0, 1);
        return fondo.get();
    }

    /**
     * A GPS-provider fix whose only set property is the mock flag.
     */
    private static Location fijo(boolean simulado) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setMock(simulado);
        return l;
    }

    @Test
    public void checkMockMiraElUltimoFijoDeCadaProveedor() throws Exception {
        // With fine location granted and no last fix on any provider, the call resolves with
        // mocked false and available false.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JSObject r = llamar("checkMock");
        assertFalse(r.getBoolean("mocked"));
        assertFalse(r.getBoolean("available"));

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // One real fix on GPS makes a fix available while mocked stays false.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fijo(false));
        r = llamar("checkMock");
        assertFalse(r.getBoolean("mocked"));
        assertTrue(r.getBoolean("available"));

        // A mocked fix on the network provider turns mocked true even though the GPS fix is real,
        // so each provider's last fix is looked at.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fijo(true));
        r = llamar("checkMock");
        assertTrue(r.getBoolean("mocked"));
        assertTrue(r.getBoolean("available"));
    }

    @Test
    public void activarFondoPidePermisosYArrancaEnEspera() {
        // Without any grant made beforehand, a single call asks for the notification permission,
        // opens the battery-optimization screen and queues a service start whose tipo extra is
        // espera.
        llamar("activarFondo");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(actividad).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            shadowOf(app).getNextStartedActivity().getAction());
        // peek leaves the intent in the queue so that correrFondo can still run it.
        assertEquals("espera", shadowOf(app).peekNextStartedService().getStringExtra("tipo"));

        CalrazoFondoService s = correrFondo();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("CALRAZO sigue activa", n.extras.getString(Notification.EXTRA_TITLE));
        // In waiting mode the service uses only the data-sync foreground type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals("calrazo:fondo", shadowOf(wakeLock).getTag());
        esperar(500);
        assertTrue(shadowOf(web()).wasOnResumeCalled());
    }

    @Test
    public void modoLlamadaYEsperaCambianElTipoDelServicioEncendido() {
        // While the service is off, both mode calls resolve and queue nothing.
        llamar("modoLlamada", new JSObject().put("video", true));
        llamar("modoEspera");
        assertNull("nothing starts while the service is off", shadowOf(app).getNextStartedService());

        llamar("activarFondo");
        CalrazoFondoService s = correrFondo();

        // While the service is on, each mode call queues a start that correrFondo delivers to s.
        // video true gives data sync plus microphone and camera, video false gives data sync plus
        // microphone, and modoEspera returns to data sync alone.
        llamar("modoLlamada", new JSObject().put("video", true));
        correrFondo();
        assertEquals("Llamada en curso",
            shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, s.getForegroundServiceType());

        llamar("modoLlamada", new JSObject().put("video", false));
        correrFondo();
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, s.getForegroundServiceType());

        llamar("modoEspera");
        correrFondo();
        assertEquals("CALRAZO sigue activa",
            shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, s.getForegroundServiceType());
    }

    @Test
    public void detenerFondoYBarrerLaAppParanElServicio() {
        llamar("activarFondo");
        correrFondo();
        // Stopping goes through a stopService on the same component and also clears the static on
        // flag.
        llamar("detenerFondo");
        assertEquals(CalrazoFondoService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(CalrazoFondoService.estaEncendido());

        llamar("activarFondo");
        CalrazoFondoService s = correrFondo();
        // Taken before onTaskRemoved so the check afterwards can show that the lock was released.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Removing the task makes the service stop itself, release its wake lock and turn the flag
        // off; a null intent is accepted here.
        s.onTaskRemoved(null);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(wakeLock.isHeld());
        assertFalse(CalrazoFondoService.estaEncendido());
    }

    @Test
    public void laPausaNoCongelaElWebViewConElServicioEncendido() {
        // With the service off, a pause leaves the WebView without a resume.
        control.pause();
        esperar(500);
        assertFalse("off: the pause leaves the WebView alone", shadowOf(web()).wasOnResumeCalled());

        control.resume();
        llamar("activarFondo");
        correrFondo();
        // A second activity is built while the service is on; pausing it resumes its own WebView.
        ActivityController<MainActivity> otra = Robolectric.buildActivity(MainActivity.class).setup();
        otra.pause();
        esperar(500);
        assertTrue(shadowOf(otra.get().getBridge().getWebView()).wasOnResumeCalled());
    }

    @Test
    public void sonarYPararTimbrePonenYQuitanLaVentanaSobreElBloqueo() {
        // Starts CalrazoTimbreService as a forced ring that carries the name, and sets the window
        // flags for showing over the lock screen.
        llamar("sonarTimbre", new JSObject().put("nombre", "Ana"));
        Intent timbre = shadowOf(app).getNextStartedService();
        assertEquals(CalrazoTimbreService.class.getName(), timbre.getComponent().getClassName());
        assertEquals("Ana", timbre.getStringExtra("nombre"));
        assertTrue(timbre.getBooleanExtra("forzar", false));
        int encima = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with encima checks that all three flags are set, whatever other flags the window
        // has.
        assertEquals(encima, actividad.getWindow().getAttributes().flags & encima);
        assertTrue(shadowOf(actividad).getShowWhenLocked());

        llamar("pararTimbre");
        assertEquals(CalrazoTimbreService.class.getName(),
            shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // All three flags are cleared again, and turn-screen-on is off.
        assertEquals(0, actividad.getWindow().getAttributes().flags & encima);
        assertFalse(shadowOf(actividad).getTurnScreenOn());
    }

    @Test
    public void traerAlFrenteReordenaLaActividadYReanudaElWebView() {
        llamar("traerAlFrente");
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        // Only these two flags are compared, so the intent may carry others.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
            i.getFlags() & (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        esperar(500);
        assertTrue(shadowOf(web()).wasOnResumeCalled());
    }
}
