package android_serialport_api;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in de SerialPortTool de android_serialport_api: abre el puerto serie pedido como el archivo
 * de esa ruta bajo la carpeta de la propiedad del sistema device.root, si está puesta.
 */
public class SerialPortTool {
    private SerialPort mSerialPort = null;

    public SerialPort getSerialPort(String path, int baudrate) throws IOException {
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File(System.getProperty("device.root", "") + path), baudrate);
        }
        return mSerialPort;
    }

    public void closeSerialPort() throws IOException {
        if (mSerialPort != null) {
            mSerialPort.close();
            mSerialPort = null;
        }
    }
}
