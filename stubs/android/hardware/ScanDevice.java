package android.hardware;

import android.content.Context;

/**
 * Stand-in del lector de códigos de barras del terminal LF (biblioteca del fabricante), sin
 * dispositivo detrás: las lecturas llegan como broadcast ACTION_BAR_SCAN con EXTRA_SCAN_DATA.
 */
public class ScanDevice {

    public ScanDevice(Context context) {
    }

    public void openScan() {
    }

    public void startScan() {
    }

    public void stopScan() {
    }

    public void closeScan() {
    }
}
