package com.ralbevik;

import android.content.Context;
import android.util.Log;

import com.ralbevik.inf.ScanInterfaceOld;

import java.io.IOException;

/**
 * ScanInterfaceOld sobre el lector SE4500 antiguo (BarCodeReaderSE4500Old).
 */
public class RalbeVikOld implements ScanInterfaceOld {

    private static final String TAG = "RalbeVikOld";
    private Context mContext;
    private BarCodeReaderSE4500Old lector = null;
    private OnScanListener mOnScanListener = null;

    public RalbeVikOld(Context context) {
        mContext = context;
    }

    // "true" abre el lector si no lo está.
    public void initService(String activo) {
        // Only "true" in any letter case opens the reader, and a second call while it is open does
        // nothing. If the constructor throws, lector stays null and starScan and stopScan do
        // nothing.
        if (Boolean.parseBoolean(activo) && lector == null) {
            try {
                lector = new BarCodeReaderSE4500Old(mContext);
                lector.setOnReadBarCode(new BarCodeReaderSE4500Old.OnReadBarCode() {
                    public void onReadBarCode(String codigo) {
                        if (mOnScanListener != null) {
                            mOnScanListener.getBarcode(codigo);
                        }
                    }

                    // Timeouts are ignored here. The caller is expected to restart scans itself.
                    public void onTimeOutBarCode() {
                    }

                    public void onErrorBarCode() {
                        Log.e(TAG, "Error leyendo el código de barras");
                    }
                });
            } catch (IOException e) {
                Log.e(TAG, "Lector de códigos de barras no disponible: " + e.getMessage());
            }
        }
    }

    /**
     * This only stores the listener, and each read looks it up again, so it may be set before or
     * after initService.
     */
    public void getBarCode(OnScanListener onScanListener) {
        mOnScanListener = onScanListener;
    }

    public void starScan() {
        if (lector != null) {
            lector.startReader();
        }
    }

    public void stopScan() {
        if (lector != null) {
            lector.stopReader();
        }
    }

    /**
     * Clearing lector lets a later initService open a new reader.
     */
    public void onDestroy() {
        if (lector != null) {
            lector.closeBarCodeReader();
            lector = null;
        }
    }
}
