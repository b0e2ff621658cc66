/*
 * Stand-in for the platform's miui.os.SystemProperties: reads the system properties through
 * android.os.SystemProperties ("" where one is not set).
 */
package miui.os;

public class SystemProperties {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }
}
