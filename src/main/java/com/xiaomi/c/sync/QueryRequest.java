/*
 * Asks for one page of records under a parent. The request stores the parent id, record type and
 * cursor, and execute hands it to SyncClient.query. The QueryResult returns that page's items, a
 * cursor for the next page and a hasMore flag. A caller can page on by passing the returned cursor
 * back in while hasMore is true.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

import java.util.ArrayList;

/**
 * Only client is required. id (the parent record), type and cursor may each be null and are
 * forwarded unchanged.
 */
public class QueryRequest implements SyncOperation {
    private final SyncClient client;
    private final String id;
    private final String type;
    private final String cursor;

    
    /**
     * Argument order is id then type, while SyncRequestFactory.query takes type first and swaps
     * them when building this.
     */
    public QueryRequest(SyncClient client, String id, String type, String cursor) {
        if( client == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
        this.type = type;
        this.cursor = cursor;
    }
    
    public QueryResult execute() throws SyncException {
        return client.query(this);
    }
    
    public String getId() {
        return id;
    }
    
    public String getType() {
        return type;
    }

    public String getCursor() {
        return cursor;
    }

    static public class QueryResult extends OperationResult {
        private final boolean hasMore;
        private final String cursor;
        private final ArrayList<SyncItem> items;
        
        public QueryResult(boolean success, String message, ResultCode code, 
                           long timestamp, String reason,
                           String cursor, boolean hasMore, 
                           ArrayList<SyncItem> items) {
            super(success, message, code, timestamp, reason);
            this.cursor = cursor;
            this.hasMore = hasMore;
            this.items = items;
        }
        
        /**
         * index must stay below getItemCount(), because the list is read directly.
         */
        public SyncItem getItem(int index) {
            return items.get(index);
        }
        
        public String getCursor() {
            return cursor;
        }
        
        public boolean hasMore() {
            return hasMore;
        }
        
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }
    }
}
