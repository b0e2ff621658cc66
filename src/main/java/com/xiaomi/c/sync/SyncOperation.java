/*
 * Has no methods of its own; it holds the status base class that every typed result extends. That
 * class carries a success flag, a message, a ResultCode, a timestamp slot and an optional reason.
 */
package com.xiaomi.c.sync;

import android.text.TextUtils;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

public interface SyncOperation {
    static public class OperationResult {
        private boolean success;
        private String message;
        private ResultCode code;
        private long timestamp;

        private String reason;
        
        public OperationResult(boolean success, String message, ResultCode code,
                               long timestamp, String reason) {
            this.success = success;
            this.message = message;
            this.code = code;
            this.timestamp = timestamp;
            this.reason = reason;
        }

        public boolean isSuccess() {
            return success;
        }
        
        public String getReason() {
            return reason;
        }

        public String getMessage() {
            // TextUtils.isEmpty treats null and "" alike, so the reason is added only when it has
            // text. For example, message "conflict" with reason "stale" gives "conflict [reason :
            // stale]".
            if (!TextUtils.isEmpty(reason)) {
                return message + " [reason : " + reason + "]";
            } else {
                return message;
            }
        }
        
        public long getTimestamp() {
            return timestamp;
        }
        
        public ResultCode getCode() {
            return code;
        }

        /**
         * Returns the same value as getCode().
         */
        public ResultCode getErrorType() {
            return code;
        }

        /**
         * The retry delay in ms; results carry it in the timestamp slot.
         */
        public long getRetryAfter() {
            return timestamp;
        }
        
        /**
         * Only RETRIABLE_ERROR counts; NEED_RESYNC and AUTH_FAILED are not treated as retriable
         * here.
         */
        public boolean isRetriable() {
            return code == ResultCode.RETRIABLE_ERROR;
        }
    }
}
