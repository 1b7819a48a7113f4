/*
 * Reads low-frequency tag IDs from a serial port at a fixed device path and baud rate and reports
 * them to a Cordova callback. open() gets the port through SerialPortTool, takes its streams and
 * starts one background ReadThread. That thread blocks on the input stream and hands each
 * non-empty chunk of up to 64 bytes to onDataReceived. onDataReceived decodes the chunk into a
 * decimal ID string, plays the optional tag sound on success and sends an OK or ERROR result to
 * the callback set with setCallbackContext. close() closes the input stream and drops the thread,
 * so a later open() starts a fresh reader.
 */
package es.cyrivia.amaltea.lfrfid.plugin.utils;

import android.media.MediaPlayer;
import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortTool;

import es.zensatia.amaltea.lfrfid.plugin.utils.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

public class LFUtil {

    public static final String PATH = "/dev/ttyS3";
    public static final int BAUTRATE=9600;


    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    protected SerialPortTool serialPortTool;
    /**
     * May be null, in which case no sound is played.
     */
    private final MediaPlayer tagSound;
    /**
     * Set apart from the constructor, so results produced before setCallbackContext is called are
     * dropped. It is read from the reader thread.
     */
    private CallbackContext readTagCallbackContext;
    public LFUtil(MediaPlayer tagSound) {
        this.tagSound = tagSound;
    }

    public void setCallbackContext(CallbackContext callbackContext) {
        this.readTagCallbackContext = callbackContext;
    }

    protected void onDataReceived(final byte[] buffer, final int size) {
        Log.d("LFUtils", "Tag read successfully. Processing tag data...");
        byte[] id = new byte[size];
        // A zero-size read sends no result at all.
        if (size > 0) {
            System.arraycopy(buffer, 0, id, 0, size);
            String tagu = ByteUtils.bytesToHexString(id);
            tagu = ByteUtils.convertHexToString(tagu);

            // Both substrings below need at least 14 characters
            if (tagu.length() < 14) {
                Log.e("LFUtils", "ASCIItoHex is too short to extract a substring.");
                return;
            }

            String tempCodeString = ByteUtils.rev(tagu.substring(1, 11));
            // Characters 11..13 give the 3-hex-digit count code; it is checked as hex too.
            String tempCountCodeString = ByteUtils.rev(tagu.substring(11, 14));

            PluginResult pluginResult;
            if (isHexadecimal(tempCodeString) && isHexadecimal(tempCountCodeString)) {
                String strCode = new BigInteger(tempCodeString, 16).toString(10);
                String strCountCode = new BigInteger(tempCountCodeString, 16).toString(10);

                // Pads to at least 12 digits. Ten hex digits can reach 13 decimal digits, and
                // those are left unpadded.
                while (strCode.length() < 12) {
                    strCode = "0" + strCode;
                }

                // Example: tempCodeString "000000001A" gives "26", padded to "000000000026";
                // tempCountCodeString "0C4" gives "196", so str is "196000000000026".
                String str = strCountCode + strCode;
                pluginResult = new PluginResult(PluginResult.Status.OK, str);

                // Playback failures are only logged, so the result is still sent.
                if (tagSound != null) {
                    try {
                        tagSound.start();
                    } catch (Exception e) {
                        Log.e("LFUtils", String.valueOf(e.getMessage()));
                    }
                }
                Log.d("LFUtils", "Tag data processed successfully. Sending result to callback..." + str);
            } else {
                Log.e("LFUtils", "The temp string is not a valid hexadecimal number: " + tempCodeString);
                pluginResult = new PluginResult(PluginResult.Status.ERROR, "The temp string is not a valid hexadecimal number: " + tempCodeString);
            }

            if (readTagCallbackContext != null) {
                readTagCallbackContext.sendPluginResult(pluginResult);
            }
        }
    }

    /**
     * The + makes an empty string fail the check. The BigInteger parsing above relies on this
     * check to avoid a NumberFormatException.
     */
    private boolean isHexadecimal(String input) {
        return input.matches("[0-9A-Fa-f]+");
    }

    /**
     * Each call asks SerialPortTool for the port again and replaces the stream fields. A reader is
     * started only if none exists. Any exception is logged and returned as false rather than
     * thrown.
     */
    public synchronized boolean open() throws Exception {
        boolean bret = false;
        if (serialPortTool == null) {
            serialPortTool = new SerialPortTool();
        }

        try {
            mSerialPort = serialPortTool.getSerialPort(PATH, BAUTRATE);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }

            bret = true;
        } catch (Exception e) {
            Log.e("LFUtil", e.getMessage());
        }

        return bret;
    }

    /**
     * Closing and clearing the input stream first makes ReadThread stop at its next null check or
     * failed read. Clearing mReadThread lets a later open() start a new reader.
     */
    public synchronized void close() throws IOException {
        if (mInputStream != null) {
            mInputStream.close();
            mInputStream = null;
        }

        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }

        if (serialPortTool != null) {
            serialPortTool.closeSerialPort();
        }

        mSerialPort = null;
    }


    private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {
                int size;
                try {
                    // A new buffer is made for each read, so a chunk longer than 64 bytes arrives
                    // over several onDataReceived calls.
                    byte[] buffer = new byte[64];
                    // close() sets mInputStream to null, so this ends the loop when the port has
                    // been closed between reads. The field is copied once, so a close() between the
                    // check and the read ends in an IOException, not a NullPointerException.
                    InputStream input = mInputStream;
                    if (input == null) return;
                    // Blocks until data arrives. A return of -1 or 0 is skipped, and the loop
                    // reads again.
                    size = input.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                    // Any read error ends the thread. It is not restarted until close() clears
                    // mReadThread and open() runs again.
                    return;
                }
            }
        }
    }
}
