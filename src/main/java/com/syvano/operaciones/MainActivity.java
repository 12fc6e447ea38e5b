/*
 * Hosts the Capacitor web panel and adjusts the window around an incoming-call ring. Whenever
 * CalrazoTimbreService reports it is ringing, the window shows over the lock screen, turns the
 * screen on and keeps it on; otherwise those flags are cleared. Every lifecycle callback re-runs
 * that check, as does a broadcast receiver that is registered between onStart and onStop. The
 * class also wires PDF saving and sharing into the web view, through a JavaScript bridge and a
 * download listener, and on early launches it opens the settings screens the ring depends on.
 */
package com.syvano.operaciones;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;
import com.calrazo.gps.CalrazoGpsPlugin;
import com.calrazo.gps.CalrazoTimbreService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {

    /**
     * Any broadcast on the ring action just recomputes the window flags; the intent's contents are
     * ignored, so both start and stop signals end up here.
     */
    private final BroadcastReceiver timbre = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { aplicarPantalla(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(CalrazoGpsPlugin.class);
        super.onCreate(savedInstanceState);
        aplicarPantalla();
        // instalarDescargas returns without doing anything if the bridge or its web view is still
        // null at this point.
        instalarDescargas();
        // Los ajustes solo se piden cuando no hay una llamada sonando
        if (!CalrazoTimbreService.estaSonando()) prepararRecepcion();
    }

    // Pide una sola vez cada ajuste que hace falta para que el timbre suene
    // con la app cerrada: exencion de ahorro de bateria, pantalla completa e
    // inicio automatico de MIUI. Se abre como mucho una pantalla por arranque.
    private void prepararRecepcion() {
        // Each flag is stored as true before its settings screen opens, so a dismissed screen is
        // never offered again. The return after each startActivity limits this to one screen per
        // launch, and the next setting waits for a later onCreate.
        SharedPreferences pref = getSharedPreferences("calrazo-timbre", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())
                    && !pref.getBoolean("bateria", false)) {
                pref.edit().putBoolean("bateria", true).apply();
                try {
                    Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                    return;
                } catch (Exception ignore) {}
            }
        }
        // Desde Android 14 hay un permiso aparte para abrir la pantalla
        // completa con el aviso
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null && !nm.canUseFullScreenIntent()
                    && !pref.getBoolean("pantalla", false)) {
                pref.edit().putBoolean("pantalla", true).apply();
                try {
                    Intent i = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
                    i.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                    return;
                } catch (Exception ignore) {}
            }
        }
        // Pantalla de inicio automatico de MIUI, tambien una sola vez
        if (pref.getBoolean("autostart", false)) return;
        pref.edit().putBoolean("autostart", true).apply();
        try {
            Intent i = new Intent();
            i.setComponent(new android.content.ComponentName(
                "com.miui.securitycenter",
                "com.miui.permcenter.autostart.AutoStartManagementActivity"));
            // The autostart flag is already stored by now, so on a device where this component
            // does not resolve, the check is not retried on later launches.
            if (i.resolveActivity(getPackageManager()) == null) return; // no es MIUI u otra version
            Toast.makeText(this, "Activa CALRAZO para que las llamadas suenen con la app cerrada",
                Toast.LENGTH_LONG).show();
            startActivity(i);
        } catch (Exception ignore) {}
    }

    // Las descargas del panel (se baja el PDF de la orden que se estuvo viendo)
    private void instalarDescargas() {
        if (getBridge() == null || getBridge().getWebView() == null) return;
        android.webkit.WebView wv = getBridge().getWebView();
        // Registers the bridge object under the name the panel's JavaScript calls; the download
        // listener covers links that hand over a data: URL instead.
        wv.addJavascriptInterface(new ArchivoPdf(), "CalrazoArchivos");
        wv.setDownloadListener((url, userAgent, cd, mime, size) -> {
            // Only PDF data URLs are handled; any other download is ignored.
            if (url != null && url.startsWith("data:application/pdf")) guardarPdf(url);
        });
    }

    // Paquete de WhatsApp instalado: el de siempre y, a falta de el, el Business
    private String paqueteWhatsApp() {
        android.content.pm.PackageManager pm = getPackageManager();
        // getPackageInfo throws when a package is missing, so the first package that does not
        // throw is returned, the regular one before the business one; null means neither is
        // installed.
        for (String p : new String[]{"com.whatsapp", "com.whatsapp.w4b"}) {
            try { pm.getPackageInfo(p, 0); return p; } catch (Exception e) { /* sigue */ }
        }
        return null;
    }

    // Guarda en Descargas un data:application/pdf bajado desde el WebView, con
    // el nombre que trae en filename= si lo hay
    private void guardarPdf(String dataUrl) {
        // Any failure, from a malformed header or bad Base64 to a failed write, ends in one toast
        // instead of an exception.
        try {
            // For data:application/pdf;filename=Orden%2012.pdf;base64,JVBE... the header is
            // everything before the first comma; if the comma is missing or at index 0, the method
            // returns with no message.
            int coma = dataUrl.indexOf(',');
            if (coma < 1) return;
            String cab = dataUrl.substring(0, coma);
            byte[] bytes = Base64.decode(dataUrl.substring(coma + 1), Base64.DEFAULT);
            String nombre = "OrdenServicio.pdf";
            // The filename comes only from the header, with quotes stripped and percent escapes
            // decoded, so Orden%2012.pdf becomes Orden 12.pdf before nombreSeguro checks it.
            java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("filename=([^;,]+)").matcher(cab);
            if (m.find()) {
                String crudo = m.group(1).replace("\"", "").trim();
                nombre = nombreSeguro(java.net.URLDecoder.decode(crudo, "UTF-8"));
            }
            escribirPdf(nombre, bytes);
        } catch (Exception e) { avisar("No se pudo guardar el PDF"); }
    }

    private String nombreSeguro(String crudo) {
        // Characters that are invalid in file names become underscores, so a:b/c.pdf turns into
        // a_b_c.pdf.
        String n = crudo == null ? "" : crudo.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // A name that does not end in lowercase .pdf, or is 80 characters or longer, falls back to
        // the default, so both Factura.PDF and null become OrdenServicio.pdf.
        if (!n.endsWith(".pdf") || n.length() >= 80) n = "OrdenServicio.pdf";
        return n;
    }

    private void escribirPdf(String nombre, byte[] bytes) throws Exception {
        // Null or empty data is rejected before anything is created in Downloads, and callers turn
        // the exception into their failure toast.
        if (bytes == null || bytes.length == 0) throw new IllegalStateException("vacio");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver cr = getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, nombre);
            v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // The entry is inserted as pending, which keeps it hidden from other apps until the
            // bytes are written; clearing IS_PENDING afterwards publishes it.
            v.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri dest = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (dest == null) throw new IllegalStateException("sin destino");
            try (OutputStream os = cr.openOutputStream(dest)) {
                if (os == null) throw new IllegalStateException("sin archivo");
                os.write(bytes);
            }
            v.clear();
            v.put(MediaStore.Downloads.IS_PENDING, 0);
            cr.update(dest, v, null, null);
        } else {
            // Before Android 10 the file goes straight into the public Downloads folder, and
            // FileOutputStream overwrites any file that already has the same name.
            File dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS);
            if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("sin carpeta");
            try (FileOutputStream os = new FileOutputStream(new File(dir, nombre))) {
                os.write(bytes);
            }
        }
        avisar("PDF guardado en Descargas");
    }

    private void avisar(String msg) {
        // Posts to the UI thread because some callers are JavaScript bridge methods, which do not
        // run on the main thread.
        runOnUiThread(() -> Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    // Interfaz que el panel llama desde JavaScript como CalrazoArchivos.
    private final class ArchivoPdf {
        // Deja el PDF directo en Descargas
        @android.webkit.JavascriptInterface
        public void guardarPdf(String nombre, String base64) {
            // Null data becomes an empty string, which decodes to zero bytes and makes escribirPdf
            // throw, so the user sees the failure toast.
            String b = base64 == null ? "" : base64;
            try {
                byte[] bytes = Base64.decode(b, Base64.DEFAULT);
                escribirPdf(nombreSeguro(nombre), bytes);
            } catch (Exception e) { avisar("No se pudo guardar el PDF"); }
        }

        // Comparte el PDF por WhatsApp, o con el selector si no esta instalado.
        // Devuelve "ok" o "no".
        @android.webkit.JavascriptInterface
        public String compartirPdf(String nombre, String base64, String texto) {
            String b = base64 == null ? "" : base64;
            try {
                byte[] bytes = Base64.decode(b, Base64.DEFAULT);
                if (bytes.length == 0) return "no";
                // The shared copy goes in a pdf folder under the app cache; getUriForFile only
                // succeeds if the FileProvider, whose authority is built from the package name,
                // exposes that path.
                File dir = new File(getCacheDir(), "pdf");
                if (!dir.exists() && !dir.mkdirs()) return "no";
                File f = new File(dir, nombreSeguro(nombre));
                // A later share with the same name overwrites this copy.
                try (FileOutputStream os = new FileOutputStream(f)) { os.write(bytes); }
                Uri uri = FileProvider.getUriForFile(MainActivity.this,
                    getPackageName() + ".fileprovider", f);
                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("application/pdf");
                send.putExtra(Intent.EXTRA_STREAM, uri);
                send.putExtra(Intent.EXTRA_TEXT, texto == null ? "" : texto);
                // La ClipData lleva el permiso de lectura de la URI a la app que recibe
                send.setClipData(android.content.ClipData
                    .newRawUri("", uri));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String pkg = paqueteWhatsApp();
                if (pkg != null) {
                    send.setPackage(pkg);
                    // When a target package is known, read access is also granted to it directly.
                    // Otherwise a chooser is shown and any app that accepts PDFs can receive the
                    // file.
                    grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                Intent launch = (pkg != null) ? send : Intent.createChooser(send, "WhatsApp");
                // The launch is posted to the UI thread, so "ok" only means the file was prepared;
                // a failed launch shows a toast after this method has already returned.
                runOnUiThread(() -> {
                    try { startActivity(launch); }
                    catch (Exception e) { avisar("No se pudo abrir WhatsApp"); }
                });
                return "ok";
            } catch (Exception e) {
                avisar("No se pudo compartir el PDF");
                return "no";
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); aplicarPantalla(); }
    @Override
    public void onResume() { super.onResume(); aplicarPantalla(); }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter f = new IntentFilter(CalrazoTimbreService.ACCION);
        // From API 33 the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(timbre, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(timbre, f);
        aplicarPantalla();
    }
    @Override
    public void onStop() { unregisterReceiver(timbre); super.onStop(); }

    // Con timbre activo la app se muestra por encima de la pantalla bloqueada,
    // la enciende y la mantiene encendida; al dejar de sonar se quita.
    private void aplicarPantalla() {
        boolean sonando = CalrazoTimbreService.estaSonando();
        // API 27 and later also use the activity methods; the window flags below are applied on
        // every version, and both are set or cleared together on each call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(sonando); setTurnScreenOn(sonando); }
        if (sonando) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
