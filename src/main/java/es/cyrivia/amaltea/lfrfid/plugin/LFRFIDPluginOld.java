/*
 * A Cordova plugin that maps JavaScript actions onto starting and stopping low-frequency RFID tag
 * reads and barcode scans. Each action picks one of two paths, depending on whether the device
 * reports manufacturer "alps" and model "PDA". On that terminal, tags go through LFUtil and
 * barcodes come from ScanDevice through two broadcast receivers. On any other device, tags come
 * from a serial port that ReadThread polls and passes to a Handler, and barcodes come from
 * RalbeVikOld, restarted by a repeating Runnable. Every execute call overwrites the shared
 * callbackContext, so results from background reads reach whichever call came last. initialize
 * must run before the tag actions, because it creates lfUtil, nativeDev and devCtrl.
 */
package es.cyrivia.amaltea.lfrfid.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.device.ScanDevice;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.android.lflibs.serial_native;
import com.ralbevik.RalbeVikOld;
import com.ralbevik.inf.ScanInterfaceOld;

import es.cyrivia.amaltea.lfrfid.plugin.utils.LFUtil;
import es.cyrivia.amaltea.lfrfid.plugin.utils.PowerUtil;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class LFRFIDPluginOld extends CordovaPlugin {

	private static final String TAG = "LFRFIDPluginOld";
	private static final int WAKELOCK_FLAGS = PowerManager.SCREEN_DIM_WAKE_LOCK;
	private static final String WAKELOCK_TAG = "ScanBarCode.SE4500";
	private static final String BARCODE_PACKAGE = "com.geomobile.oemscanservice";
	private static final String BARCODE_SERVICE = "com.geomobile.oemscanservice";

	private static final String BCR_ON_DECODE = "com.se4500.onDecodeComplete";
	private static final String BCR_ON_DECODE_EXTRA = "se4500";
	private static final String SCAN_ACTION = "scan.rcv.message";

	private static final String SERIALPORT_PATH = "/dev/ttyMT2";
	/**
	 * Maximum number of bytes requested from ReadPort on each pass of the reader loop.
	 */
	private static final int BUFSIZE = 64; // TODO Ver si este valor es correcto

	private static final int LFRFID_PROCESS_CODE = 1;
	private static final String LFRFID_PIN = "/sys/class/misc/mtgpio/pin";
	/**
	 * Pause between powering the pin and clearing the port buffer in readTag_old.
	 */
	private static final int SLEEP_AFTER_LFRFID_POWER_ON = 5; // 'in mseconds
	/**
	 * Interval at which startTask restarts the scan on the older terminal.
	 */
	private static final int TIMEOUT_RETRY_READ_BARCODE = 2000; // 'in mseconds
    MediaPlayer tagSound = new MediaPlayer();
    /**
     * Set only when lfUtil.open succeeds in readTag_new and cleared by cancelReadTag_new, so
     * repeated readTag calls do not reopen the reader.
     */
    private Boolean isReadTagsListenerOpened = false;
    /**
     * On the new terminal this guards the single registration of both receivers, and the receivers
     * check it before forwarding a code.
     */
    private Boolean isBarcodeInitialized = false;
	private CallbackContext callbackContext;
	private DeviceControlOld devCtrl;
	private serial_native nativeDev;
	private Handler handler;
	private ReadThread reader;
	/**
	 * Static, so it is shared by every instance of the plugin.
	 */
	protected static LFUtil lfUtil = null;
	private ScanDevice sm;
	IntentFilter barcodeFilter;

	private ScanInterfaceOld ralbeVik= null;
	private Handler handlerBC = new Handler();
	private PowerManager.WakeLock wakelock;

	private IntentFilter barcodeV2Filter;
	
	@Override
	public void onDestroy() {
		if (ralbeVik != null) {
			ralbeVik.onDestroy();
		}
        if (tagSound != null ){
            tagSound.release();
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

	/**
	 * An unknown action returns false, which Cordova treats as an invalid action. Otherwise the
	 * handler's own return value is passed back.
	 */
	@Override
	public boolean execute (String action, JSONArray args, CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
        return action.equals("initialize") ? initialize()
        		: action.equals("readTag") ? readTag()
					: action.equals("cancelReadTag") ? cancelReadTag()
							: action.equals("readBarcode") ? readBarcode()
									: action.equals("cancelReadBarcode") ? cancelReadBarcode()
									: false;
	}

	private boolean initialize() {

        AssetFileDescriptor file = null;
        try{
            file = cordova.getActivity().getAssets().openFd("www/assets/sounds/beep.ogg");
            try {
                tagSound.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } finally {
                file.close();
            }
            tagSound.prepare();
            tagSound.setVolume(1f, 1f);
            tagSound.setLooping(false);

        }catch (Exception e){
            Log.e(TAG, "Sound for reading tag could be not available");
        }finally {
            // Because this return sits in finally, device setup runs whether or not the beep
            // loaded. A failed load only leaves tagSound unprepared.
            return isNewTerminalModel() ? initialize_new() : initialize_old();
        }
    }

    /**
     * Sends no PluginResult at all, so a false return is the only sign of failure.
     */
    private boolean initialize_new() { // Opening LFRFID device

        boolean result = true;
        try {
            lfUtil = new LFUtil(tagSound);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Always returns true, and reports errors through the callback instead.
     */
    private boolean initialize_old() { // Opening LFRFID device

        nativeDev = new serial_native();

        // A negative value from OpenComPort means the port could not be opened.
        if (nativeDev.OpenComPort(SERIALPORT_PATH) < 0) {
            Log.e(TAG, "Can't open serial port");
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                    "Can't open serial port for LFRFID");
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        try {
            devCtrl = new DeviceControlOld(LFRFID_PIN);

        } catch (Exception e) {
            Log.e(TAG, "Can't get control of LFRFID Pin");
            e.printStackTrace();
            PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
                    "Can't get control of LFRFID PIN");
            callbackContext.sendPluginResult(pluginResult);
            return true;
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK);
        callbackContext.sendPluginResult(pluginResult);

        return true;
    }

	private boolean readTag() {
		return isNewTerminalModel() ? readTag_new() : readTag_old();
	}

    /**
     * Once the reader is open, later calls only swap the callback context, so new tags reach the
     * latest caller.
     */
    private boolean readTag_new(){

        boolean result = true;
        try {
            lfUtil.setCallbackContext(callbackContext);
            if(!isReadTagsListenerOpened) {
                System.out.println(TAG+". readTag");
                // Called with "1" before opening. cancelReadTag_new calls it again with "0" after
                // closing.
                PowerUtil.power_uhf("1");
                result = lfUtil.open();
                isReadTagsListenerOpened = result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }


	private boolean readTag_old() {

		// The no-argument Handler binds to the Looper of the thread running execute, so
		// handleMessage runs there and not on ReadThread.
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == LFRFID_PROCESS_CODE) {
					byte[]  buf = (byte[]) msg.obj;

					String serial = LFRFIDUtil.getInstance().processSerial(buf);
					// Part of a frame, or a frame that is not hex, gives no chip number to send
					if (serial == null) {
						return;
					}

					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
																 serial);
					// keepCallback leaves the JavaScript callback registered, so each later tag
					// can be delivered to it.
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
			}
		};

		try {
			devCtrl.PowerOnDevice();
			try {
				Thread.sleep(SLEEP_AFTER_LFRFID_POWER_ON);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Drops bytes already buffered before the new reader thread starts.
			nativeDev.ClearBuffer();
			// Stops any earlier reader, so only one thread polls the port.
			if (reader != null) {
				reader.interrupt();
			}
			reader = new ReadThread();
			reader.start();
		} catch (IOException e) {
			Log.e(TAG, "Can't power on device");
			e.printStackTrace();
			PluginResult pluginResult = new PluginResult(PluginResult.Status.ERROR,
					"Can't power on LFRFID device");
			callbackContext.sendPluginResult(pluginResult);
			return true;
		}

		// NO_RESULT with keepCallback marks the call as pending without firing the JavaScript
		// callback. Tags arrive later through the handler.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);

		return true;
	}

    private boolean cancelReadTag() {
        return isNewTerminalModel() ? cancelReadTag_new() : cancelReadTag_old();
    }

    private boolean cancelReadTag_new(){
        boolean result = true;
        try {
            System.out.println(TAG+". cancelReadTag_new");
            // The order is close, power off, then clear the flag, so the next readTag powers up
            // and reopens from scratch.
            lfUtil.close();
            PowerUtil.power_uhf("0");
            isReadTagsListenerOpened = false;

            // Acknowledge from style of callback
            if (callbackContext != null) {
                PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
                callbackContext.sendPluginResult(pluginResult);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

	private boolean cancelReadTag_old() {

		// ReadThread checks the interrupt flag only between ReadPort calls, so it stops after its
		// current read returns.
		if (reader != null) {
			reader.interrupt();
			reader = null;
		}

		handler = null;

		try {
			// A power-off failure is only logged, and OK is still reported.
			devCtrl.PowerOffDevice();
		} catch (IOException e) {
			Log.e(TAG, "Can't power off device: " + e);
		}

		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
		callbackContext.sendPluginResult(pluginResult);
		return true;
	}

	private boolean readBarcode() {
		boolean readBarcode;
		if (isNewTerminalModel()) {
            if (!isBarcodeInitialized) {
                //Barcode with newer model of terminal
                sm = new ScanDevice();
                barcodeFilter = new IntentFilter();
                barcodeFilter.addAction(BCR_ON_DECODE);
                Context appContext = cordova.getActivity().getApplicationContext();
                // Both receivers are registered on the application context, and cancelReadBarcode
                // unregisters them from the same context.
                appContext.registerReceiver(receiverBarcode, barcodeFilter);
                barcodeV2Filter = new IntentFilter();
                barcodeV2Filter.addAction(SCAN_ACTION);
                appContext.registerReceiver(mScanReceiver, barcodeV2Filter);
                Log.w(TAG, " manufacturer: " + Build.MANUFACTURER +
                        ". model= " + Build.MODEL);

                isBarcodeInitialized = true;
            }
            readBarcode = readBarcode_new();
		} else {
			// On this path the flag is set on every call, and cancelReadBarcode_old clears it
			// again.
			isBarcodeInitialized = true;
			readBarcode = readBarcode_old();
		}
		return readBarcode;
	}

	private boolean readBarcode_new() {
		Log.d(TAG, "Read BarCode");
		if (sm != null) {
			sm.setOutScanMode(0);
			// The scanner is opened only if it is not already open, so repeated reads reuse it.
			if (!sm.isScanOpened()) {
				sm.openScan();
			}
			sm.setScanLaserMode(8);

			sm.startScan();
		}
		return true;
	}

	private boolean readBarcode_old() {
		Log.d(TAG, "Read BarCode");
		Context ctx = cordova.getActivity().getApplicationContext();

		// This whole setup runs once per ralbeVik lifetime. cancelReadBarcode_old nulls ralbeVik,
		// so the next read repeats it.
		if (ralbeVik == null) {
			// Try to get a wake lock. If we can't get a wakelock, working of scanning can be not reliable.
			PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
			wakelock =
					pm.newWakeLock(WAKELOCK_FLAGS, WAKELOCK_TAG);
			try {
				// If acquire fails, wakelock is set to null, so cancelReadBarcode_old skips the
				// release.
				wakelock.acquire();
			} catch (Exception e) {
				Log.e(TAG, "Can't get wakelock");
				wakelock = null;
			}

			// Starting service of BARCODE
			Intent intent = new Intent(BARCODE_SERVICE);
			intent.setPackage(BARCODE_PACKAGE);
			ctx.startService(intent);

			// Open the barcode reader
			ralbeVik = new RalbeVikOld(webView.getView().getContext());
			ralbeVik.initService("true");
			// Every decoded code is sent with keepCallback, so a single readBarcode call can
			// deliver many codes.
			ralbeVik.getBarCode(new ScanInterfaceOld.OnScanListener() {
				@Override
				public void getBarcode(String s) {
					Log.d(TAG, "BARCODE READ: " + s);
					PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
							s);
					pluginResult.setKeepCallback(true);
					callbackContext.sendPluginResult(pluginResult);
				}
			});
		}

		// Removing startTask first stops a repeated readBarcode from starting a second retry loop
		// alongside the first.
		handlerBC.removeCallbacks(startTask);
		// A delay of 0 posts the first scan start at once on the looper behind handlerBC.
		handlerBC.postDelayed(startTask, 0);

		PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
		pluginResult.setKeepCallback(true);
		callbackContext.sendPluginResult(pluginResult);

		return true;
	}

	private boolean cancelReadBarcode() {
		boolean readBarcode;
		if (isNewTerminalModel()) {
			// Receivers are only registered while the barcode reader is initialized
			if (isBarcodeInitialized) {
				Context ctx = cordova.getActivity().getApplicationContext();
				ctx.unregisterReceiver(receiverBarcode);
				ctx.unregisterReceiver(mScanReceiver);
			}
			readBarcode = cancelReadBarcode_new();
		} else {
			readBarcode = cancelReadBarcode_old();
		}
		return readBarcode;
	}

	private boolean cancelReadBarcode_old() {
		Log.d(TAG, "Cancel Read Barcode");

		// The retry loop is removed before stopScan so that it cannot restart the scanner
		// afterwards.
		handlerBC.removeCallbacks(startTask);
		if (ralbeVik != null) {
			ralbeVik.stopScan();
			Intent intStop = new Intent(BARCODE_SERVICE);
			intStop.setPackage(BARCODE_PACKAGE);
			cordova.getActivity().getApplicationContext().stopService(intStop);
			if (wakelock != null) {
				try {
					wakelock.release();
					wakelock = null;
				} catch (Exception e) {
					Log.w(TAG, "Can't release wakelock");
				}
			}
			// Nulling ralbeVik makes the next readBarcode_old rebuild the wake lock, the service
			// and the reader.
			ralbeVik = null;
		}
		isBarcodeInitialized = false;
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
		callbackContext.sendPluginResult(pluginResult);
		return true;
	}

	private boolean cancelReadBarcode_new() {
		Log.d(TAG, "Cancel Read Barcode");
		if (sm != null) {
			sm.closeScan();
			sm.stopScan();
			sm = null;
		}

		// Once this is false, any decode broadcast that still arrives is not forwarded.
		isBarcodeInitialized = false;
		if (callbackContext != null) {
			PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, true);
			callbackContext.sendPluginResult(pluginResult);
		}
		return true;
	}

    /***
     * 
     * Runnable for calling -scan- if a scan is not ending because an error.
     * Called each X seconds.
     */
	private Runnable startTask = new Runnable() {
		// Reposts itself each time it runs, until removeCallbacks is called. For example, a
		// readBarcode at time 0 triggers scan starts at 0, 2000 and 4000 ms.
		public void run() {
            ralbeVik.starScan();
            handlerBC.postDelayed(startTask,
					TIMEOUT_RETRY_READ_BARCODE);

		}
	};

	private BroadcastReceiver receiverBarcode = new BroadcastReceiver(){
		// SE4500
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals(BCR_ON_DECODE)) {
				String result = intent.getStringExtra(BCR_ON_DECODE_EXTRA);
				Log.d(TAG, "EUREKA: " + result);
                // The result is sent without keepCallback, so Cordova ends the JavaScript call
                // with this one code.
                if (isBarcodeInitialized && callbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
                    callbackContext.sendPluginResult(pluginResult);
                }
            }
		}

	};

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals(SCAN_ACTION))
            {
                // The string is built from the first "length" bytes of the "barcode" extra in the
                // platform default charset. A missing length gives 0 and an empty string.
                byte[] buffer = intent.getByteArrayExtra("barcode");
                int len = intent.getIntExtra("length", 0);
                String barcodeStr = new String(buffer, 0, len);
                Log.e(TAG, barcodeStr);

                if (isBarcodeInitialized && callbackContext != null) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, barcodeStr);
                    callbackContext.sendPluginResult(pluginResult);
				}

                // The scan stops after each decode, so each readBarcode yields at most one code on
                // this path.
                if (sm != null) {
                    sm.stopScan();
                }
            }
        }
    };

	/**
	 * Returns true only when both values match exactly, including case.
	 */
	private boolean isNewTerminalModel(){

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		return (manufacturer != null) && (model != null) &&
				manufacturer.equals("alps") && model.equals("PDA");
	}

	private class ReadThread extends Thread {


		@Override
		public void run() {
			super.run();

			// A null buffer is skipped. Buffers shorter than 2 bytes are never sent to the
			// handler.
			while (!isInterrupted()) {
				byte[] buf = nativeDev.ReadPort(BUFSIZE);
				if (buf != null) {
					Message msg = new Message();

					if (buf.length >= 2) {
						LFRFIDUtil.getInstance().reset();
						msg.what = LFRFID_PROCESS_CODE;
						msg.obj = buf;
						try {
							// The message is processed on the handler's thread. Any exception from
							// sending is only logged, and the loop keeps reading.
							handler.sendMessage(msg);
						} catch (Exception e) {
							Log.e(TAG, "Algo ha ido mal en la lectura");
						}
					}
				}
			}
			
			Log.d(TAG, "Thread stop");
		}
	}

	/**
	 * Reverses the bytes of the default-charset encoding. For example, "abc" becomes "cba".
	 */
	private static String rev(String data) {
		byte[] byteData = data.getBytes();
		byte[] byteData2 = new byte[byteData.length];
		for (int i = byteData.length - 1, j = 0; i >= 0; i--, j++) {
			byteData2[j] = byteData[i];
		}
		return new String(byteData2);
	}

	/**
	 * Adds strPad once for each missing character. For example, ("42", 5, "0") gives "00042" and
	 * ("7", 3, "ab") gives "abab7". A string already at or over len is returned unchanged.
	 */
	private static String paddingLeft(String oriStr, int len, String strPad) {
		StringBuilder stringBuilder = new StringBuilder();
		len = len - oriStr.length();
		if (len > 0) {
			while (len-- > 0) {
				stringBuilder.append(strPad);
			}
			stringBuilder.append(oriStr);
			oriStr = stringBuilder.toString();
		}
		return oriStr;
	}
}
