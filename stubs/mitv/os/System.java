/*
 * Stand-in for the TV platform's mitv.os.System (a host class of the TV firmware). The platform id
 * comes from the system property ro.mitv.platform, which the host (a test or the start) may set;
 * 0 where it is not set.
 */
package mitv.os;

import android.os.SystemProperties;

public class System {
    public static int getPlatform() {
        return SystemProperties.getInt("ro.mitv.platform", 0);
    }
}
