package es.cyrivia.amaltea.lfrfid.plugin;

import static droid.eskardillo.PruebasHost.escribirDispositivo;
import static droid.eskardillo.PruebasHost.trama;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralbevik.BarCodeReaderOld;

import droid.eskardillo.PruebasHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LFRFIDPluginOldTest {
    private PruebasHost host;

    @Before
    public void preparar() {
        host = new PruebasHost();
    }

    @After
    public void cerrar() {
        host.destruir();
    }

    private void modelo(String fabricante, String modelo) {
        ShadowBuild.setManufacturer(fabricante);
        ShadowBuild.setModel(modelo);
    }

    private String leer(Intent lectura) {
        int n = host.resultados.size();
        host.exec("LFRFIDPluginOld", "readBarcode");
        host.enviar(lectura);
        return host.respuesta(n);
    }

    @Test
    public void initializeModeloNuevoNoResponde() {
        modelo("alps", "PDA");
        host.exec("LFRFIDPluginOld", "initialize");
        // On an alps model, initialize sends no result at all.
        assertTrue(host.resultados.isEmpty());
    }

    @Test
    public void initializeModeloAntiguoSinPinDeAlimentacion() throws Exception {
        modelo("Acme", "PDA");
        // The port file exists, so initialize gets as far as the power pin, which fails without
        // the shadow.
        escribirDispositivo("/dev/ttyMT2", new byte[0]);
        assertEquals("ERROR:Can't get control of LFRFID PIN", host.pedir("LFRFIDPluginOld", "initialize"));
    }

    @Test
    public void modeloNuevoLeeTagPorPuertoSerie() throws Exception {
        modelo("alps", "PDA");
        host.exec("LFRFIDPluginOld", "initialize");
        escribirDispositivo("/dev/ttyS3", new byte[0]);
        host.exec("LFRFIDPluginOld", "readTag");
        escribirDispositivo("/dev/ttyS3", trama("00000000FF", "2ZD"));
        // "2ZD" is not hexadecimal, so the read ends in an error.
        assertTrue(host.respuesta(0).startsWith("ERROR:"));

        // El hilo de lectura sigue vivo tras la trama no hexadecimal
        host.exec("LFRFIDPluginOld", "readTag");
        escribirDispositivo("/dev/ttyS3", trama("00000000FF", "001"));
        // "001" is 1 and "00000000FF" is 255, padded to 12 digits: 1 followed by 000000000255.
        assertEquals("OK:1000000000255", host.respuesta(1));
        assertEquals("OK:true", host.pedir("LFRFIDPluginOld", "cancelReadTag"));
    }

    @Test
    public void modeloNuevoLeeCodigoDeBarras() {
        modelo("alps", "PDA");
        host.exec("LFRFIDPluginOld", "initialize");
        assertEquals("OK:8412345678905", leer(new Intent("scan.rcv.message")
                .putExtra("barcode", "8412345678905".getBytes()).putExtra("length", 13)));
        assertEquals("OK:ABC-1", leer(new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "ABC-1")));
        assertEquals("OK:true", host.pedir("LFRFIDPluginOld", "cancelReadBarcode"));
        // Sin receptores registrados, cancelar de nuevo no falla
        assertEquals("OK:true", host.pedir("LFRFIDPluginOld", "cancelReadBarcode"));
    }

    @Test
    @Config(shadows = PruebasHost.PinDeAlimentacion.class, instrumentedPackages = "es.cyrivia.amaltea.lfrfid.plugin")
    public void modeloAntiguoLeeTagsConUnSoloHilo() throws Exception {
        modelo("Acme", "X1");
        escribirDispositivo("/dev/ttyMT2", new byte[0]);
        assertTrue(host.pedir("LFRFIDPluginOld", "initialize").startsWith("OK:"));
        host.exec("LFRFIDPluginOld", "readTag");
        // While one read is pending, a second readTag gets NO_RESULT and starts no other thread.
        assertEquals("NO_RESULT:No result", host.pedir("LFRFIDPluginOld", "readTag"));
        // Una trama no hexadecimal no da resultado; el callback sigue abierto y recibe cada tag leído
        int n = host.resultados.size();
        escribirDispositivo("/dev/ttyMT2", trama("0000003039", "2ZD"));
        // The pause keeps the bad frame and the good one as separate writes.
        Thread.sleep(100);
        escribirDispositivo("/dev/ttyMT2", trama("0000003039", "2D4"));
        // "2D4" is 724 and "3039" is 12345, so the result is 724 followed by 000000012345.
        assertEquals("OK:724000000012345", host.respuesta(n));
        escribirDispositivo("/dev/ttyMT2", trama("00000000FF", "001"));
        assertEquals("OK:1000000000255", host.respuesta(n + 1));
        assertEquals("OK:true", host.pedir("LFRFIDPluginOld", "cancelReadTag"));
        // Cancelar para el único hilo de lectura
        PruebasHost.esperar(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(h -> h.getClass().getName().endsWith("LFRFIDPluginOld$ReadThread")));
    }

    @Test
    public void modeloAntiguoLeeCodigosConRalbeVikOld() {
        modelo("Acme", "X1");
        // The first answer is NO_RESULT and keeps the callback. The read arrives as result 1.
        assertEquals("NO_RESULT:No result", host.pedir("LFRFIDPluginOld", "readBarcode"));
        // Decoding is retried until the reader has started, and it fails before then.
        PruebasHost.esperar(() -> BarCodeReaderOld.decodificar(3, 4, "1234".getBytes()));
        assertEquals("OK:1234", host.respuesta(1));
        // El reintento vuelve a leer, y la lectura llega al mismo callback
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PruebasHost.esperar(() -> BarCodeReaderOld.decodificar(3, 2, "56".getBytes()));
        assertEquals("OK:56", host.respuesta(2));
        assertEquals("OK:true", host.pedir("LFRFIDPluginOld", "cancelReadBarcode"));
    }

    @Test
    public void lfrfidUtilDescodificaLoQueLeeSerialNative() {
        LFRFIDUtil util = LFRFIDUtil.getInstance();
        // LFRFIDUtil is a single shared instance, so leftovers from other tests must be cleared.
        util.reset();
        byte[] t = trama("0000003039", "2D4");
        // A frame cut after 6 bytes gives null until the rest arrives.
        assertNull(util.processSerial(Arrays.copyOfRange(t, 0, 6)));
        assertEquals("724000000012345", util.processSerial(Arrays.copyOfRange(t, 6, t.length)));

        // reset drops the 6 buffered bytes, so the full frame that follows parses on its own.
        assertNull(util.processSerial(Arrays.copyOfRange(t, 0, 6)));
        util.reset();
        assertEquals("724000000012345", util.processSerial(t));
        // A non-hexadecimal frame gives null and does not spoil the next frame.
        assertNull(util.processSerial(trama("0000003039", "2ZD")));
        assertEquals("724000000012345", util.processSerial(t));
    }
}
