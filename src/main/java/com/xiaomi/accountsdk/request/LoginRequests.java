/*
 * Wraps one HttpExecutor.Simple call for the sign-in code and turns its failures into the request
 * exceptions.
 */
package com.xiaomi.accountsdk.request;

import com.xiaomi.accountsdk.request.ApiResponse.ServerResponse;
import com.xiaomi.accountsdk.utils.RequestParams;
import com.xiaomi.common.error.ExecutorException;

import java.io.IOException;

public class LoginRequests {
    /**
     * Posts params to url with the given Cookie header (may be null). A status other than 2xx
     * gives ServerResponseException.
     */
    public static ServerResponse request(String url, RequestParams<?> params, String cookie, boolean secure)
            throws IOException, RequestException, ServerResponseException {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        // With null params no body is written, so the request goes out as a GET rather than a
        // POST.
        request.setBodyParams(params);
        request.setSecure(secure);
        request.cookie = cookie;
        ServerResponse response;
        try {
            response = new HttpExecutor.Simple(request).execute();
        } catch (ExecutorException e) {
            // A URL that cannot be opened becomes RequestException; IOException from the wire
            // passes through unchanged.
            throw new RequestException(e);
        }
        // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, 302 / 100 is 3 and
        // throws, which matters when secure turns redirects off.
        if (response.statusCode / 100 != 2) {
            throw new ServerResponseException(response.statusCode);
        }
        return response;
    }
}
