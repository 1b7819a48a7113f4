/*
 * Cordova entry point that maps JavaScript actions onto a single reader terminal. initialize picks
 * a terminal class from the build's manufacturer and model, then creates and initializes it on the
 * UI thread. The read and cancel actions forward to that terminal with the current request's
 * callback, and results arrive later through it. Actions return false when the terminal is missing
 * or a call throws, and onDestroy tears the terminal down.
 */
package es.zensatia.amaltea.lfrfid.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;

public class LFRFIDPlugin extends CordovaPlugin
{
    private static final String TAG = "LFRFIDPlugin";
    /**
     * Overwritten on every execute call. The UI-thread runnable in initializeTerminal reads it
     * when it runs, not when initialize was called.
     */
    private CallbackContext callbackContext;
    private DeviceTerminal device;
    
    // Constantes para identificar dispositivos de baja frecuencia
    private static final String MANUFACTURER_LF = "PDA";
    private static final String MODEL_LF_PATTERN = ".*PDA.*";

    private static final String MANUFACTURER_NEW_DEVICE = "alps";
    private static final String MODEL_NEW_DEVICE_PATTERN = ".*PDA.*";
    
    /**
     * Tears down the terminal only when initialize has assigned one.
     */
    @Override
    public void onDestroy() {
        if (device != null) {
            device.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        Log.d(TAG, "onResume");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        this.callbackContext = callbackContext;

        if (action.equals("initialize")) {
            return initialize();
        } else if (action.equals("readTag")) {
            return readTag();
        } else if (action.equals("cancelReadTag")) {
            return stopReadTag();
        } else if (action.equals("readBarcode")) {
            return readBarcode();
        } else if (action.equals("cancelReadBarcode")) {
            return stopReadBarcode();
        } else {
            return false;
        }
    }

    /**
     * Returns true before the terminal exists, because initializeTerminal only posts work to the
     * UI thread. A readTag sent before that work runs fails checkDeviceInitialized and returns
     * false. A missing sound asset throws here and returns false.
     */
    private boolean initialize() {
        try {
            AssetFileDescriptor openFd = cordova.getActivity().getAssets().openFd("www/assets/sounds/beep.ogg");
            initializeTerminal(openFd);
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    private void initializeTerminal(final AssetFileDescriptor tagSoundFileDescriptor) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Context context = cordova.getActivity();

                // Un initialize nuevo cierra el terminal anterior
                if (device != null) {
                    // Destroying the previous terminal first lets a repeated initialize replace it
                    // rather than leave it running alongside the new one.
                    device.onDestroy();
                }
                
                // Primero verificar los dispositivos de baja frecuencia
                if (LFRFIDPlugin.isLFDevice()) {
                    device = new LFDeviceTerminal(context);
                } 
                // Luego los nuevos dispositivos Alps
                else if (LFRFIDPlugin.isNewDevice()) {
                    device = new NewDeviceTerminal(context);
                } 
                // Finalmente los dispositivos antiguos
                else if (LFRFIDPlugin.isOldDevice()) {
                    device = new OldDeviceTerminal(context);
                } 
                else {
                    Log.e("DeviceTypeChecker", "Unrecognized device type. Unable to initialize terminal.");
                    try {
                        // Closed here because no terminal takes the descriptor; on the other
                        // branches DeviceTerminal.initialize closes it.
                        tagSoundFileDescriptor.close();
                    } catch (IOException e) {
                    }
                    callbackContext.error("Unrecognized device type. Unable to initialize terminal.");
                    return;
                }

                // Inicializar el dispositivo si se detectó correctamente
                if (device != null) {
                    try {
                        // Exceptions are only logged here, so nothing reaches JavaScript from this
                        // catch. LFDeviceTerminal and NewDeviceTerminal catch and report their own
                        // initialize errors.
                        device.initialize(callbackContext, tagSoundFileDescriptor);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private boolean readTag() {
        try {
            checkDeviceInitialized();
            device.startReadTag(callbackContext);
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    private boolean stopReadTag() {
        try {
            checkDeviceInitialized();
            device.stopReadTag(callbackContext);
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    private boolean readBarcode() {
        try {
            checkDeviceInitialized();
            device.startReadBarcode(callbackContext);
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    private boolean stopReadBarcode() {
        try {
            checkDeviceInitialized();
            device.stopReadBarcode(callbackContext);
            return true;
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Turns a missing terminal into an exception, so every action shares the handleException path
     * and returns false.
     */
    private void checkDeviceInitialized() throws Exception {
        if (device == null) {
            Log.e(TAG, "Device is not initialized");
            throw new Exception("Device is not initialized");
        }
    }

    /**
     * Logs and returns false; no error result is sent to the callback.
     */
    private boolean handleException(Exception e) {
        Log.e(TAG, e.getMessage());
        e.printStackTrace();
        return false;
    }

    /**
     * Nulls are ruled out first because the checks call methods on manufacturer and model.
     * Manufacturer comparison ignores case, but matches is a case-sensitive whole-string regex.
     * The two literal pairs therefore need exactly that model text, and MODEL_LF_PATTERN accepts
     * any model containing its text anywhere.
     */
    public static boolean isLFDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
    
        if (manufacturer == null || model == null) {
            return false;
        }
    
        // Verificación para dispositivos de baja frecuencia
        boolean isLowFrequency = 
            (manufacturer.equalsIgnoreCase(MANUFACTURER_LF) && model.matches(MODEL_LF_PATTERN)) ||
            (manufacturer.equalsIgnoreCase("DT910") && model.matches("DT910")) ||
            (manufacturer.equalsIgnoreCase("DT912") && model.matches("DT912"));
    
        return isLowFrequency;
    }

    /**
     * Same checks with the new-device constants. Because initializeTerminal calls isLFDevice
     * first, a build that satisfies both becomes an LFDeviceTerminal.
     */
    public static boolean isNewDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (manufacturer == null || model == null) {
            return false;
        }

        // Verificación para nuevos dispositivos
        boolean isNewDevice = 
            manufacturer.equalsIgnoreCase(MANUFACTURER_NEW_DEVICE) &&
            model.matches(MODEL_NEW_DEVICE_PATTERN);

        return isNewDevice;
    }

    // Método para identificar dispositivos antiguos
    public static boolean isOldDevice() {
        // Solo se consideran antiguos los dispositivos sin fabricante o modelo
        return Build.MANUFACTURER == null || Build.MODEL == null;
    }
}
