/*
 * Builds a user-agent string from the device model, system build properties, build channel,
 * default locale and region. It caches the result in a static field on first use, so later locale
 * or property changes are not reflected.
 */
package com.xiaomi.commonsdk.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import miui.os.SystemProperties;

public class CommonSdkUtils {
    private static String sUserAgent;

    /**
     * Maps the older language codes iw, in and ji to he, id and yi; any other code passes through
     * unchanged, so "in" becomes "id" and "en" stays "en".
     */
    private static String convertObsoleteLanguageCodeToNew(String languageCode) {
        if (languageCode == null) {
            return null;
        } else {
            if ("iw".equals(languageCode)) {
                return "he";
            } else if ("in".equals(languageCode)) {
                return "id";
            } else {
                return "ji".equals(languageCode) ? "yi" : languageCode;
            }
        }
    }

    public static String getUserAgent() {
        // This check is not synchronized, so concurrent first calls may each build the string, and
        // the last assignment wins.
        if (sUserAgent == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(Build.MODEL + "/");
            // When the mod_device property is empty, the model is used twice: a model X gives
            // "X/X".
            String modDevice = SystemProperties.get("ro.product.mod_device");
            if (TextUtils.isEmpty(modDevice)) {
                modDevice = Build.MODEL;
            }
            sb.append(modDevice);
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
                // The build flags are checked in alpha, development, stable order, and the literal
                // text "null" is written when none is set.
                build = "null";
            }
            sb.append(build).append(" L/");
            Locale locale = Locale.getDefault();
            String language = locale.getLanguage();
            if (language != null) {
                // For locale en_US this appends "en-US"; when the country is empty, only the
                // language code is written.
                sb.append(convertObsoleteLanguageCodeToNew(language));
                String country = locale.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    sb.append("-");
                    sb.append(country.toUpperCase());
                }
            } else {
                // This fallback is uppercase, unlike the lowercase codes Locale normally returns.
                sb.append("EN");
            }
            sb.append(" LO/");
            String region = miui.os.Build.getRegion();
            sb.append(!TextUtils.isEmpty(region) ? region.toUpperCase() : "null");
            sUserAgent = sb.toString();
        }
        return sUserAgent;
    }
}
