/*
 * Shared base for the reader terminals. It owns the beep player and the vibrator, remembers the
 * Cordova callback of the latest request, and turns reader output into plugin results. Subclasses
 * set context in their constructor and call super.initialize before their own setup. They also
 * call the super start and stop methods first, so every later sendPluginSuccess or sendPluginError
 * goes to the callback of the newest request.
 */
package es.zensatia.amaltea.lfrfid.plugin;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import es.zensatia.amaltea.lfrfid.plugin.utils.RFIDUtils;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public abstract class DeviceTerminal implements IDeviceTerminal
{
    protected  CallbackContext callbackContext = null;
    /**
     * Created with the terminal and released by onDestroy; initialize only configures it, so
     * initialize has to run before onDestroy.
     */
    private MediaPlayer tagSound = new MediaPlayer();
    private Vibrator vibrator;
    /**
     * Static, so all terminals share one instance, and each initialize replaces it.
     */
    protected static RFIDUtils lfUtil = null;
    protected Context context;
    

    /**
     * context must already be set by the subclass constructor, or the getSystemService call below
     * fails.
     */
    public void initialize(CallbackContext callbackContext, AssetFileDescriptor tagSoundFileDescriptor) throws IOException
    {
        this.callbackContext = callbackContext;
        try
        {
            tagSound.setDataSource(tagSoundFileDescriptor.getFileDescriptor(), tagSoundFileDescriptor.getStartOffset(), tagSoundFileDescriptor.getLength());
        }
        finally
        {
            // The descriptor is closed even when setDataSource throws; MediaPlayer allows closing
            // it once setDataSource has returned.
            tagSoundFileDescriptor.close();
        }
        // prepare is synchronous, so playSound can start at once. If it fails, IOException leaves
        // initialize before the vibrator and lfUtil are set.
        tagSound.prepare();
        tagSound.setVolume(1.0f,1.0f);
        tagSound.setLooping(false);
        vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        lfUtil = new RFIDUtils();
    }

    public void playSound()
    {
        if(tagSound != null)
        {
            try
            {
                tagSound.start();
            }
            catch (Exception exception)
            {
                // start on a released or unprepared player throws; the error is only logged and
                // never reaches the caller.
                Log.e("", String.valueOf(exception.getMessage()));
            }
        }
    }

    public boolean vibrate()
    {
        if (vibrator == null || !vibrator.hasVibrator())
        {
            return false;
        }
        else
        {
            // Cancelling first restarts the pulse, so quick repeated calls each give a full 150 ms
            // vibration.
            vibrator.cancel();
            vibrator.vibrate(150);
            return true;
        }

    }

    public void startReadTag(CallbackContext callbackContext) throws Exception {
        this.callbackContext = callbackContext;
    }

    public void stopReadTag(CallbackContext callbackContext)  throws Exception{
        this.callbackContext = callbackContext;
    }

    public void startReadBarcode(CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
    }

    public void stopReadBarcode(CallbackContext callbackContext){
        this.callbackContext = callbackContext;
    }

    public void onDestroy() {
        if(tagSound != null)
        {
            tagSound.release();
        }
    }

    /**
     * When no callback has been stored yet, the result is logged and dropped; the two overloads
     * below follow the same rule.
     */
    public void sendPluginSuccess(String data) {
        if (callbackContext == null) {
            Log.e("DeviceTerminal", "Callback context is not defined");
            return;
        }
    
        PluginResult result = new PluginResult(PluginResult.Status.OK, data);
        callbackContext.sendPluginResult(result);
    }
    
    public void sendPluginSuccess(Boolean data) {
        if (callbackContext == null) {
            Log.e("DeviceTerminal", "Callback context is not defined");
            return;
        }
    
        PluginResult result = new PluginResult(PluginResult.Status.OK, data.booleanValue());
        callbackContext.sendPluginResult(result);
    }
    
    public void sendPluginError(String data) {
        if (callbackContext == null) {
            Log.e("DeviceTerminal", "Callback context is not defined");
            return;
        }
    
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, data);
        callbackContext.sendPluginResult(result);
    }    
}
