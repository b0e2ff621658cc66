package mitv.sysapps.commons;

import java.lang.reflect.Method;

public class Utils {
    public static final int PRODUCT_CATEGORY_BOX = 2;
    public static final int PRODUCT_CATEGORY_PROJECTOR = 3;
    public static final int PRODUCT_CATEGORY_TV = 1;
    public static final int PRODUCT_CATEGORY_UNKNOWN = -1;

    public static boolean concreteString(String str) {
        if (str == null || str.equals("")) {
            return false;
        }
        return true;
    }

    /**
     * Matching is case-insensitive and runs in this order, so a value containing both "projector"
     * and "tv" yields PROJECTOR. No match falls back to TV.
     */
    public static int getProductCategory() {
        int category = PRODUCT_CATEGORY_TV;
        String ccc = getSystemProperties("ro.build.characteristics", "tv").toLowerCase();
        if(ccc.contains("projector")) {
            category = PRODUCT_CATEGORY_PROJECTOR;
        } else if(ccc.contains("box")) {
            category = PRODUCT_CATEGORY_BOX;
        } else if(ccc.contains("stb")) {
            category = PRODUCT_CATEGORY_BOX;
        } else if(ccc.contains("tv")) {
            category = PRODUCT_CATEGORY_TV;
        }
        return category;
    }

    /**
     * Reached by reflection because SystemProperties is not in the public SDK. Any failure returns
     * the default str2.
     */
    public static String getSystemProperties(String str, String str2) {
        try {
            Method declaredMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", new Class[]{String.class, String.class});
            return (String) declaredMethod.invoke(null, new Object[]{str, str2});
        } catch (Throwable th) {
            th.printStackTrace();
            return str2;
        }
    }

}
