/*
 * Common shape of the single-item writes that a ChangeBatch holds. Each can render itself as JSON
 * through getJson. Merging one yields a MergeResult with the item as kept locally, the item as
 * returned remotely, and an IdType giving the base status.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.IdType;
import com.xiaomi.c.sync.SyncEnums.ResultCode;

import org.json.JSONObject;

public interface ItemOperation extends SyncOperation {
    public JSONObject getJson() throws SyncException;
    
    static public class MergeResult extends OperationResult {
        private final IdType baseStatus;
        private final SyncItem local;
        private final SyncItem remote;
        
        public MergeResult(boolean success, String message, ResultCode code, 
                           long timestamp, String reason,
                           IdType baseStatus, SyncItem local, SyncItem remote) {
            super(success, message, code, timestamp, reason);
            this.baseStatus = baseStatus;
            this.local = local;
            this.remote = remote;
        }
        
        public IdType getBaseStatus() {
            return baseStatus;
        }

        public SyncItem getLocal() {
            return local;
        }
        
        public SyncItem getRemote() {
            return remote;
        }        
    }
}
