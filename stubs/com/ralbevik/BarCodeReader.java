package com.ralbevik;

import android.content.Context;

/**
 * Stand-in del decodificador SE4500 de la biblioteca del fabricante (libbarcodereader44), sin motor
 * de lectura detrás: decodificar entrega al callback del último lector abierto, mientras decodifica,
 * lo que el motor le daría.
 */
public class BarCodeReader {

    public interface DecodeCallback {
        void onEvent(int event, int info, byte[] data, BarCodeReader reader);

        void onDecodeComplete(int symbology, int length, byte[] data, BarCodeReader reader);
    }

    private static BarCodeReader ultimo = null;
    private DecodeCallback callback = null;
    private boolean decodificando = false;

    public static BarCodeReader open(Context context) {
        ultimo = new BarCodeReader();
        return ultimo;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void startDecode() {
        decodificando = callback != null;
    }

    public void stopDecode() {
        decodificando = false;
    }

    public void release() {
        decodificando = false;
        callback = null;
    }

    /** Devuelve false si no hay lector decodificando que lo reciba. */
    public static boolean decodificar(int symbology, int length, byte[] data) {
        BarCodeReader lector = ultimo;
        if (lector == null || !lector.decodificando) {
            return false;
        }
        lector.callback.onDecodeComplete(symbology, length, data, lector);
        return true;
    }
}
