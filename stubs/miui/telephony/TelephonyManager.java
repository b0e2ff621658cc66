/*
 * Stand-in for the platform's miui.telephony.TelephonyManager: the device id is the one the
 * platform publishes in the system property ro.ril.miui.imei (null when it is not set).
 */
package miui.telephony;

import android.os.SystemProperties;
import android.text.TextUtils;

public class TelephonyManager {
    private static final TelephonyManager DEFAULT = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return DEFAULT;
    }

    public String getMiuiDeviceId() {
        String id = SystemProperties.get("ro.ril.miui.imei");
        return TextUtils.isEmpty(id) ? null : id;
    }
}
