/*
 * Describes an update of one existing item at a known version. id, unique key and content are
 * required, and a version of -1 is refused. getJson asks SyncClient.updateItem and caches the
 * object. Unlike the put and delete requests, execute does not call the client at all.
 */
package com.xiaomi.c.sync;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateItemRequest implements ItemOperation {
    private final SyncClient client;
    private final String id;
    private final String uniqueKey;
    private final String parentId;
    private final String type;
    private final JSONObject content;
    private final long version;
    private final JSONArray assets;

    /**
     * Null until updateItem first returns an object; a throwing or null-returning call leaves it
     * null, so the next getJson asks again.
     */
    private JSONObject cachedJson = null;
    
    public UpdateItemRequest(SyncClient client, String id, String unqiueKey, 
                             String parentId, String type, 
                             JSONObject content, long version){
        // Delegates with a null asset array, so the argument checks sit in one place.
        this(client, id, unqiueKey, parentId, type, content, version, null);
    }

    public UpdateItemRequest(SyncClient client, String id, String unqiueKey, 
                             String parentId, String type, 
                             JSONObject content, long version, JSONArray assets){
        // Other negative versions pass, since only -1 is refused; parentId, type and assets may be
        // null.
        if( client == null || id == null || unqiueKey == null || 
            content == null || version == -1 ) // -1 is not a proper version for any item
            throw new IllegalArgumentException("null parameters");
        
        this.client = client;
        this.id = id;
        this.uniqueKey = unqiueKey;
        this.parentId = parentId;
        this.type = type;
        this.content = content;
        this.version = version;
        this.assets = assets;
    }

    // Returns the id of the item to update
    public String execute() {
        return id; 
    }

    public JSONObject getJson() throws SyncException {
        if (cachedJson == null) {
            cachedJson = client.updateItem(this);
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
    
    public long getVersion() {
        return version;
    }
    
    public JSONArray getAssets() {
        return assets;
    }
}
