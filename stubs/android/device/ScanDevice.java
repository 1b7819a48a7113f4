package android.device;

/**
 * Stand-in del lector de códigos de barras de los terminales alps (biblioteca del fabricante), sin
 * dispositivo detrás: las lecturas llegan como broadcast scan.rcv.message ("barcode", "length") o
 * com.se4500.onDecodeComplete ("se4500").
 */
public class ScanDevice {
    private boolean abierto = false;

    public void setOutScanMode(int modo) {
    }

    public boolean isScanOpened() {
        return abierto;
    }

    public boolean openScan() {
        abierto = true;
        return true;
    }

    public void setScanLaserMode(int modo) {
    }

    public boolean startScan() {
        return abierto;
    }

    public boolean stopScan() {
        return true;
    }

    public boolean closeScan() {
        abierto = false;
        return true;
    }
}
