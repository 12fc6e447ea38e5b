/*
 * Checks the CalrazoArchivos JavaScript interface and the WebView download listener that
 * MainActivity installs. It covers saving a base64 PDF into the Downloads collection, saving a PDF
 * from a data URL, and sharing a PDF copied into the cache through a FileProvider to WhatsApp,
 * WhatsApp Business or a chooser. Interface methods are found by name and called by reflection,
 * and each must carry @JavascriptInterface. The shadow content resolver records inserts and
 * updates, and escrito captures the bytes written to the first Downloads row. The file name checks
 * cover both outcomes: unsafe characters become underscores, and names that are too long or do not
 * end in lower-case .pdf fall back to OrdenServicio.pdf.
 */
package com.syvano.operaciones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** The web panel's PDFs, saved to Downloads, downloaded from a data URL, shared. */
@RunWith(RobolectricTestRunner.class)
public class ArchivosPdfTest {

    /**
     * Saving or sharing this base64 payload is expected to produce exactly BYTES.
     */
    private static final String PDF = "JVBERi0xLjQK";
    private static final byte[] BYTES = "%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII);

    private MainActivity actividad;
    private WebView web;
    private ShadowContentResolver resolver;
    private final ByteArrayOutputStream escrito = new ByteArrayOutputStream();

    @Before
    public void arrancar() {
        actividad = ArranqueTest.arrancar();
        web = actividad.getBridge().getWebView();
        shadowOf(actividad).clearNextStartedActivities();
        resolver = shadowOf(actividad.getContentResolver());
        // escrito is the stream for row 1 of Downloads, the URI the first insert is expected to
        // get; bytes written to any other row are not captured.
        resolver.registerOutputStream(
            Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), escrito);
        // FileProvider keeps each authority's roots for the process; each test here has its own cache dir
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Calls a method of the CalrazoArchivos object as the panel's JavaScript does. */
    private Object js(String metodo, Object... args) throws Exception {
        // Looks up the object the activity registered under that JavaScript name.
        Object archivos = shadowOf(web).getJavascriptInterface("CalrazoArchivos");
        // Invokes the first public method with that name, so overloads are not told apart and args
        // must fit its parameters.
        for (Method m : archivos.getClass().getMethods()) {
            if (!m.getName().equals(metodo)) continue;
            assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
            m.setAccessible(true);
            return m.invoke(archivos, args);
        }
        throw new AssertionError("no method " + metodo);
    }

    private String guardadoComo() {
        // Requires exactly one insert, made into the Downloads collection, and returns the display
        // name it used.
        assertEquals(1, resolver.getInsertStatements().size());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        return v.getAsString(MediaStore.Downloads.DISPLAY_NAME);
    }

    @Test
    public void guardarPdfLoDejaEnDescargas() throws Exception {
        js("guardarPdf", "Orden 7.pdf", PDF);
        assertEquals("Orden 7.pdf", guardadoComo());
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("application/pdf", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The row is inserted as pending and switched to 0 by an update once the bytes are
        // written, so other apps see it only when complete.
        assertEquals(1, (int) v.getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertArrayEquals(BYTES, escrito.toByteArray());
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
            .getAsInteger(MediaStore.Downloads.IS_PENDING));
        assertEquals("PDF guardado en Descargas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guardarPdfSinDatosAvisaYNoCreaNada() throws Exception {
        // Null data shows the failure toast, and empty data likewise inserts no row.
        js("guardarPdf", "Orden 7.pdf", null);
        assertEquals("No se pudo guardar el PDF", ShadowToast.getTextOfLatestToast());
        js("guardarPdf", "Orden 7.pdf", "");
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void laDescargaGuardaElPdfDeUnDataUrlConSuNombre() {
        // A URL that is not a data URL is ignored.
        shadowOf(web).getDownloadListener().onDownloadStart("https://panel/orden.pdf", "", "", "application/pdf", 9);
        assertTrue("not a data URL: ignored", resolver.getInsertStatements().isEmpty());
        // The filename parameter is percent-decoded, so Orden%2012.pdf is saved as Orden 12.pdf.
        shadowOf(web).getDownloadListener().onDownloadStart(
            "data:application/pdf;filename=Orden%2012.pdf;base64," + PDF, "", "", "application/pdf", 9);
        assertEquals("Orden 12.pdf", guardadoComo());
        assertArrayEquals(BYTES, escrito.toByteArray());
    }

    @Test
    public void sinNombreEnElDataUrlSeUsaElPorDefecto() {
        shadowOf(web).getDownloadListener().onDownloadStart(
            "data:application/pdf;base64," + PDF, "", "", "application/pdf", 9);
        assertEquals("OrdenServicio.pdf", guardadoComo());
    }

    @Test
    public void elNombreSeLimpiaOCaeAlPorDefecto() throws Exception {
        // 76 letters plus .pdf make 80 characters, which is too long and falls back to the default
        // name.
        String largo = "a".repeat(76) + ".pdf";
        String[][] casos = {
            {"a:b/c*?.pdf", "a_b_c__.pdf"}, {"Factura.PDF", "OrdenServicio.pdf"},
            {largo, "OrdenServicio.pdf"}, {null, "OrdenServicio.pdf"}};
        for (String[] caso : casos) {
            js("compartirPdf", caso[0], PDF, "");
            // With no WhatsApp installed, the share goes through a chooser, so the shared file's
            // name is read from the send intent wrapped inside it.
            assertEquals(caso[1], shadowOf(actividad).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getLastPathSegment());
        }
    }

    private Intent compartir() throws Exception {
        // compartirPdf returns ok when it starts a share and no when it cannot.
        assertEquals("ok", js("compartirPdf", "a:b.pdf", PDF, "Hola"));
        return shadowOf(actividad).getNextStartedActivity();
    }

    private void instalar(String paquete) {
        PackageInfo p = new PackageInfo();
        p.packageName = paquete;
        // Registers the package with the shadow package manager, so the share sees that app as
        // installed.
        shadowOf(actividad.getPackageManager()).installPackage(p);
    }

    @Test
    public void compartirPdfLoMandaAWhatsApp() throws Exception {
        // With both apps installed, plain WhatsApp is chosen.
        instalar("com.whatsapp");
        instalar("com.whatsapp.w4b");
        Intent envio = compartir();
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("com.whatsapp", envio.getPackage());
        assertEquals("Hola", envio.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((envio.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The copy is served from the fileprovider authority under the pdf path, and its cleaned
        // name a_b.pdf also names the file in the cache.
        assertEquals(Uri.parse("content://com.syvano.operaciones.fileprovider/pdf/a_b.pdf"),
            envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        File copia = new File(actividad.getCacheDir(), "pdf/a_b.pdf");
        assertArrayEquals(BYTES, Files.readAllBytes(copia.toPath()));

        // Empty data returns no and starts nothing.
        assertEquals("no", js("compartirPdf", "a.pdf", "", "Hola"));
        assertNull(shadowOf(actividad).getNextStartedActivity());
    }

    @Test
    public void sinWhatsAppVaAlBusinessOAlSelector() throws Exception {
        // With neither app installed, a chooser wraps a send intent that names no package.
        Intent selector = compartir();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertNull(envio.getPackage());
        assertEquals(Intent.ACTION_SEND, envio.getAction());

        instalar("com.whatsapp.w4b");
        assertEquals("com.whatsapp.w4b", compartir().getPackage());
    }
}
