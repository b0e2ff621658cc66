/*
 * Reads a single item by id. execute hands the request to SyncClient.get, whose GetResult wraps
 * the OperationResult status fields and the one SyncItem found.
 */
package com.xiaomi.c.sync;

import com.xiaomi.c.sync.SyncEnums.ResultCode;

public class GetRequest implements SyncOperation {
    private final SyncClient client;
    private final String id;
    
    public GetRequest(SyncClient client, String id) {
        // Unlike FetchRequest, the id is required here, so a get always names an item.
        if( client == null || id == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
    }
    
    public GetResult execute() throws SyncException {
        return client.get(this);
    }
    
    public String getId() {
        return id;
    }
    
    static public class GetResult extends OperationResult {
        private final SyncItem item;
        
        public GetResult(boolean success, String message, ResultCode code, 
                         long timestamp, String reason,
                         SyncItem item) {
            super(success, message, code, timestamp, reason);
            this.item = item;
        }
        
        /**
         * May be null; the constructor stores whatever the client passes in.
         */
        public SyncItem getItem() {
            return item;
        }
    }
}
