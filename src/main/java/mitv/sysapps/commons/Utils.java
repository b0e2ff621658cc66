/*
 * Reads the device's build characteristics system property through reflection and maps it to one
 * of the product-category constants. It also has a helper that tells whether a string is non-null
 * and non-empty.
 */
package mitv.sysapps.commons;

import java.lang.reflect.Method;

public class Utils {
    public static final int PRODUCT_CATEGORY_BOX = 2;
    public static final int PRODUCT_CATEGORY_PROJECTOR = 3;
    public static final int PRODUCT_CATEGORY_TV = 1;
    public static final int PRODUCT_CATEGORY_UNKNOWN = -1;

    /**
     * Returns false for null and for the empty string, and true for anything else, including a
     * string that holds only spaces.
     */
    public static boolean concreteString(String str) {
        if (str == null || str.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Matches substrings of the lowercased property in a fixed order, so "projector" wins over
     * "box". For example, "nosdcard,box" gives BOX, "stb" also gives BOX, and a value that matches
     * no word keeps the TV default, so UNKNOWN is never returned.
     */
    public static int getProductCategory() {
        int category = PRODUCT_CATEGORY_TV;
        String characteristics = getSystemProperties("ro.build.characteristics", "tv").toLowerCase();
        if(characteristics.contains("projector")) {
            category = PRODUCT_CATEGORY_PROJECTOR;
        } else if(characteristics.contains("box")) {
            category = PRODUCT_CATEGORY_BOX;
        } else if(characteristics.contains("stb")) {
            category = PRODUCT_CATEGORY_BOX;
        } else if(characteristics.contains("tv")) {
            category = PRODUCT_CATEGORY_TV;
        }
        return category;
    }

    /**
     * Reached by reflection because SystemProperties is not in the public SDK. Any failure returns
     * the default value.
     */
    public static String getSystemProperties(String key, String defaultValue) {
        try {
            Method declaredMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class, String.class);
            return (String) declaredMethod.invoke(null, key, defaultValue);
        } catch (Throwable th) {
            th.printStackTrace();
            return defaultValue;
        }
    }

}
