/*
 * Groups the enums shared by items and results: record state, the IdType kept in a MergeResult,
 * and result codes.
 */
package com.xiaomi.c.sync;

public class SyncEnums {
    public static enum RecordState {
        NORMAL,
        DELETED
    }
    
    public static enum IdType {
        NONE, ETAG, ID, UNIQUE_KEY
    }
    
    public static enum ResultCode {
        OK,
        AUTH_FAILED,
        NEED_RESYNC,
        RETRIABLE_ERROR,
        UNRETRIABLE_ERROR
    }
}
