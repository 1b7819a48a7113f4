package droid.eskardillo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import es.cyrivia.amaltea.lfrfid.plugin.DeviceControlOld;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Cordova como anfitrión de los plugins, tal como carga uno desde res/xml/config.xml. El
 * MediaPlayer de Robolectric necesita saber del sonido de lectura para aceptarlo.
 */
public class PruebasHost {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<PluginResult> resultados = new CopyOnWriteArrayList<>();
    private final CordovaWebViewImpl webView;
    private int llamadas = 0;

    public PruebasHost() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, parser.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult r, String callbackId) {
                resultados.add(r);
            }
        };
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), parser.getPreferences());
    }

    public void exec(String plugin, String accion) {
        webView.getPluginManager().exec(plugin, accion, "cb" + (++llamadas), "[]");
    }

    /** Ejecuta la acción y espera la respuesta que da, como "ESTADO:mensaje". */
    public String pedir(String plugin, String accion) {
        int antes = resultados.size();
        exec(plugin, accion);
        return respuesta(antes);
    }

    /** Espera la respuesta siguiente a las primeras n, como "ESTADO:mensaje". */
    public String respuesta(int n) {
        esperar(() -> resultados.size() > n);
        PluginResult r = resultados.get(n);
        return PluginResult.Status.values()[r.getStatus()] + ":" + (r.getStrMessage() != null ? r.getStrMessage() : r.getMessage());
    }

    /** Envía el broadcast como el lector y espera a que lo reciban. */
    public void enviar(Intent intent) {
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void destruir() {
        webView.handleDestroy();
    }

    /** Procesa el hilo principal hasta que se cumpla la condición, 8 s como mucho. */
    public static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 8000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("No llegó a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Escribe en el archivo del dispositivo (bajo device.root) como lo haría el lector. */
    public static void escribirDispositivo(String ruta, byte[] datos) throws Exception {
        File archivo = new File(System.getProperty("device.root") + ruta);
        archivo.getParentFile().mkdirs();
        Files.write(archivo.toPath(), datos, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** El pin de alimentación de los terminales antiguos, que aquí no existe. */
    @Implements(DeviceControlOld.class)
    public static class PinDeAlimentacion {
        @Implementation
        protected void __constructor__(String path) {
        }

        @Implementation
        protected void PowerOnDevice() {
        }

        @Implementation
        protected void PowerOffDevice() {
        }
    }

    /** Trama del lector LF: inicio, código hexadecimal al revés, país hexadecimal al revés, fin. */
    public static byte[] trama(String codigoHex, String paisHex) {
        String t = "\u0002" + new StringBuilder(codigoHex).reverse() + new StringBuilder(paisHex).reverse() + "\u0003";
        return t.getBytes(StandardCharsets.ISO_8859_1);
    }
}
