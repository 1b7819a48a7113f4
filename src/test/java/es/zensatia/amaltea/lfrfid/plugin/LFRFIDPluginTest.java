package es.zensatia.amaltea.lfrfid.plugin;

import static droid.eskardillo.PruebasHost.escribirDispositivo;
import static droid.eskardillo.PruebasHost.trama;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;

import com.ralbevik.BarCodeReaderOld;

import droid.eskardillo.PruebasHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class LFRFIDPluginTest {
    private PruebasHost host;

    @Before
    public void preparar() {
        host = new PruebasHost();
    }

    @After
    public void cerrar() {
        // host is null when the test has already destroyed it.
        if (host != null) {
            host.destruir();
        }
    }

    private String iniciar(String fabricante, String modelo) {
        ShadowBuild.setManufacturer(fabricante);
        ShadowBuild.setModel(modelo);
        return host.pedir("LFRFIDPlugin", "initialize");
    }

    private String leer(String accion, Intent lectura) {
        int n = host.resultados.size();
        host.exec("LFRFIDPlugin", accion);
        host.enviar(lectura);
        return host.respuesta(n);
    }

    @Test
    public void initializeEnTerminalLF() {
        assertEquals("OK:", iniciar("PDA", "PDA"));
    }

    @Test
    public void eligeElTerminalPorFabricanteYModelo() {
        // The first match wins, in the order LF, new, old. A null manufacturer or a null model
        // means old.
        String[][] casos = {{"PDA", "PDA", "LF"}, {"dt910", "DT910", "LF"}, {"DT912", "DT912", "LF"},
                {"DT910", "DT912", ""}, {"alps", "XPDA9", "nuevo"}, {"alps", "M1", ""},
                {null, "PDA", "antiguo"}, {"PDA", null, "antiguo"}, {"Acme", "PDA", ""}};
        for (String[] c : casos) {
            ShadowBuild.setManufacturer(c[0]);
            ShadowBuild.setModel(c[1]);
            String tipo = LFRFIDPlugin.isLFDevice() ? "LF" : LFRFIDPlugin.isNewDevice() ? "nuevo"
                    : LFRFIDPlugin.isOldDevice() ? "antiguo" : "";
            assertEquals(c[0] + "/" + c[1], c[2], tipo);
        }
    }

    @Test
    public void initializeEnTerminalNuevo() {
        assertEquals("OK:", iniciar("alps", "PDA"));
    }

    @Test
    public void initializeEnTerminalAntiguoSinPinDeAlimentacion() throws Exception {
        escribirDispositivo("/dev/ttyMT2", new byte[0]);
        // With no manufacturer and no model the terminal counts as old. Without the power-pin
        // shadow, initialize fails.
        assertEquals("ERROR:Can't get control of LFRFID PIN", iniciar(null, null));
    }

    @Test
    public void sinTerminalLasAccionesDanError() {
        // Before a successful initialize, and after a failed one, actions are INVALID_ACTION.
        assertTrue(host.pedir("LFRFIDPlugin", "readTag").startsWith("INVALID_ACTION"));
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("X1");
        assertEquals("ERROR:Unrecognized device type. Unable to initialize terminal.", host.pedir("LFRFIDPlugin", "initialize"));
        assertTrue(host.pedir("LFRFIDPlugin", "readBarcode").startsWith("INVALID_ACTION"));
    }

    @Test
    public void terminalLFLeeTagYCodigo() {
        iniciar("PDA", "PDA");
        int n = host.resultados.size();
        host.exec("LFRFIDPlugin", "readTag");
        // 12 digits are not taken as a tag. Surrounding spaces are trimmed, and only one result is
        // sent.
        host.enviar(new Intent("ACTION_BAR_LF").putExtra("EXTRA_LF_DATA", "123456789012"));
        host.enviar(new Intent("ACTION_BAR_LF").putExtra("EXTRA_LF_DATA", " 0724000000012345 "));
        assertEquals("OK:0724000000012345", host.respuesta(n));
        assertEquals(n + 1, host.resultados.size());
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadTag"));

        assertEquals("OK:8412345678905", leer("readBarcode",
                new Intent("ACTION_BAR_SCAN").putExtra("EXTRA_SCAN_DATA", "8412345678905")));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadBarcode"));
    }

    @Test
    public void terminalNuevoLeeTagPorPuertoSerie() throws Exception {
        iniciar("alps", "PDA");
        escribirDispositivo("/dev/ttyS3", new byte[0]);
        int n = host.resultados.size();
        host.exec("LFRFIDPlugin", "readTag");
        escribirDispositivo("/dev/ttyS3", trama("0000003039", "2ZD"));
        // A non-hexadecimal country gives an error, but the thread keeps reading for the next
        // readTag.
        assertTrue(host.respuesta(n).startsWith("ERROR:"));

        // El hilo de lectura sigue vivo tras la trama no hexadecimal
        host.exec("LFRFIDPlugin", "readTag");
        escribirDispositivo("/dev/ttyS3", trama("0000003039", "2D4"));
        assertEquals("OK:724000000012345", host.respuesta(n + 1));
        Vibrator vibrador = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Each tag read vibrates for 150 ms.
        assertEquals(150, shadowOf(vibrador).getMilliseconds());
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadTag"));
    }

    @Test
    public void terminalNuevoLeeCodigoTambienTrasCancelar() {
        iniciar("alps", "PDA");
        // length 13 cuts off the trailing "XX".
        Intent scan = new Intent("scan.rcv.message").putExtra("barcode", "8412345678905XX".getBytes())
                .putExtra("length", 13);
        assertEquals("OK:8412345678905", leer("readBarcode", scan));
        assertEquals("OK:ABC-1", leer("readBarcode",
                new Intent("com.se4500.onDecodeComplete").putExtra("se4500", "ABC-1")));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadBarcode"));
        // After cancelReadBarcode, a new readBarcode still receives scans.
        assertEquals("OK:8412345678905", leer("readBarcode", scan));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadBarcode"));
        host.destruir();
        // Destroyed here, so cerrar does not destroy it a second time.
        host = null;
    }

    @Test
    @Config(shadows = PruebasHost.PinDeAlimentacion.class, instrumentedPackages = "es.cyrivia.amaltea.lfrfid.plugin")
    public void terminalAntiguoLeeTagConUnSoloHilo() throws Exception {
        escribirDispositivo("/dev/ttyMT2", new byte[0]);
        assertEquals("OK:", iniciar(null, null));
        host.exec("LFRFIDPlugin", "readTag");
        // A second readTag while one is pending must not start another thread.
        host.exec("LFRFIDPlugin", "readTag");
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadTag"));
        // The pause gives the reading thread time to stop.
        Thread.sleep(100);

        // Tras cancelar ningún hilo sigue leyendo el puerto: nada vibra con la lectura
        Vibrator vibrador = (Vibrator) host.activity.getSystemService(Context.VIBRATOR_SERVICE);
        escribirDispositivo("/dev/ttyMT2", trama("0000003039", "2D4"));
        Thread.sleep(300);
        // 0 ms of vibration means no thread read the frame after cancelling.
        assertEquals(0, shadowOf(vibrador).getMilliseconds());

        int n = host.resultados.size();
        host.exec("LFRFIDPlugin", "readTag");
        escribirDispositivo("/dev/ttyMT2", trama("0000003039", "2D4"));
        assertEquals("OK:724000000012345", host.respuesta(n));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadTag"));
    }

    @Test
    public void terminalAntiguoLeeCodigoConRalbeVikOld() {
        iniciar(null, null);
        int n = host.resultados.size();
        host.exec("LFRFIDPlugin", "readBarcode");
        // The wakelock taken by the first readBarcode, which the following calls do not replace.
        PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
        host.exec("LFRFIDPlugin", "readBarcode");
        host.exec("LFRFIDPlugin", "readBarcode");
        // Decoding is retried until the reader has started.
        PruebasHost.esperar(() -> BarCodeReaderOld.decodificar(3, 4, "1234".getBytes()));
        // Three requests give one result, the first after n.
        assertEquals("OK:1234", host.respuesta(n));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadBarcode"));
        // Cancelar suelta el único wakelock tomado, y se puede leer de nuevo
        assertFalse(wakelock.isHeld());
        host.exec("LFRFIDPlugin", "readBarcode");
        PruebasHost.esperar(() -> BarCodeReaderOld.decodificar(3, 2, "56".getBytes()));
        // Result n + 1 is the cancel, so this read is n + 2.
        assertEquals("OK:56", host.respuesta(n + 2));
        assertEquals("OK:true", host.pedir("LFRFIDPlugin", "cancelReadBarcode"));
    }
}
