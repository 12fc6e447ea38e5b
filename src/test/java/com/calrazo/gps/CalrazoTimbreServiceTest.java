/*
 * Runs CalrazoTimbreService as Android would after a forced start and checks what one ring does:
 * its foreground notification, the looping ringtone, vibration, two wake locks, the started
 * MainActivity, the broadcast it sends, and the stop after 45 seconds. Every MediaPlayer created
 * is recorded in players, so the tests can count and inspect them. Time moves only through
 * esperar, which advances the main looper; the 45-second cut, the cancel of another app's call
 * notice and the timer reset for a second ring all happen inside those calls. One service
 * controller is reused so a second ring reaches the service that is already running.
 */
package com.calrazo.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.WindowManager;

import com.syvano.operaciones.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The ring, and the window over the lock screen while it rings. */
@RunWith(RobolectricTestRunner.class)
public class CalrazoTimbreServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private ServiceController<CalrazoTimbreService> timbre;

    @Before
    public void preparar() {
        // Every media source reports a duration of 600,000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The shadow vibrator must claim hardware, or isVibrating could not show the ring
        // vibrating.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
    }

    @After
    public void colgar() {
        // Only a service this test actually ran is destroyed.
        if (timbre != null) timbre.destroy();
    }

    /** Starts a forced ring and runs its service as Android would. */
    private CalrazoTimbreService sonar(String nombre) {
        // The third argument forces the start; without it, a start within 3 seconds of parar is
        // ignored.
        CalrazoTimbreService.empezar(app, nombre, true);
        Intent i = shadowOf(app).getNextStartedService();
        assertNotNull("no ring started", i);
        // Created on the first ring and reused, so a second sonar restarts the running service
        // instead of making a new one.
        if (timbre == null) timbre = Robolectric.buildService(CalrazoTimbreService.class, i).create();
        timbre.withIntent(i).startCommand(0, 1);
        return timbre.get();
    }

    private static void esperar(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /**
     * Counts the broadcasts carrying the ring's action: one when it starts and a second one at the
     * cut, so the count goes from 1 to 2.
     */
    private long avisosDelTimbre() {
        return shadowOf(app).getBroadcastIntents().stream()
            .filter(i -> CalrazoTimbreService.ACCION.equals(i.getAction())).count();
    }

    /**
     * A notification on another channel, titled as an incoming call.
     */
    private Notification llamadaAjena() {
        return new Notification.Builder(app, "otra").setContentTitle("Te está llamando")
            .setSmallIcon(android.R.drawable.stat_sys_phone_call).build();
    }

    @Test
    public void suenaAvisaYSeCortaALos45Segundos() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        nm.notify(5, llamadaAjena());
        // The name comes as two lines, but the title shows only Ana because nombreVisible drops
        // the Sin grupo line.
        CalrazoTimbreService s = sonar("Ana\nSin grupo");

        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Ana", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Te está llamando", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(v).isVibrating());
        // The CPU lock is read from the private field cpu, while the screen lock is the latest one
        // created and carries the tag calrazo:pantalla-timbre.
        PowerManager.WakeLock cpu = ReflectionHelpers.getField(s, "cpu");
        PowerManager.WakeLock pantalla = ShadowPowerManager.getLatestWakeLock();
        assertTrue(cpu.isHeld());
        assertEquals("calrazo:pantalla-timbre", shadowOf(pantalla).getTag());
        assertTrue(pantalla.isHeld());
        assertEquals(MainActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, avisosDelTimbre());
        // After 2.2 s the other notice with id 5 has been cancelled and only the ring's own
        // notification remains.
        esperar(2200);
        assertNull("another app's call notice is cancelled", shadowOf(nm).getNotification(5));
        assertEquals(1, shadowOf(nm).size());
        assertTrue(CalrazoTimbreService.estaSonando());

        // This brings the total to 47.2 s, past the 45-second cut: the ring stops, sends its
        // second broadcast, removes its notification, stops itself and releases both locks and the
        // vibration.
        esperar(45_000);
        assertFalse(CalrazoTimbreService.estaSonando());
        assertEquals(2, avisosDelTimbre());
        assertTrue(shadowOf(s).getNotificationShouldRemoved());
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(cpu.isHeld());
        assertFalse(pantalla.isHeld());
        assertFalse(shadowOf(v).isVibrating());
    }

    @Test
    public void conElTimbreLaVentanaQuedaSobreElBloqueoHastaElCorte() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        int encima = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(0, a.getWindow().getAttributes().flags & encima);

        sonar("Ana");
        // Zero time still runs the tasks already due on the main looper, which is where the window
        // changes land.
        esperar(0);
        assertEquals(encima, a.getWindow().getAttributes().flags & encima);
        assertTrue(shadowOf(a).getShowWhenLocked());
        assertTrue(shadowOf(a).getTurnScreenOn());

        esperar(45_000);
        assertEquals(0, a.getWindow().getAttributes().flags & encima);
        assertFalse(shadowOf(a).getShowWhenLocked());
    }

    @Test
    public void unTimbreNuevoReiniciaLos45Segundos() {
        // The second ring at 30 s restarts the 45-second timer. At 50 s the first timer's cut
        // would have passed, yet it is still ringing; by 75 s (30 + 45) it has stopped. Both rings
        // share a single MediaPlayer.
        sonar("Ana");
        esperar(30_000);
        sonar("Beto");
        esperar(20_000);
        assertTrue("the first cut no longer ends the second ring", CalrazoTimbreService.estaSonando());
        assertEquals(1, players.size());
        esperar(25_000);
        assertFalse(CalrazoTimbreService.estaSonando());
    }

    @Test
    public void enSilencioNiSuenaNiVibra() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
            .setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode the ring still counts as sounding, but no player is created and nothing
        // vibrates.
        sonar("Ana");
        assertTrue(CalrazoTimbreService.estaSonando());
        assertTrue(players.isEmpty());
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void trasPararSeIgnoranLosTimbresNoForzadosPor3Segundos() {
        // parar opens a 3-second window without any time passing here. The unforced start queues
        // nothing, while the forced one still starts.
        CalrazoTimbreService.parar(app);
        CalrazoTimbreService.empezar(app, "Ana");
        assertNull(shadowOf(app).getNextStartedService());
        CalrazoTimbreService.empezar(app, "Ana", true);
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nombreVisibleJuntaLasLineasUtiles() {
        // Blank lines and Sin grupo lines in any case are dropped, and the rest are trimmed and
        // joined by a space, so A, blank, Sin grupo, B gives A B. When nothing remains, or the
        // input is null, the result is CALRAZO.
        assertEquals("A B", CalrazoTimbreService.nombreVisible("A\n\nSin grupo\n B \r"));
        assertEquals("CALRAZO", CalrazoTimbreService.nombreVisible("\n sin grupo \n "));
        assertEquals("CALRAZO", CalrazoTimbreService.nombreVisible(null));
    }
}
