package com.xiaomi.c.sync;

import org.json.JSONObject;

/**
 * Delete of a single item. client and id are required, and uniqueKey too in the form without a
 * type. Any version except -1 is accepted, including other negatives.
 */
public final class DeleteItemRequest implements ItemOperation {
    private final SyncClient client;
    private final String type;
    private final String id;
    private final String uniqueKey;
    private final long version;

    private JSONObject cachedJson = null;
    
    public DeleteItemRequest(SyncClient client, String id, String uniqueKey,  
                             long version) {
        this(client, null, id, uniqueKey, version);
        if (uniqueKey == null)
            throw new IllegalArgumentException("null parameters");
    }

    /**
     * The form the server deletes by: record type, id and eTag. The unique key may be null here.
     */
    public DeleteItemRequest(SyncClient client, String type, String id, String uniqueKey,
                             long version) {
        if( client == null || id == null || 
            version == -1 ) // -1 is not a proper version for any item
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.type = type;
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

    public String getType() {
        return type;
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
