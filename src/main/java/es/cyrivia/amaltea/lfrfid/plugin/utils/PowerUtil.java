package es.cyrivia.amaltea.lfrfid.plugin.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class PowerUtil {
    private static String TAG = "PowerUtil";
    private static final String UHF = "/proc/gpiocontrol/set_uhf";

    public static void power_uhf(String id){
        try
        {
            Log.d(TAG, "power_uhf: " + id);
            FileWriter localFileWriter = new FileWriter(new File(UHF));
            localFileWriter.write(id);
            localFileWriter.close();
        }
        catch (Exception localException) {
            localException.printStackTrace();
        }
    }
}
