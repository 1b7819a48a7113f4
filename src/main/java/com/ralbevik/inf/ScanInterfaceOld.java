package com.ralbevik.inf;

/**
 * Lector de códigos de barras de los terminales antiguos, como lo usa LFRFIDPluginOld.
 */
public interface ScanInterfaceOld {

    public interface OnScanListener {
        public void getBarcode(String codigo);
    }

    public void initService(String activo);

    /**
     * This only registers the listener. Scanning starts with starScan.
     */
    public void getBarCode(OnScanListener onScanListener);

    public void starScan();

    public void stopScan();

    public void onDestroy();
}
