/*
 * Fetches by id. The request holds only the client and an id, and execute passes itself to
 * SyncClient.fetch, which builds the FetchResult. The result carries one page of items with a
 * version, a parent id and a hasMore flag. The same two slots are also read back as sync token and
 * watermark.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

import java.util.ArrayList;

public class FetchRequest implements SyncOperation {
    private final SyncClient client;
    private final String id;
    
    public FetchRequest(SyncClient client, String id) {
        // Only the client is checked; a null id is stored and forwarded to the client as it is.
        if( client == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
    }
    
    public FetchResult execute() throws SyncException {
        return client.fetch(this);
    }
    
    
    public String getId() {
        return id;
    }
    
    static public class FetchResult extends OperationResult {
        private boolean hasMore;
        private long version;
        private String parentId;
        private ArrayList<SyncItem> items;
        
        public FetchResult(boolean success, String message, ResultCode code, 
                           long timestamp, String reason,
                           long version, String parentId, boolean hasMore, 
                           ArrayList<SyncItem> items) {
            super(success, message, code, timestamp, reason);
            this.version = version;
            this.parentId = parentId;
            this.hasMore = hasMore;
            this.items = items;
        }
        
        
        public long getVersion() {
            return version;
        }
        
        /**
         * index must be in the range 0 to getItemCount() - 1, because the list is read directly.
         */
        public SyncItem getItem(int index) {
            return items.get(index);
        }

        public String getParentId() {
            return parentId;
        }

        /**
         * Pdc4Utils passes the page's sync token in the parentId slot and its watermark in the
         * version slot.
         */
        public String getSyncToken() {
            return parentId;
        }

        /**
         * Returns the same value as getVersion(), just as getSyncToken() returns the same value as
         * getParentId().
         */
        public long getWaterMark() {
            return version;
        }
        
        public boolean hasMore() {
            return hasMore;
        }
        
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }
    }
}
