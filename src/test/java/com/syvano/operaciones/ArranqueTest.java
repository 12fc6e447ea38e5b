/*
 * Launches MainActivity from the launcher intent in the app's manifest and checks what a launch
 * sets up and asks for; lanzar and arrancar are shared with the other tests. On successive
 * launches in one process the app asks for settings screens in turn: battery optimization first,
 * then the full-screen intent permission, then nothing. While a ring is sounding, a launch asks
 * for no screen and sets the window to show over the lock screen and keep the screen on.
 */
package com.syvano.operaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;
import android.webkit.WebView;

import com.calrazo.gps.CalrazoTimbreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The app starts from its launcher entry, as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    /** Launches MainActivity from the manifest's launcher entry through create, start and resume. */
    public static ActivityController<MainActivity> lanzar() {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the MAIN/LAUNCHER entry of the manifest; it is null when there is none.
        Intent lanzar = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher entry", lanzar);
        assertEquals(MainActivity.class.getName(), lanzar.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, lanzar).setup();
    }

    static MainActivity arrancar() { return lanzar().get(); }

    private static String pantallaPedida(MainActivity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Null when the launch started no activity; the intent is taken off the queue once read.
        return i == null ? null : i.getAction();
    }

    @Test
    public void arrancaConElPanelYPideUnAjustePorArranque() {
        MainActivity a = arrancar();
        WebView web = a.getBridge().getWebView();
        assertNotNull(shadowOf(web).getJavascriptInterface("CalrazoArchivos"));
        assertNotNull(shadowOf(web).getDownloadListener());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pantallaPedida(a));
        // The first launch asks for one screen only.
        assertNull(shadowOf(a).getNextStartedActivity());

        // The second launch asks for the next screen instead of repeating the first.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pantallaPedida(arrancar()));
        // no MIUI autostart screen resolves here, and every other screen was asked once already
        assertNull(pantallaPedida(arrancar()));
        assertNull(pantallaPedida(arrancar()));
    }

    @Test
    public void conUnTimbreSonandoArrancaSobreElBloqueoSinPedirAjustes() {
        Application app = RuntimeEnvironment.getApplication();
        CalrazoTimbreService.empezar(app, "Ana", true);
        ServiceController<CalrazoTimbreService> timbre = Robolectric.buildService(
            CalrazoTimbreService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The ring itself starts MainActivity, so that start is cleared and pantallaPedida sees
        // only the launch's own requests.
        shadowOf(app).clearNextStartedActivities();
        try {
            MainActivity a = arrancar();
            assertNull(pantallaPedida(a));
            assertTrue(shadowOf(a).getShowWhenLocked());
            assertTrue((a.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        } finally {
            // Destroyed even when an assertion fails, so the ringing state does not reach other
            // tests.
            timbre.destroy();
        }
    }
}
