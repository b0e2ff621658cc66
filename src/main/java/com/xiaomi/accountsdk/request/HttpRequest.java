/*
 * Plain holder filled by setters and read directly by HttpExecutor.Simple in this package.
 */
package com.xiaomi.accountsdk.request;

import com.xiaomi.accountsdk.utils.RequestParams;

/**
 * What HttpExecutor.Simple sends: query parameters go on the url, body parameters make it a form
 * POST. A secure request carries credentials, so it is neither cached nor redirected.
 */
public class HttpRequest {
    String url;
    /**
     * A null value keeps the request a GET.
     */
    RequestParams<?> bodyParams;
    RequestParams<?> queryParams;
    boolean secure;
    /**
     * Has no setter; LoginRequests sets it directly, and null sends no Cookie header.
     */
    String cookie;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setBodyParams(RequestParams<?> bodyParams) {
        this.bodyParams = bodyParams;
    }

    public void setQueryParams(RequestParams<?> queryParams) {
        this.queryParams = queryParams;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }
}
