/*
 * Picks the base URL for every records request once, from the preview flag.
 */
package com.xiaomi.micloudsdk.pdc;

import com.xiaomi.accountsdk.account.ServiceLogin;

class ServerUrls {
    static final String baseUrl = ServiceLogin.PREVIEW_ENABLED ? "https://records-preview.example" : "https://records.example";
}
