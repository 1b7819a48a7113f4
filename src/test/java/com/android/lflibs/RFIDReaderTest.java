package com.android.lflibs;

import static droid.eskardillo.PruebasHost.escribirDispositivo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import droid.eskardillo.PruebasHost;
import droid.eskardillo.main.codePAIS;
import droid.eskardillo.main.kerkusUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RFIDReaderTest {
    private static final File CONTROL = new File(System.getProperty("device.root"), "proc/as3992");
    private final List<String> lecturas = new ArrayList<>();

    /** Configura la conexión como RFIDReaderTT35, con el archivo de control y el puerto de la prueba. */
    static class LectorPrueba extends RFIDReader {
        LectorPrueba(int port) {
            super(port);
        }

        public void configurarConexion(int port) {
            DEVFILE_PATH = CONTROL.getPath();
            SERIALPORT_PATH = "/dev/ttyRF";
            SERIALPORT_NUMBER = port;
            RFID_ON = "on";
            RFID_OFF = "off";
        }

        public String getModel() {
            return "prueba";
        }
    }

    @Before
    public void preparar() {
        kerkusUtil.setMainContext(RuntimeEnvironment.getApplication());
        kerkusUtil.openAEData("rfid.ini").setVar("ganaderia.uagcyl", "false");
        CONTROL.getParentFile().mkdirs();
        for (int p = 2; p < 10; p++) {
            new File(System.getProperty("device.root"), "dev/ttyRF" + p).delete();
        }
    }

    private RFIDReader lector(int puerto) throws Exception {
        escribirDispositivo("/dev/ttyRF" + puerto, new byte[0]);
        RFIDReader lector = new LectorPrueba(puerto);
        lector.setOnReadMicrochip(new RFIDReader.OnReadMicrochip() {
            public void onfindMicroChip(String code) {
                lecturas.add(code);
            }

            public void onTimeOutMicroChip() {
                lecturas.add("timeout");
            }
        });
        return lector;
    }

    private String leer(RFIDReader lector, byte[] trama) throws Exception {
        int n = lecturas.size();
        assertTrue(lector.startRead());
        if (trama != null) {
            escribirDispositivo("/dev/ttyRF" + lector.getPort(), trama);
        }
        PruebasHost.esperar(() -> lecturas.size() > n);
        return lecturas.get(n);
    }

    private static String control() throws Exception {
        return new String(Files.readAllBytes(CONTROL.toPath()));
    }

    @Test
    public void abreEnSuPuerto() throws Exception {
        assertTrue(lector(2).canReadRFID());
        assertFalse(new LectorPrueba(5).canReadRFID());
    }

    @Test
    public void detectaElPrimerPuertoQueAbre() throws Exception {
        assertEquals(-1, new LectorPrueba(-1).detectRFIDReader());
        escribirDispositivo("/dev/ttyRF4", new byte[0]);
        escribirDispositivo("/dev/ttyRF7", new byte[0]);
        RFIDReader lector = new LectorPrueba(-1);
        assertEquals(4, lector.detectRFIDReader());
        assertTrue(lector.canReadRFID());
        assertEquals(-100, lector.detectRFIDReader());
    }

    @Test
    public void leeLaFormaCortaConSuChecksum() throws Exception {
        RFIDReader lector = lector(2);
        assertEquals("0000001122334455", leer(lector, "\u00021122334455\u0011\u0003".getBytes()));
        assertEquals("0000000000000000", leer(lector, "\u00021122334455\u0012\u0003".getBytes()));

        // Una parte de trama se ignora y la lectura sigue hasta la trama entera
        assertTrue(lector.startRead());
        escribirDispositivo("/dev/ttyRF2", "\u00021122".getBytes());
        Thread.sleep(100);
        escribirDispositivo("/dev/ttyRF2", "\u00021122334455\u0011\u0003".getBytes());
        PruebasHost.esperar(() -> lecturas.size() > 2);
        assertEquals("0000001122334455", lecturas.get(2));
        assertEquals("onoffonoffonoff", control());
    }

    @Test
    public void leeLaFormaLargaYConvierteElPais() throws Exception {
        RFIDReader lector = lector(3);
        byte[] larga = Arrays.copyOf(PruebasHost.trama("0000003039", "2D4"), 30);
        assertEquals("0724000000012345", leer(lector, larga));
        codePAIS.init(RuntimeEnvironment.getApplication());
        kerkusUtil.getAEData().setVar("ganaderia.uagcyl", "true");
        assertEquals("ES000000012345", leer(lector, larga));
    }

    @Test
    public void sinTramaEn5SegundosAvisaYApagaElCampo() throws Exception {
        assertEquals("timeout", leer(lector(2), null));
        assertEquals("onoff", control());
    }

    @Test
    public void stopReadYCloseApaganElCampo() throws Exception {
        RFIDReader lector = lector(2);
        assertTrue(lector.stopRead());
        lector.closeRFIDReader();
        assertFalse(lector.canReadRFID());
        assertEquals("offoff", control());
    }
}
