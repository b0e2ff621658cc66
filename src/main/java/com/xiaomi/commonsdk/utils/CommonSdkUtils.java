package com.xiaomi.commonsdk.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import miui.os.SystemProperties;

public class CommonSdkUtils {
    private static String sUserAgent;

    /**
     * Maps the legacy codes "iw", "in" and "ji", which Locale can report, to "he", "id" and "yi".
     * Other codes and null pass through unchanged.
     */
    private static String convertObsoleteLanguageCodeToNew(String str) {
        if (str == null) {
            return null;
        } else {
            if ("iw".equals(str)) {
                return "he";
            } else if ("in".equals(str)) {
                return "id";
            } else {
                return "ji".equals(str) ? "yi" : str;
            }
        }
    }

    /**
     * Built once and cached, so later locale or region changes are not reflected. The result looks
     * like "M/D; MIUI/inc E/name B/S L/en-US LO/CN".
     */
    public static String getUserAgent() {
        if (sUserAgent == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(Build.MODEL + "/");
            String model_device = SystemProperties.get("ro.product.mod_device");
            if (TextUtils.isEmpty(model_device)) {
                // Falls back to the model when the mod_device property is empty, so that part is
                // never blank.
                model_device = Build.MODEL;
            }
            sb.append(model_device);
            sb.append("; MIUI/");
            sb.append(Build.VERSION.INCREMENTAL);
            sb.append(" E/");
            sb.append(SystemProperties.get("ro.miui.ui.version.name"));
            sb.append(" B/");
            String build;
            if (miui.os.Build.IS_ALPHA_BUILD) {
                build = "A";
            } else if (miui.os.Build.IS_DEVELOPMENT_VERSION) {
                build = "D";
            } else if (miui.os.Build.IS_STABLE_VERSION) {
                build = "S";
            } else {
                // The literal text "null" is sent when no build flag is set.
                build = "null";
            }
            sb.append(build).append(" L/");
            Locale locale = Locale.getDefault();
            String str = locale.getLanguage();
            if (str != null) {
                sb.append(convertObsoleteLanguageCodeToNew(str));
                String str2 = locale.getCountry();
                if (!TextUtils.isEmpty(str2)) {
                    sb.append("-");
                    sb.append(str2.toUpperCase());
                }
            } else {
                sb.append("EN");
            }
            sb.append(" LO/");
            str = miui.os.Build.getRegion();
            // The region is upper-cased, or "null" is sent when it is empty.
            sb.append(!TextUtils.isEmpty(str) ? str.toUpperCase() : "null");
            sUserAgent = sb.toString();
        }
        return sUserAgent;
    }
}
