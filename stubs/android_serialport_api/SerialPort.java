package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * Stand-in del puerto serie de la biblioteca android_serialport_api: el dispositivo es un archivo.
 * Como una línea serie, la entrada solo entrega lo que se escribe en el archivo después de abrirlo,
 * espera al final del archivo a que llegue más y termina al cerrarse.
 */
public class SerialPort {
    private static final int ESPERA_MS = 20;

    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;
    private volatile boolean cerrado = false;

    private final InputStream entrada = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (!cerrado) {
                int n = mFileInputStream.read(b, off, len);
                if (n > 0) {
                    return n;
                }
                try {
                    Thread.sleep(ESPERA_MS);
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("Lectura interrumpida");
                }
            }
            return -1;
        }

        @Override
        public void close() throws IOException {
            SerialPort.this.close();
        }
    };

    /**
     * The baudrate is ignored here, while the library's SerialPort passes it to native code that
     * sets the line speed.
     */
    public SerialPort(File device, int baudrate) throws IOException {
        mFileInputStream = new FileInputStream(device);
        mFileInputStream.skip(device.length());
        mFileOutputStream = new FileOutputStream(device, true);
    }

    public InputStream getInputStream() {
        return entrada;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        cerrado = true;
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}
