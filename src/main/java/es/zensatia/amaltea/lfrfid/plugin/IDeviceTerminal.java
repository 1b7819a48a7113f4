/*
 * Contract the plugin uses to drive a reader terminal: initialize first, then start and stop tag
 * or barcode reads with each request's callback, report results, and tear down in onDestroy.
 */
package es.zensatia.amaltea.lfrfid.plugin;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

import org.apache.cordova.CallbackContext;

public interface IDeviceTerminal {
    public void initialize(CallbackContext callbackContext, AssetFileDescriptor tagSoundFileDescriptor) throws IOException;
    public void startReadTag(CallbackContext callbackContext) throws Exception;
    public void stopReadTag(CallbackContext callbackContext) throws Exception;
    public void startReadBarcode(CallbackContext callbackContext);
    public void stopReadBarcode(CallbackContext callbackContext);
    public void onDestroy();
    public void sendPluginSuccess(String data);
    public void sendPluginSuccess(Boolean data);
    public void sendPluginError(String data);
}
