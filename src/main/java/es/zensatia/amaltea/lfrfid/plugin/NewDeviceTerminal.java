/*
 * Drives a terminal whose tag reader is opened through the shared lfUtil after a power call, and
 * whose barcode scanner reports decodes through two broadcast actions. initialize only sets up the
 * sound, vibrator and lfUtil; the start methods open hardware lazily. Two flags keep repeated
 * starts from reopening the reader or re-registering receivers, and the stop methods clear them so
 * the next start sets everything up again.
 */
package es.zensatia.amaltea.lfrfid.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.device.ScanDevice;
import android.util.Log;

import es.cyrivia.amaltea.lfrfid.plugin.utils.PowerUtil;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;

public class NewDeviceTerminal extends DeviceTerminal
{
    private static String TAG = "NewDeviceTerminal";
    private static final String SCAN_ACTION = "scan.rcv.message";
    private ScanDevice sm;
    /**
     * True from a successful lfUtil.open until stopReadTag; while it is set, startReadTag only
     * swaps the callback.
     */
    private Boolean isReadTagsListenerOpened = false;
    /**
     * True while both receivers are registered and sm has been created; both receivers also check
     * it before sending.
     */
    private Boolean isBarcodeInitialized = false;

    private static final String BCR_ON_DECODE = "com.se4500.onDecodeComplete";
    private static final String BCR_ON_DECODE_EXTRA = "se4500";

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SCAN_ACTION)) {
                byte[] barcode = intent.getByteArrayExtra("barcode");
                // A missing length extra gives 0 and an empty string. Otherwise only the first
                // length bytes are decoded with the platform charset: length 8 over a 32-byte
                // buffer yields 8 bytes of text.
                int barcodeLen = intent.getIntExtra("length", 0);
                String barcodeStr = new String(barcode, 0, barcodeLen);
                Log.d(TAG, barcodeStr);

                if (barcodeStr != null)
                {
                    if(isBarcodeInitialized)
                    {
                        sendPluginSuccess(barcodeStr);
                    }
                }
                // Stopping after each decode makes this path deliver one barcode per
                // startReadBarcode call.
                if (sm != null) {
                    sm.stopScan();
                }
            }
        }
    };

    private BroadcastReceiver receiverBarcode = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BCR_ON_DECODE)) {
                String data = intent.getStringExtra(BCR_ON_DECODE_EXTRA);
                Log.d(TAG, "EUREKA: " + data);
                if(isBarcodeInitialized)
                {
                    if(callbackContext != null)
                    {
                        sendPluginSuccess(data);
                    }
                }
            }
        }
    };

    NewDeviceTerminal(Context context) {
        this.context = context;
    }

    /**
     * Overrides without the IOException: the failure is caught and reported instead. The empty
     * string signals success.
     */
    public void initialize(CallbackContext callbackContext, AssetFileDescriptor tagSoundFileDescriptor)
    {
        try
        {
            super.initialize(callbackContext, tagSoundFileDescriptor);
            sendPluginSuccess("");
        }
        catch (Exception e)
        {
            LOG.e(TAG, "Error initializing device " + e.getMessage());
            e.printStackTrace();
            sendPluginError("Error initializing device " + e.getMessage());
        }
    }

    public void startReadTag(CallbackContext callbackContext) throws Exception
    {
        super.startReadTag(callbackContext);
        if(!isReadTagsListenerOpened)
        {
            PowerUtil.power_uhf("1");
            // When open fails the flag stays false, so the next startReadTag retries both the
            // power call and open.
            if (!lfUtil.open(this))
            {
                sendPluginError("Can't open serial port for LFRFID");
                return;
            }
            isReadTagsListenerOpened = true;
        }
    }

    /**
     * Runs even when the reader was never opened, and always reports success.
     */
    public void stopReadTag(CallbackContext callbackContext) throws Exception{
        super.stopReadTag(callbackContext);
        lfUtil.close();  
        PowerUtil.power_uhf("0");   
        isReadTagsListenerOpened = false;
        sendPluginSuccess(true);
    }

    public void startReadBarcode(CallbackContext callbackContext)
    {
        super.startReadBarcode(callbackContext);
        // Receivers and the scanner are created only once until stopReadBarcode; later calls go
        // straight to configuring and starting the scan.
        if(!isBarcodeInitialized)
        {
            sm = new ScanDevice();

            IntentFilter filterBarcode = new IntentFilter();
            filterBarcode.addAction(BCR_ON_DECODE);
            context.registerReceiver(receiverBarcode,filterBarcode);

            IntentFilter filterBarcodeV2 = new IntentFilter();
            filterBarcodeV2.addAction(SCAN_ACTION);
            context.registerReceiver(mScanReceiver,filterBarcodeV2);

            isBarcodeInitialized = true;
        }
        if (sm != null)
        {
            sm.setOutScanMode(0);
            // Checking first lets a scanner that is already open be reused.
            if (!sm.isScanOpened())
            {
                sm.openScan();
            }
            sm.setScanLaserMode(8);
            sm.startScan();
        }

    }

    public void stopReadBarcode(CallbackContext callbackContext){
        try
        {
            super.stopReadBarcode(callbackContext);
            // Los receptores solo están registrados mientras el lector está inicializado
            if (isBarcodeInitialized)
            {
                context.unregisterReceiver(receiverBarcode);
                context.unregisterReceiver(mScanReceiver);
            }

            // sm is cleared, so the next startReadBarcode builds a new ScanDevice and registers
            // the receivers again.
            if(sm != null){
                sm.closeScan();
                sm.stopScan();
                sm = null;
            }
            isBarcodeInitialized = false;

            if(this.callbackContext != null)
            {
               sendPluginSuccess(true);
            }
        }
        catch (Exception ex)
        {
            // Any failure is rethrown unchecked. The plugin's stopReadBarcode catches it as an
            // Exception and returns false.
            throw new RuntimeException("--->" + ex);
        }
    }

    /**
     * Passing null replaces the stored callback, so stopReadBarcode skips its result and
     * sendPluginSuccess drops the success from stopReadTag. A failure from stopReadTag is rethrown
     * unchecked.
     */
    public void onDestroy() {
        stopReadBarcode(null);
        try {
            stopReadTag(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
