/*
 * Delivers data messages to CalrazoMensajes through handleIntent, as Firebase Messaging would, and
 * checks which CalrazoTimbreService start or stop follows. timbre 1 starts a forced ring carrying
 * the nombre value, while timbre 0 or push colgar stops it. When both come in one message the stop
 * wins and nothing starts, and a message with neither key starts or stops nothing.
 */
package com.syvano.operaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.calrazo.gps.CalrazoTimbreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push arrives as Firebase delivers it, and starts or stops the ring. */
@RunWith(RobolectricTestRunner.class)
public class CalrazoMensajesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Finds the service declared for Firebase's messaging event and hands it a received message. */
    private void recibir(String... datos) {
        // Requires exactly one service in this package for the messaging event, and it must be
        // CalrazoMensajes.
        List<ResolveInfo> servicios = app.getPackageManager().queryIntentServices(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        assertEquals(1, servicios.size());
        assertEquals(CalrazoMensajes.class.getName(), servicios.get(0).serviceInfo.name);

        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // datos holds key, value pairs, so an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < datos.length; i += 2) push.putExtra(datos[i], datos[i + 1]);
        // A new service instance handles each message.
        Robolectric.buildService(CalrazoMensajes.class).create().get().handleIntent(push);
    }

    private static boolean esTimbre(Intent i) {
        // False for null, so the check also works on an empty queue.
        return i != null && CalrazoTimbreService.class.getName().equals(i.getComponent().getClassName());
    }

    @Test
    public void timbreUnoArrancaElTimbreForzadoConElNombre() {
        recibir("timbre", "1", "nombre", "Ana");
        Intent i = shadowOf(app).getNextStartedService();
        assertTrue(esTimbre(i));
        assertEquals("Ana", i.getStringExtra("nombre"));
        assertTrue(i.getBooleanExtra("forzar", false));
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void timbreCeroOColgarLoParanYParoGanaAlTimbre() {
        recibir("timbre", "0");
        assertTrue(esTimbre(shadowOf(app).getNextStoppedService()));

        recibir("push", "colgar");
        assertTrue(esTimbre(shadowOf(app).getNextStoppedService()));

        recibir("timbre", "1", "push", "colgar", "nombre", "Ana");
        assertTrue(esTimbre(shadowOf(app).getNextStoppedService()));
        assertNull(shadowOf(app).getNextStartedService());

        recibir("otro", "dato");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());
    }
}
