/*
 * Exposes build flags and identity strings as static constants, most fixed literals, and reads the
 * region from the ro.miui.region system property on every getRegion call.
 */
package miui.os;

public class Build {
    public static final boolean IS_DEBUGGABLE = true;
    public static final boolean IS_ALPHA_BUILD;
    public static final boolean IS_HONGMI = false;
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    public static final String PRODUCT = "";
    public static final String DEVICE = "";
    public static final String MODEL;
    public static final boolean IS_DEVELOPMENT_VERSION = false;
    public static final boolean IS_STABLE_VERSION = true;
    public static final boolean IS_CTS_BUILD = false;
    public static final String TYPE = android.os.Build.TYPE;

    static {
        IS_ALPHA_BUILD = false;
        MODEL = "";
    }

    public static String getRegion() {
        return SystemProperties.get("ro.miui.region");
    }
}
