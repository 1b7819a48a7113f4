package es.cyrivia.amaltea.lfrfid.plugin.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;

public class PowerUtil {
    private static String TAG = "PowerUtil";
    private static final String UHF = "/proc/gpiocontrol/set_uhf";

    /**
     * id is written as given, replacing the file contents. Failures are only logged.
     */
    public static void power_uhf(String id){
        try
        {
            Log.d(TAG, "power_uhf: " + id);
            FileWriter writer = new FileWriter(new File(UHF));
            writer.write(id);
            writer.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
