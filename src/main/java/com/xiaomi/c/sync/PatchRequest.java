/*
 * Sends a patch for one record. The request holds the id, the full content, a patch object and a
 * force flag, and execute passes it to SyncClient.patch. The PatchResult returns the resulting
 * content plus a page of items and a hasMore flag, read by index with getItemCount as the bound.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

import java.util.ArrayList;

import org.json.JSONObject;

public class PatchRequest implements SyncOperation {
    private final SyncClient client;
    private final JSONObject content;
    private final JSONObject patch;
    private final String id;
    private final boolean force;
    
    public PatchRequest(SyncClient client, String id, 
                        JSONObject content, JSONObject patch, boolean force) {
        // Only the client is checked; id, content and patch may each be null and are forwarded
        // unchanged to the client.
        if( client == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.content = content;
        this.patch = patch;
        this.id = id;
        this.force = force;
    }
    
    public PatchResult execute() throws SyncException {
        return client.patch(this);
    }

    public JSONObject getContent() {
        return content;
    }
    
    public JSONObject getPatch() {
        return patch;
    }
    
    public String getId() {
        return id;
    }
    
    /**
     * The flag is only stored here; what it changes is decided by the client's patch
     * implementation.
     */
    public boolean isForce() {
        return force;
    }
    
    static public class PatchResult extends OperationResult {
        private final boolean hasMore;
        private final ArrayList<SyncItem> items;
        private final JSONObject content;
        
        public PatchResult(boolean success, String message, ResultCode code, 
                           long timestamp, String reason,
                           JSONObject content, boolean hasMore,
                           ArrayList<SyncItem> items) {
            super(success, message, code, timestamp, reason);
            this.content = content;
            this.hasMore = hasMore;
            this.items = items;
        }
        
        public JSONObject getContent() {
            return content;
        }
        
        public boolean hasMore() {
            return hasMore;
        }

        /**
         * A null item list reads as zero items. getItem indexes the list directly, so keep the
         * index below this count.
         */
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }
        
        public SyncItem getItem(int index) {
            return items.get(index);
        }
    }
}
