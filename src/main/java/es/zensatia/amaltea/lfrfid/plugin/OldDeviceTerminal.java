package es.zensatia.amaltea.lfrfid.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import com.android.lflibs.serial_native;
import com.ralbevik.RalbeVikOld;
import com.ralbevik.inf.ScanInterfaceOld;

import es.cyrivia.amaltea.lfrfid.plugin.DeviceControlOld;
import es.cyrivia.amaltea.lfrfid.plugin.LFRFIDUtil;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

/**
 * Terminales antiguos (sin fabricante o modelo): la rama antigua de LFRFIDPluginOld en la forma de
 * DeviceTerminal. El LF RFID se lee por serial_native con el pin de alimentación de
 * DeviceControlOld, y el código de barras con RalbeVikOld.
 */
public class OldDeviceTerminal extends DeviceTerminal
{
    private static final String TAG = "OldDeviceTerminal";
    private static final String SERIALPORT_PATH = "/dev/ttyMT2";
    private static final String LFRFID_PIN = "/sys/class/misc/mtgpio/pin";
    private static final int BUFSIZE = 64;
    private static final int SLEEP_AFTER_LFRFID_POWER_ON = 5; // 'in mseconds
    private static final int TIMEOUT_RETRY_READ_BARCODE = 2000; // 'in mseconds
    private static final int WAKELOCK_FLAGS = PowerManager.SCREEN_DIM_WAKE_LOCK;
    private static final String WAKELOCK_TAG = "ScanBarCode.SE4500";
    private static final String BARCODE_PACKAGE = "com.geomobile.oemscanservice";
    private static final String BARCODE_SERVICE = "com.geomobile.oemscanservice";

    private serial_native nativeDev;
    private DeviceControlOld devCtrl;
    private Thread reader;
    private ScanInterfaceOld ralbeVik = null;
    private Handler handlerBC = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakelock;

    // Vuelve a pedir la lectura cada TIMEOUT_RETRY_READ_BARCODE por si una no termina
    private Runnable startTask = new Runnable() {
        public void run() {
            ralbeVik.starScan();
            handlerBC.postDelayed(startTask, TIMEOUT_RETRY_READ_BARCODE);
        }
    };

    OldDeviceTerminal(Context context) {
        this.context = context;
    }

    public void initialize(CallbackContext callbackContext, AssetFileDescriptor tagSoundFileDescriptor) throws IOException
    {
        super.initialize(callbackContext, tagSoundFileDescriptor);
        nativeDev = new serial_native();
        // Success is reported only when both the serial port and the pin file open.
        if (nativeDev.OpenComPort(SERIALPORT_PATH) < 0) {
            Log.e(TAG, "Can't open serial port");
            sendPluginError("Can't open serial port for LFRFID");
            return;
        }
        try {
            devCtrl = new DeviceControlOld(LFRFID_PIN);
        } catch (Exception e) {
            Log.e(TAG, "Can't get control of LFRFID Pin");
            sendPluginError("Can't get control of LFRFID PIN");
            return;
        }
        sendPluginSuccess("");
    }

    public void startReadTag(CallbackContext callbackContext) throws Exception
    {
        super.startReadTag(callbackContext);
        // Un solo hilo de lectura: si ya hay uno, la lectura siguiente va al nuevo callback
        if (reader != null) {
            return;
        }
        // The module is powered on, then there is a short wait, then the serial buffer and frame
        // are cleared, so bytes from before power-on are not joined into the first frame.
        devCtrl.PowerOnDevice();
        Thread.sleep(SLEEP_AFTER_LFRFID_POWER_ON);
        nativeDev.ClearBuffer();
        LFRFIDUtil.getInstance().reset();
        // The thread keeps reading after a tag. Every complete frame sends another success, with
        // sound and vibration, until stopReadTag.
        reader = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] buf = nativeDev.ReadPort(BUFSIZE);
                // Buffers shorter than 2 bytes are not fed into the frame.
                String serial = (buf != null && buf.length >= 2) ? LFRFIDUtil.getInstance().processSerial(buf) : null;
                if (serial != null) {
                    playSound();
                    vibrate();
                    sendPluginSuccess(serial);
                }
            }
        });
        reader.start();
    }

    public void stopReadTag(CallbackContext callbackContext) throws Exception
    {
        super.stopReadTag(callbackContext);
        // Interrupt only sets the flag, and the thread stops at its next loop check. Clearing
        // reader lets the next startReadTag start a new thread.
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
        try {
            // The pin is powered off even if no read was running. A failure is only logged, and
            // success is still sent.
            devCtrl.PowerOffDevice();
        } catch (IOException e) {
            Log.e(TAG, "Can't power off device: " + e);
        }
        sendPluginSuccess(true);
    }

    public void startReadBarcode(CallbackContext callbackContext)
    {
        super.startReadBarcode(callbackContext);
        // El decodificador y el wakelock se toman solo si no hay ya una lectura activa
        if (ralbeVik == null) {
            // Sin wakelock la lectura puede no ser fiable
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(WAKELOCK_FLAGS, WAKELOCK_TAG);
            try {
                wakelock.acquire();
            } catch (Exception e) {
                Log.e(TAG, "Can't get wakelock");
                wakelock = null;
            }
            context.startService(barcodeService());

            ralbeVik = new RalbeVikOld(context);
            ralbeVik.initService("true");
            ralbeVik.getBarCode(codigo -> sendPluginSuccess(codigo));
        }

        // Removing before posting keeps repeated starts from stacking several repeating tasks.
        handlerBC.removeCallbacks(startTask);
        handlerBC.post(startTask);
    }

    public void stopReadBarcode(CallbackContext callbackContext)
    {
        super.stopReadBarcode(callbackContext);
        // Removed before ralbeVik is cleared, so startTask never runs against a null scanner.
        handlerBC.removeCallbacks(startTask);
        if (ralbeVik != null) {
            ralbeVik.onDestroy();
            ralbeVik = null;
            context.stopService(barcodeService());
            if (wakelock != null) {
                wakelock.release();
                wakelock = null;
            }
        }
        sendPluginSuccess(true);
    }

    public void onDestroy()
    {
        handlerBC.removeCallbacks(startTask);
        if (reader != null) {
            reader.interrupt();
        }
        if (ralbeVik != null) {
            ralbeVik.onDestroy();
        }
        if (nativeDev != null) {
            nativeDev.CloseComPort();
        }
        super.onDestroy();
    }

    /**
     * setPackage makes the service intent explicit, which Android requires for startService and
     * stopService.
     */
    private Intent barcodeService() {
        Intent intent = new Intent(BARCODE_SERVICE);
        intent.setPackage(BARCODE_PACKAGE);
        return intent;
    }
}
