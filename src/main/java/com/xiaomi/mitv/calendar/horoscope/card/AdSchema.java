/*
 * Holds the fields of one ad item: its id, source, target type, title, template, images, deep
 * link, landing page and action URLs, target app package and size, and the view and click monitor
 * URL lists. Constants name the five target types, plus an intent action, a package and the extra
 * keys for sender, ref and package name. getRef derives a referrer value from the landing page
 * URL, and toString prints a subset of the fields.
 */
package com.xiaomi.mitv.calendar.horoscope.card;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.List;

public class AdSchema {
    /**
     * 广告类型：web
     */
    public static final int TARGET_TYPE_WEB = 1;
    /**
     * 广告类型：app
     */
    public static final int TARGET_TYPE_APP = 2;
    /**
     * 广告类型：video
     */
    public static final int TARGET_TYPE_VIDEO = 3;
    /**
     * 广告类型：game
     */
    public static final int TARGET_TYPE_GAME = 4;
    /**
     * 广告类型：deep link
     */
    public static final int TARGET_TYPE_DEEPLINK = 5;

    public static final String APP_DOWNLOAD_ACTION = "com.xiaomi.market.service.AppDownloadInstallService";
    public static final String APP_DOWNLOAD_PACKAGE = "com.xiaomi.market";
    public static final String EXTRA_SENDER_PACKAGE_NAME = "senderPackageName";
    public static final String EXTRA_REF = "ref";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    public static final String TAG = "CAL-AdSchema";
    public long id;
    public String source;
    /**
     * @see #TARGET_TYPE_WEB
     * @see #TARGET_TYPE_APP
     * @see #TARGET_TYPE_VIDEO
     * @see #TARGET_TYPE_GAME
     * @see #TARGET_TYPE_DEEPLINK
     */
    public int targetType = -1;
    public String title;
    public String template;
    public String iconUrl;
    public String ex;
    public List<String> imgUrls;
    public String deeplink;

    public String landingPageUrl;
    public String packageName;           // package name of the target app
    public long allDownloadNum;
    public int width;
    public int height;

    public String actionUrl;
    // a summary of the AD content
    public String summary;
    // monitor urls for ad view
    public List<String> viewMonitorUrls;
    // monitor urls for ad click
    public List<String> clickMonitorUrls;

    /**
     * Returns the value of the ref query parameter of landingPageUrl, or an empty string when the
     * URL is null, empty or has no such parameter, so callers never get null. For example, a
     * landing page URL whose query holds ref=home gives home.
     */
    public String getRef() {
        String ref = "";
        if (!TextUtils.isEmpty(landingPageUrl)) {
            Uri uri = Uri.parse(landingPageUrl);
            ref = uri.getQueryParameter(EXTRA_REF);
            if (ref == null) {
                ref = "";
            }
        }
        return ref;
    }

    /**
     * Leaves out source, template, iconUrl, ex, deeplink, summary, size and download count.
     */
    @Override
    public String toString() {
        return "title:" + title +
                ", id:" + id +
                ", targetType:" + targetType +
                ", imgUrls:" + imgUrls +
                ", landingPageUrl:" + landingPageUrl +
                ", actionUrl:" + actionUrl +
                ", packageName:" + packageName +
                ", viewMonitorUrls:" + viewMonitorUrls +
                ", clickMonitorUrls:" + clickMonitorUrls;
    }

    public void launchMiniCard(Context context) {
    }

    public static void onAdItemLoaded(Context context, AdSchema card) {
    }

    public static void onAdItemDisplayed(Context context, AdSchema card) {
    }

    public static void onAdItemClicked(Context context, AdSchema card, String monitorUrl) {
    }

    public static void onAdItemClosed(Context context, AdSchema card) {
    }

    public static void onDownloadClicked(Context context, AdSchema card) {
    }
}
