/*
 * Stand-in for the platform's miui.cloud.util.SysHelper: the telephony feature check and the
 * Wi-Fi MAC checks that the cloud code uses as a device id.
 */
package miui.cloud.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.regex.Pattern;

public class SysHelper {
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    public static boolean hasTelephonyFeature(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /** A MAC in aa:bb:cc:dd:ee:ff form that is neither all zeros nor Android's 02:00:00:00:00:00 placeholder. */
    public static boolean validateMAC(String mac) {
        return mac != null && MAC.matcher(mac).matches()
                && !mac.equals("00:00:00:00:00:00") && !mac.equals("02:00:00:00:00:00");
    }

    public static void showInvalidMacIfNeeded(Context context, String mac) {
        if (!validateMAC(mac)) {
            Log.w("SysHelper", "invalid MAC address used as device id: " + mac);
        }
    }
}
