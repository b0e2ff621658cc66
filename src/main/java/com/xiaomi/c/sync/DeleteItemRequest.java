package com.xiaomi.c.sync;

import org.json.JSONObject;

/**
 * Delete of a single item. client, id and uniqueKey are required. Any version except -1 is
 * accepted, including other negatives.
 */
public final class DeleteItemRequest implements ItemOperation {
    private final SyncClient client;
    private final String id;
    private final String uniqueKey;
    private final long version;

    private JSONObject cachedJson = null;
    
    public DeleteItemRequest(SyncClient client, String id, String uniqueKey,  
                             long version) {
        if( client == null || id == null || uniqueKey == null || 
            version == -1 ) // -1 is not a proper version for any item
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.version = version;
    }
    
    public MergeResult execute() throws SyncException {
        return client.mergeDelete(this);
    }
    
    /**
     * Caches the first non-null client reply the same way PutItemRequest does.
     */
    public JSONObject getJson() throws SyncException {
        if (cachedJson == null) {
            cachedJson = client.deleteItem(this);
        }
        return cachedJson;
    }

    public String getId() {
        return id;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }
    
    public long getVersion() {
        return version;
    }
}
