package com.android.lflibs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in de la biblioteca nativa serial_native del lector LF RFID: el puerto serie es el archivo
 * de esa ruta bajo la carpeta de la propiedad del sistema device.root, si está puesta. Como una
 * línea serie, solo entrega lo que se escribe en el archivo después de abrirlo.
 */
public class serial_native {
    private static final int ESPERA_MS = 20;

    private FileInputStream puerto = null;

    public int OpenComPort(String port) {
        CloseComPort();
        File archivo = new File(System.getProperty("device.root", "") + port);
        try {
            puerto = new FileInputStream(archivo);
            puerto.skip(archivo.length());
            return 0;
        } catch (IOException e) {
            puerto = null;
            return -1;
        }
    }

    /** Lo recibido, hasta count bytes, o null si nada llega en un momento. */
    public byte[] ReadPort(int count) {
        if (puerto == null) {
            return null;
        }
        byte[] buf = new byte[count];
        try {
            int n = puerto.read(buf);
            if (n > 0) {
                return Arrays.copyOf(buf, n);
            }
            Thread.sleep(ESPERA_MS);
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public void ClearBuffer() {
        try {
            if (puerto != null) {
                puerto.skip(puerto.available());
            }
        } catch (IOException e) {
        }
    }

    public void CloseComPort() {
        try {
            if (puerto != null) {
                puerto.close();
            }
        } catch (IOException e) {
        }
        puerto = null;
    }
}
