/*
 * Convenience layer over one SyncClient. Builder methods return request objects for the caller to
 * collect or run later. fetch, query, patch, get and putAndMerge build a request and execute it at
 * once, returning the result. Asset arguments are converted to JSON by toAssetArray before they
 * reach PutItemRequest.
 */
package com.xiaomi.c.sync;

import android.util.Log;

import com.xiaomi.cloud.sync.asset.Asset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRequestFactory {
    public final SyncClient client;

    /**
     * client is not checked here; a null client is rejected by the request constructor as soon as
     * the first request is built.
     */
    public SyncRequestFactory(SyncClient client) {
        this.client = client;
    }

    /**
     * Each asset becomes {"assetId": ..., "size": ..., "digest": ...}. A null argument gives null, which
     * PutItemRequest accepts as having no assets.
     */
    private JSONArray toAssetArray(Asset... assets) {
        if (assets == null) {
            Log.w("SyncFactory", "getAssetJsonArray() with null argument, handled.");
            return null;
        } else {
            JSONArray arr = new JSONArray();
            for (Asset asset : assets) {
                JSONObject object = new JSONObject();
                try {
                    object.put("assetId", asset.assetId);
                    object.put("size", asset.size);
                    // putOpt skips the key when digest is null, so an asset without a digest
                    // yields just assetId and size.
                    object.putOpt("digest", asset.digest);
                    arr.put(object);
                } catch (JSONException x) {
                    Log.e("SyncFactory", "JSONException in getAssetJsonArray()", x);
                    arr = null;
                }
            }
            return arr;
        }
    }

    public ChangeBatch newBatch() {
        return new ChangeBatch(client);
    }

    public PutItemRequest putItem(String id, String unqiueKey, String parentId, String type, JSONObject content) {
        return new PutItemRequest(client, id, unqiueKey, parentId, type, content);
    }

    /**
     * Java picks the five-argument overload when no assets are passed, so this one runs with at
     * least one asset, an explicit array, or an explicit null.
     */
    public PutItemRequest putItem(String id, String unqiueKey, String parentId, String type, JSONObject content, Asset... assets) {
        return new PutItemRequest(client, id, unqiueKey, parentId, type, content, toAssetArray(assets));
    }

    public DeleteItemRequest deleteItem(String id, String uniqueKey, long version) {
        // Uses the constructor form that also requires uniqueKey.
        return new DeleteItemRequest(client, id, uniqueKey, version);
    }

    public FetchRequest.FetchResult fetch(String id) throws SyncException {
        return new FetchRequest(client, id).execute();
    }

    /**
     * One page of the children of parentId; a null cursor asks for the first page.
     */
    public QueryRequest.QueryResult query(String type, String parentId, String cursor) throws SyncException {
        // type and parentId swap places to match QueryRequest's argument order.
        return new QueryRequest(client, parentId, type, cursor).execute();
    }

    public PatchRequest.PatchResult patch(String id, JSONObject content, JSONObject patch, boolean force) throws SyncException {
        return new PatchRequest(client, id, content, patch, force).execute();
    }

    public UpdateItemRequest updateItem(String id, String unqiueKey, String parentId, String type, JSONObject content, long version) {
        return new UpdateItemRequest(client, id, unqiueKey, parentId, type, content, version);
    }

    /**
     * The record type first, as the sync code builds its batches. A null id makes a create that
     * the server gives an id to. Without assets it keeps them null, as putItem's own overloads do.
     */
    public PutItemRequest newCreateOperation(String type, String id, String uniqueKey, String parentId, JSONObject content, Asset... assets) {
        // Routing on length matters because the varargs overload would turn an empty array into an
        // empty JSONArray.
        return assets.length == 0 ? putItem(id, uniqueKey, parentId, type, content)
                : putItem(id, uniqueKey, parentId, type, content, assets);
    }

    public UpdateItemRequest newUpdateOperation(String type, String id, String uniqueKey, String parentId, JSONObject content, long eTag) {
        // eTag goes into the version slot, where UpdateItemRequest refuses -1.
        return updateItem(id, uniqueKey, parentId, type, content, eTag);
    }

    public DeleteItemRequest newDeleteOperation(String type, String id, long eTag) {
        // Uses the typed constructor with no unique key, so only a null client, a null id or an
        // eTag of -1 is rejected.
        return new DeleteItemRequest(client, type, id, null, eTag);
    }

    public GetRequest.GetResult get(String id) throws SyncException {
        return new GetRequest(client, id).execute();
    }

    public ItemOperation.MergeResult putAndMerge(String id, String unqiueKey, String parentId, String type, JSONObject content) throws SyncException {
        // Unlike putItem, this runs the merge straight away through SyncClient.mergePut and
        // returns its MergeResult.
        return new PutItemRequest(client, id, unqiueKey, parentId, type, content).execute();
    }
}
