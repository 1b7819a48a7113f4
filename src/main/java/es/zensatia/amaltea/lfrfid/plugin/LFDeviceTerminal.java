/*
 * Drives a terminal with a low-frequency tag reader and a barcode scanner, both of which deliver
 * reads as broadcasts. initialize opens the scanner, configures the LF reader and registers one
 * receiver per broadcast action. readTag then powers and opens the LF reader on a worker thread.
 * Each tag or barcode broadcast is sent to the callback stored by the last start or stop call.
 * Stop methods close the hardware, and onDestroy closes both devices before unregistering the
 * receivers.
 */
package es.zensatia.amaltea.lfrfid.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.hardware.LFDevice;
import android.hardware.ScanDevice;
import android.util.Log;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public class LFDeviceTerminal extends DeviceTerminal
{
    private static String TAG = "LFDeviceTerminal";
    private LFDevice mLFDevice;
    private ScanDevice mScanDevice;
    
    private BroadcastReceiver mLfDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_BAR_LF")) {
                String DAto = intent.getStringExtra("EXTRA_LF_DATA");
                Log.d("LFDevice", "DAto:" + DAto);
                
                // Null and empty extras are skipped before trimming. After trim, a 12-character
                // value is discarded: " 1234567890AB " trims to 12 characters and is dropped,
                // while an 11- or 13-character value is sent.
                if (DAto != null && !DAto.isEmpty()) {
                    // Limpiar y validar el dato
                    String cleanData = DAto.trim();
                    
                    // Filtrar lecturas de 12 dígitos (ASCII incompleto)
                    if (cleanData.length() == 12) {
                        Log.d(TAG, "(ASCII12) Lectura incompleta ignorada: " + cleanData);
                        return;
                    }
                    
                    // El resto de lecturas se consideran válidas
                    Log.d(TAG, "Lectura válida enviada: " + cleanData);
                    // Goes to whichever callback the latest start or stop call stored; no beep or
                    // vibration is triggered here.
                    sendPluginSuccess(cleanData);
                }
            }
        }
    };
    
    private BroadcastReceiver mScanDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("", "onReceive onReceive device ");
            if (intent.getAction().equals("ACTION_BAR_SCAN")) {
                String DAto = intent.getStringExtra("EXTRA_SCAN_DATA");
                // Unlike LF reads, barcode data is sent untrimmed, and an empty string is still
                // delivered.
                if (DAto != null) {
                    sendPluginSuccess(DAto);
                }
            }
        }
    };

    /**
     * Package-private, so only classes in this package create it. context has to be set here
     * because super.initialize needs it.
     */
    LFDeviceTerminal(Context context) {
        this.context = context;
    }

    /**
     * Every failure, including one from super.initialize, is caught and reported through
     * sendPluginError, so the declared IOException never escapes. Success is signalled with an
     * empty string.
     */
    public void initialize(CallbackContext callbackContext, AssetFileDescriptor tagSoundFileDescriptor)
            throws IOException {
        try {
            Log.e(TAG, "Initialize LFDeviceTerminal " + tagSoundFileDescriptor);
            super.initialize(callbackContext, tagSoundFileDescriptor);
            mScanDevice = new ScanDevice(context);
            mScanDevice.openScan();

            mLFDevice = new LFDevice(context);
            mLFDevice.LFModel(3);
            

            IntentFilter mLfDataIntentFilter = new IntentFilter();
            mLfDataIntentFilter.addAction("ACTION_BAR_LF");
            // Receivers are registered only after both devices are created, so a failure while
            // opening them leaves nothing registered.
            context.registerReceiver(mLfDataReceiver, mLfDataIntentFilter);

            IntentFilter mScanDataIntentFilter = new IntentFilter();
            mScanDataIntentFilter.addAction("ACTION_BAR_SCAN");
            context.registerReceiver(mScanDataReceiver, mScanDataIntentFilter);

            sendPluginSuccess("");
        } catch (Exception e) {
            Log.e(TAG, "Error initializing device " + e.getMessage());
            e.printStackTrace();
            sendPluginError("Error initializing device " + e.getMessage());
        }
    }

    /**
     * The power-up runs on a new thread, so the caller returns at once. The caller gets no success
     * result, only an error if opening fails. Each call starts a fresh thread and reopens the
     * reader without checking whether it is already open.
     */
    public void startReadTag(CallbackContext callbackContext) throws Exception {
        Log.e("", "startReadTag startReadTag device");
        super.startReadTag(callbackContext);
        
        new Thread(() -> {
            try {
                // mLFDevice stays null when initialize failed before creating it.
                if (mLFDevice == null) {
                    Log.e(TAG, "mLFDevice is null");
                    sendPluginError("Device not initialized");
                    return;
                }
                
                // Primero abrir el poder
                mLFDevice.openPower();
                // Configurar el modelo
                mLFDevice.LFModel(3);
                // Finalmente abrir el dispositivo
                mLFDevice.open();
                
                Log.d(TAG, "LF Device opened successfully");
            } catch (Exception e) {
                Log.e(TAG, "Error starting LF read: " + e.getMessage());
                if (this.callbackContext != null) {
                    sendPluginError("Error starting LF read: " + e.getMessage());
                }
            }
        }).start();
    }

    public void stopReadTag(CallbackContext callbackContext) throws Exception {
        Log.e(TAG, "stopReadTag LF device");
        super.stopReadTag(callbackContext);
        
        new Thread(() -> {
            try {
                // Closes before cutting power, the reverse of the order used in startReadTag.
                if (mLFDevice != null) {
                    mLFDevice.close();
                    mLFDevice.stopPower();
                    Log.d(TAG, "LF Device closed successfully");
                }
                
                // This callbackContext is the method parameter captured by the lambda, while the
                // check below uses the stored field. The success is sent from the worker thread.
                if (callbackContext != null) {
                    sendPluginSuccess(true);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error stopping LF read: " + e.getMessage());
                e.printStackTrace();
                if (this.callbackContext != null) {
                    sendPluginError("Error starting LF read: " + e.getMessage());
                }
            }
        }).start();
    }
    
    public void startReadBarcode(CallbackContext callbackContext) {
        super.startReadBarcode(callbackContext);
        // Throws NullPointerException when initialize failed before creating the scanner; the
        // plugin catches it and returns false.
        mScanDevice.startScan();
    }

    public void stopReadBarcode(CallbackContext callbackContext)
    {
        super.stopReadBarcode(callbackContext);
        
        mScanDevice.stopScan();
        if (this.callbackContext != null) {
            sendPluginSuccess(true);
        }
    }

    public void onDestroy()
    {
        try {
            
            // Cerrar y liberar dispositivos, antes de los receptores, que pueden no estar registrados
            if (mScanDevice != null) {
                mScanDevice.closeScan();
            }
            
            if (mLFDevice != null) {
                mLFDevice.close();
                mLFDevice.stopPower();
            }

            // Both receiver fields are always assigned, so these checks only guard against a null
            // context. If the first unregister throws, the second is skipped.
            if (context != null && mLfDataReceiver != null) {
                context.unregisterReceiver(mLfDataReceiver);
            }
            if (context != null && mScanDataReceiver != null) {
                context.unregisterReceiver(mScanDataReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onDestroy: " + e.getMessage());
        }
    }
}
