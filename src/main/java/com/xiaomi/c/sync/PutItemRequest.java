/*
 * Creates or replaces one item; the request carries the item's fields and an optional asset array.
 * getJson calls SyncClient.putItem and caches the object it returns, so later calls reuse it.
 * execute instead goes through SyncClient.mergePut and returns a MergeResult.
 */
package com.xiaomi.c.sync;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Put of a single item. client and content are required. The id, unique key, parent, type and
 * assets may be null; a create without an id gets one from the server.
 */
public final class PutItemRequest implements ItemOperation {
    private final SyncClient client;
    private final String id;
    private final String uniqueKey;
    private final String parentId;
    private final String type;
    private final JSONObject content;
    private final JSONArray assets;

    /**
     * Stays null until putItem first returns an object; a throwing or null-returning call leaves
     * it null, so the next getJson asks again.
     */
    private JSONObject cachedJson = null;
    
    public PutItemRequest(SyncClient client, String id, String unqiueKey, 
                          String parentId, String type, JSONObject content) {
        // Delegates with assets left null, so the argument checks live only in the longer
        // constructor.
        this(client, id, unqiueKey, parentId, type, content, null);
    }
    
    public PutItemRequest(SyncClient client, String id, String unqiueKey, 
                          String parentId, String type, JSONObject content, 
                          JSONArray assets) {
        if( client == null || content == null ) 
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
        this.uniqueKey = unqiueKey;
        this.parentId = parentId;
        this.type = type;
        this.content = content;
        // The JSONArray is kept by reference, so later changes the caller makes to it show in this
        // request.
        this.assets = assets;
    }
    
    public MergeResult execute() throws SyncException {
        return client.mergePut(this);
    }
    
    public JSONObject getJson() throws SyncException {
        if (cachedJson == null) {
            cachedJson = client.putItem(this);
        }
        return cachedJson;
    }

    
    public String getId() {
        return id;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getParentId() {
        return parentId;
    }

    public String getType() {
        return type;
    }

    public JSONObject getContent() {
        return content;
    }
    
    public JSONArray getAssets() {
        return assets;
    }
}
