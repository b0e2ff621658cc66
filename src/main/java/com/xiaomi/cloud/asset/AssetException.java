/*
 * Carries either a failed asset request's result code, server code, retry flag and retry delay, or
 * a wrapped underlying cause, so that AssetManager can turn it into a retriable, unretriable or
 * authentication exception. The text is kept in the public message field, which toString joins
 * with the cause's class and message.
 */
package com.xiaomi.cloud.asset;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

public class AssetException extends Exception {
    public ResultCode errorCode;
    public int code;
    public String message;
    public boolean retryable;
    public long retryAfter;

    public AssetException(String message, ResultCode errorCode, int code, boolean retryable, long retryAfter){
        this.message = message;
        this.errorCode = errorCode;
        this.code = code;
        this.retryable = retryable;
        this.retryAfter = retryAfter;
    }

    /**
     * This constructor leaves errorCode null, and AssetManager.handleException turns that into an
     * unretriable exception built from toString().
     */
    public AssetException(String message, Throwable e){
        super(e);
        this.message = message;
    }

    @Override
    public String toString() {
        // With a cause of IOException("timeout") and message "m" this gives
        // "AssetException[IOException:timeout],  m"; without a cause only the class name and
        // message remain.
        String ret = getClass().getSimpleName();
        Throwable th = getCause();
        //throwable info
        if (th != null) {
            ret += "[" + th.getClass().getSimpleName();
            if (th.getMessage() != null)
                ret += ":" + th.getMessage();
            ret += "]";
        }
        // message info
        if (message != null)
            ret += ",  " + message;
        return ret;
    }
}
