package android.hardware;

import android.content.Context;

/**
 * Stand-in del lector LF RFID del terminal (biblioteca del fabricante), sin dispositivo detrás:
 * las lecturas llegan como broadcast ACTION_BAR_LF con EXTRA_LF_DATA, que envía quien lo pruebe.
 */
public class LFDevice {

    public LFDevice(Context context) {
    }

    public void openPower() {
    }

    public void LFModel(int modelo) {
    }

    public void open() {
    }

    public void close() {
    }

    public void stopPower() {
    }
}
