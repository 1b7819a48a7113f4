package com.ralbevik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarCodeReaderSE4500Test {
    private final List<String> eventos = new ArrayList<>();
    private BarCodeReaderSE4500 lector;

    @Before
    public void abrir() throws Exception {
        lector = new BarCodeReaderSE4500(RuntimeEnvironment.getApplication());
        lector.setOnReadBarCode(new BarCodeReaderSE4500.OnReadBarCode() {
            public void onReadBarCode(String codigo) {
                eventos.add(codigo);
            }

            public void onTimeOutBarCode() {
                eventos.add("timeout");
            }

            public void onErrorBarCode() {
                eventos.add("error");
            }
        });
    }

    /**
     * Every decode follows a startReader, because the static decodificar returns false once the
     * reader is stopped or closed.
     */
    private void decodificar(int symbology, int length, byte... data) {
        assertTrue(lector.startReader());
        assertTrue(BarCodeReader.decodificar(symbology, length, data));
    }

    /** Formato 0x99 con un segmento de 130 bytes, una longitud que no cabe en un byte con signo. */
    private static byte[] segmentoLargo() {
        byte[] data = new byte[135];
        data[1] = 1;
        // The byte (byte) 130 is -126 when signed. All 130 bytes must still come out, so the
        // length is taken as unsigned.
        data[4] = (byte) 130;
        Arrays.fill(data, 5, data.length, (byte) 'x');
        return data;
    }

    @Test
    public void leeUtf8GbkYSegmentos() {
        // "ñ" is two bytes in UTF-8, so this three-character text has length 4.
        decodificar(1, 4, "ñA1".getBytes(UTF_8));
        // These two bytes are not valid UTF-8. The expected 你 is their GBK reading.
        decodificar(1, 2, (byte) 0xC4, (byte) 0xE3);
        // Byte 1 counts the segments, and each segment is two bytes, a length byte and its data.
        // The segments here are "ABC" and "DE", read joined.
        decodificar(0x99, 9, (byte) 0, (byte) 2, (byte) 0, (byte) 0, (byte) 3, (byte) 'A', (byte) 'B',
                (byte) 'C', (byte) 0, (byte) 0, (byte) 2, (byte) 'D', (byte) 'E');
        assertEquals("ñA1", eventos.get(0));
        assertEquals("你", eventos.get(1));
        assertEquals("ABCDE", eventos.get(2));
        decodificar(0x99, 135, segmentoLargo());
        assertEquals("x".repeat(130), eventos.get(3));
    }

    @Test
    public void longitudCeroEsTimeoutOtraNegativaErrorYMenosUnoNada() {
        // Length 0 gives a timeout, any other negative length gives an error, and -1 gives no
        // event at all.
        decodificar(1, 0);
        decodificar(1, -3);
        decodificar(1, -1);
        assertEquals(Arrays.asList("timeout", "error"), eventos);
    }

    @Test
    public void stopReaderYCloseDetienenYLiberanElDecodificador() {
        assertTrue(lector.startReader());
        assertTrue(lector.stopReader());
        assertFalse(BarCodeReader.decodificar(1, 1, "A".getBytes()));
        lector.startReader();
        // Closing right after a start still releases the decoder, so the decode below is refused.
        lector.closeBarCodeReader();
        assertFalse(lector.canReadBarCode());
        assertFalse(BarCodeReader.decodificar(1, 1, "A".getBytes()));
    }

    @Test
    public void elLectorAntiguoLeeYSeLibera() throws Exception {
        BarCodeReaderSE4500Old antiguo = new BarCodeReaderSE4500Old(RuntimeEnvironment.getApplication());
        antiguo.setOnReadBarCode(new BarCodeReaderSE4500Old.OnReadBarCode() {
            public void onReadBarCode(String codigo) {
                eventos.add(codigo);
            }

            // Only reads are recorded, so the old reader is checked by its codes alone.
            public void onTimeOutBarCode() {
            }

            public void onErrorBarCode() {
            }
        });
        assertTrue(antiguo.startReader());
        assertTrue(BarCodeReaderOld.decodificar(1, 3, "XYZ".getBytes()));
        assertTrue(antiguo.startReader());
        assertTrue(BarCodeReaderOld.decodificar(0x99, 13, new byte[] {0, 2, 0, 0, 3, 'L', 'O', 'T', 0, 0, 2, '4', '2'}));
        assertTrue(antiguo.startReader());
        assertTrue(BarCodeReaderOld.decodificar(0x99, 135, segmentoLargo()));
        assertEquals(Arrays.asList("XYZ", "LOT42", "x".repeat(130)), eventos);
        antiguo.startReader();
        antiguo.closeBarCodeReader();
        assertFalse(BarCodeReaderOld.decodificar(1, 3, "XYZ".getBytes()));
    }
}
