/*
 * Opens the serial port /dev/ttyS3 at 9600 baud and starts a thread that reads up to 64 bytes at a
 * time. Each chunk is turned into a country-plus-tag number and sent to the DeviceTerminal given
 * to open. The input stream and the terminal are static so that the static ReadThread and
 * onDataReceived can reach them. close clears the terminal first, so frames that arrive during
 * shutdown are dropped, and then it stops the thread and releases the port.
 */
package es.zensatia.amaltea.lfrfid.plugin.utils;

import android.util.Log;

import android_serialport_api.SerialPort;
import android_serialport_api.SerialPortTool;

import es.zensatia.amaltea.lfrfid.plugin.DeviceTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Arrays;

public class RFIDUtils {

    private static String TAG = "RFIDUtils";
    private static final String PATH = "/dev/ttyS3";
    private static final int BAUTRATE = 9600;
    protected SerialPort mSerialPort;
    protected OutputStream mOutputStream;
    /**
     * Static, so the thread always reads from the stream of the most recently opened port.
     */
    private static InputStream mInputStream;
    private ReadThread mReadThread;
    protected SerialPortTool serialPortTool;
    private static DeviceTerminal device;

    public static class ReadThread extends Thread {
        @Override
        public void run() {
            super.run();
            while (true) {
                if (isInterrupted()) {
                    break;
                }
                int size;
                try {
                    byte[] buffer = new byte[64];
                    InputStream input = mInputStream;
                    // close sets the stream to null, which ends the thread on its next pass. A
                    // read failure also ends it.
                    if (input == null) return;
                    size = input.read(buffer);
                    if (size > 0) {
                        onDataReceived(buffer, size);
                    }
                } catch (IOException e) {
                    Log.w(TAG, "Error reading from serial port: " + e.getMessage());
                    return;
                }
            }
        }
    }


    private static void onDataReceived(byte[] buffer, int size) {

        Log.d(TAG, "Tag read successfully. Processing tag data...");
        // Convert buffer to Hex String
        String hexData = ByteUtils.bytesToHexString(Arrays.copyOf(buffer, size));

        // Convert the hex string to ASCII
        String asciiData = ByteUtils.convertHexToString(hexData);

        // close() may have run meanwhile: the reading was cancelled and the frame is dropped
        DeviceTerminal device = RFIDUtils.device;
        if (device == null) return;

        // Tag id is at positions 1..10 and country code at 11..13
        if (asciiData.length() >= 14) {
            // The ASCII frame needs at least 14 characters. Character 0 is skipped, 1 to 10 hold
            // the tag, and 11 to 13 hold the country.
            String tagData = asciiData.substring(1, 11);
            String countryTagData = asciiData.substring(11, 14);

            if (isHexadecimal(tagData) && isHexadecimal(countryTagData)) {
                // Convert hexadecimal data to decimal
                String decimalData = new BigInteger(ByteUtils.rev(tagData), 16).toString(10);
                String countryDecimalData = new BigInteger(ByteUtils.rev(countryTagData), 16).toString(10);

                // Left-pad the decimal data with zeros to at least 12 characters
                while (decimalData.length() < 12) {
                    decimalData = "0" + decimalData;
                }

                // Concatenate processed data and send success message
                String data = countryDecimalData + decimalData;
                device.playSound();
                device.vibrate();
                device.sendPluginSuccess(data);
                Log.d(TAG, "Tag data processed successfully: " + data);
            } else {
                Log.e(TAG, "Invalid hexadecimal data: " + tagData);
                // Non-hex content is reported to JavaScript as an error, not ignored.
                device.sendPluginError("Invalid hexadecimal data: " + tagData);
            }
        } else {
            // Short frames are only logged, and nothing is sent to the terminal.
            Log.e(TAG, "Incomplete tag data received");
        }

    }

    public synchronized boolean open(DeviceTerminal device) throws Exception {
        // The terminal is stored before the thread starts, so the very first frame has a target.
        RFIDUtils.device = device;
        if (serialPortTool == null) {
            serialPortTool = new SerialPortTool();
        }
        boolean isOpen = false;
        try {
            mSerialPort = serialPortTool.getSerialPort(PATH, BAUTRATE);
            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();

            // The thread is created only once. Calling open again without close leaves the
            // existing thread reading from the newly assigned static stream.
            if (mReadThread == null) {
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            isOpen = true;
        } catch (Exception e) {
            Log.e(TAG, "Error opening serial port: " + e.getMessage());
        }

        return isOpen;
    }



    public synchronized void close() throws IOException {
        // The terminal is cleared first, so onDataReceived drops any frame that is still in
        // progress.
        device = null;
        try {
            if (mReadThread != null) {
                mReadThread.interrupt();
                mReadThread = null;
            }
            
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (mSerialPort != null) {
                mSerialPort.close();
                this.mSerialPort = null;
            }
            if (serialPortTool != null) {
                serialPortTool.closeSerialPort();
                this.serialPortTool = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing resources: " + e.getMessage());
        }
    }

    /**
     * An empty string returns false, because the pattern needs at least one character.
     */
    public static boolean isHexadecimal(String data) {
        return data.matches("[0-9A-Fa-f]+");
    }

}
