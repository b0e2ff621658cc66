/*
 * Classifies an IOException by its type alone, subclasses included.
 */
package com.xiaomi.cloud.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetworkUtils {
    /**
     * Failures of the network itself (time-outs, refused or reset connections, no route, no DNS)
     * are worth a retry; other I/O failures are not.
     */
    public static boolean isRetriableException(IOException e) {
        // SocketTimeoutException is an InterruptedIOException and ConnectException a
        // SocketException, so both pass, while an SSLException or FileNotFoundException does not.
        return e instanceof InterruptedIOException || e instanceof SocketException
                || e instanceof UnknownHostException;
    }
}
