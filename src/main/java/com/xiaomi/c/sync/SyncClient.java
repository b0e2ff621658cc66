/*
 * Request objects hold a SyncClient and pass themselves back into it from execute or getJson, so
 * the server work happens in the implementation. Reads and patch return typed results. putItem,
 * deleteItem and updateItem return a request's JSON, and mergePut and mergeDelete return a
 * MergeResult.
 */
package com.xiaomi.c.sync;

import com.xiaomi.cloud.asset.storage.CommitStorage;
import com.xiaomi.cloud.asset.storage.UploadStorage;
import com.xiaomi.cloud.asset.AssetException;
import com.xiaomi.cloud.sync.asset.Asset;
import com.xiaomi.cloud.asset.AssetResult;

import org.json.JSONObject;

public interface SyncClient {
    public ChangeBatch.ChangeBatchResult execute(ChangeBatch batch) throws SyncException;
    
    public FetchRequest.FetchResult fetch(FetchRequest request) throws SyncException;
    public QueryRequest.QueryResult query(QueryRequest request) throws SyncException;
    public GetRequest.GetResult get(GetRequest request) throws SyncException;
    public PatchRequest.PatchResult patch(PatchRequest request) throws SyncException;
    
    /**
     * Reached through getJson, which caches the returned object, so a request calls these again
     * only while earlier calls have returned null or thrown.
     */
    public JSONObject putItem(PutItemRequest request) throws SyncException;
    public JSONObject deleteItem(DeleteItemRequest request) throws SyncException;
    public JSONObject updateItem(UpdateItemRequest request) throws SyncException;
    
    public ItemOperation.MergeResult mergePut(PutItemRequest request) throws SyncException;
    public ItemOperation.MergeResult mergeDelete(DeleteItemRequest request) throws SyncException;

    /**
     * Asset calls report failure through AssetException rather than SyncException. The upload is
     * registered under a record type, then committed; a download is asked for by record id.
     */
    public AssetResult requestUploadAsset(String type, UploadStorage storage) throws AssetException;
    public AssetResult commitAsset(String type, CommitStorage storage) throws AssetException;
    public AssetResult requestDownload(String id, Asset asset) throws AssetException;
}
