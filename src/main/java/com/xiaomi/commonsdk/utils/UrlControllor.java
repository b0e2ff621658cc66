/*
 * Holds the status service endpoints. The preview flag is read once at class initialization to
 * choose the preview or production host, and the versioned path plus the overview and level query
 * paths are appended to that host.
 */
package com.xiaomi.commonsdk.utils;

import com.xiaomi.accountsdk.account.ServiceLogin;

public class UrlControllor {
    public static final boolean USE_PREVIEW = ServiceLogin.PREVIEW_ENABLED;

    public static final String URL_MICLOUD_STATUS_BASE = USE_PREVIEW ? "https://statusapi.preview.service.example" : "https://statusapi.service.example";
    public static final String VERSION_PATH = "/mic/status/v2";
    public static final String CURRENT_VERSION = URL_MICLOUD_STATUS_BASE + VERSION_PATH;

    public static final String URL_MICLOUD_STATUS_QUERY = CURRENT_VERSION + "/user/overview";
    public static final String URL_MICLOUD_MEMBER_STATUS_QUERY = CURRENT_VERSION + "/user/level";
}
