/*
 * Turns sync and asset requests into calls to a records service, scoped to one app id and one
 * space id fixed at construction. Every path starts with apps/{appId}/spaces/{spaceId}/records and
 * adds a suffix, with each segment URL-encoded. putItem, updateItem and deleteItem send nothing;
 * they only return a JSON object holding a path and params. The other methods send a map of string
 * params through Pdc4Utils.requestServer and build a result from the reply. Reads pass true as its
 * first argument and writes pass false.
 */
package com.xiaomi.micloudsdk.pdc;

import android.util.Log;

import com.xiaomi.cloud.asset.storage.CommitStorage;
import com.xiaomi.cloud.asset.storage.UploadStorage;
import com.xiaomi.c.sync.ChangeBatch;
import com.xiaomi.c.sync.DeleteItemRequest;
import com.xiaomi.c.sync.FetchRequest;
import com.xiaomi.c.sync.GetRequest;
import com.xiaomi.c.sync.ItemOperation;
import com.xiaomi.c.sync.PatchRequest;
import com.xiaomi.c.sync.PutItemRequest;
import com.xiaomi.c.sync.QueryRequest;
import com.xiaomi.c.sync.SyncClient;
import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.UpdateItemRequest;
import com.xiaomi.cloud.asset.AssetException;
import com.xiaomi.cloud.asset.AssetResult;
import com.xiaomi.cloud.sync.asset.Asset;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pdc4SyncServerAdapter implements SyncClient {
    /**
     * Both ids are set once and go, URL-encoded, into every request path.
     */
    private final String appId;
    private final String spaceId;

    public Pdc4SyncServerAdapter(String appId, String spaceId) {
        this.appId = appId;
        this.spaceId = spaceId;
    }

    /**
     * Builds the record body for a create. type and contentJson are always written, while id,
     * uniqueKey and parentId use putOpt, so a null value leaves that key out. The asset list is
     * added only when it is non-null and has at least one element, and status is always "normal".
     * A JSONException is logged and rethrown as SyncException, so callers only handle the
     * exception type the interface already declares.
     */
    private JSONObject buildCreateRecordJson(PutItemRequest request) throws SyncException {
        try {
            JSONObject record = new JSONObject();
            record.put("type", request.getType());
            record.putOpt("id", request.getId());
            record.putOpt("uniqueKey", request.getUniqueKey());
            record.putOpt("parentId", request.getParentId());
            record.put("contentJson", request.getContent());
            if (!(request.getAssets() == null || request.getAssets().length() == 0)) {
                record.put("assetList", request.getAssets());
            }
            record.put("status", "normal");
            return record;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getCreateRecordJson error", e);
            throw new SyncException("getCreateRecordJson error");
        }
    }

    /**
     * Same shape as the create body, except that id is written with put rather than putOpt; the
     * same id also goes into the update path. The eTag is not part of this object, because
     * updateItem adds it beside the record.
     */
    private JSONObject buildUpdateRecordJson(UpdateItemRequest request) throws SyncException {
        try {
            JSONObject record = new JSONObject();
            record.put("type", request.getType());
            record.put("id", request.getId());
            record.putOpt("uniqueKey", request.getUniqueKey());
            record.putOpt("parentId", request.getParentId());
            record.put("contentJson", request.getContent());
            if (!(request.getAssets() == null || request.getAssets().length() == 0)) {
                record.put("assetList", request.getAssets());
            }
            record.put("status", "normal");
            return record;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getUpdateRecordJson error", e);
            throw new SyncException("getUpdateRecordJson error");
        }
    }

    /**
     * For appId "a b" and spaceId "s/1", URLEncoder gives
     * "/mic/pdc/v4.1/apps/a+b/spaces/s%2F1/records", so a slash inside an id cannot add a path
     * segment.
     */
    private String buildRecordsPath() {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId));
    }

    /**
     * Appends the encoded record id and "/delete". mergeDelete sends its request to this path, and
     * deleteItem returns it as its path.
     */
    private String buildDeleteRecordPath(DeleteItemRequest request) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/delete", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId), URLEncoder.encode(request.getId()));
    }

    /**
     * Same pattern with "/update"; only updateItem uses it.
     */
    private String buildUpdateRecordPath(UpdateItemRequest request) {
        return String.format("/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/update", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId), URLEncoder.encode(request.getId()));
    }

    /**
     * Returns {"path": records path, "params": {"record": body}} and leaves the sending to the
     * caller. A failure inside the body builder arrives here already as a SyncException; only JSON
     * errors from this wrapping are caught here.
     */
    @Override
    public JSONObject putItem(PutItemRequest request) throws SyncException {
        try {
            JSONObject params = new JSONObject();
            params.put("record", buildCreateRecordJson(request));
            JSONObject result = new JSONObject();
            result.put("path", buildRecordsPath());
            result.put("params", params);
            return result;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getCreateJson error", e);
            throw new SyncException("getCreateJson error");
        }
    }

    /**
     * Here eTag stays a JSON number, while mergeDelete(DeleteItemRequest) sends it as a decimal string.
     */
    @Override
    public JSONObject deleteItem(DeleteItemRequest request) throws SyncException {
        try {
            // The params hold type, id and eTag side by side with no record object, unlike the put
            // and update params.
            JSONObject json = new JSONObject();
            json.put("type", request.getType());
            json.put("id", request.getId());
            json.put("eTag", request.getVersion());
            JSONObject result = new JSONObject();
            result.put("path", buildDeleteRecordPath(request));
            result.put("params", json);
            return result;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getDeleteJson error", e);
            throw new SyncException("getDeleteJson error");
        }
    }

    /**
     * Returns a path and params object like putItem; here params carry the record body plus eTag,
     * the request version, at the top level beside it.
     */
    @Override
    public JSONObject updateItem(UpdateItemRequest request) throws SyncException {
        try {
            JSONObject params = new JSONObject();
            params.put("record", buildUpdateRecordJson(request));
            params.put("eTag", request.getVersion());
            JSONObject result = new JSONObject();
            result.put("path", buildUpdateRecordPath(request));
            result.put("params", params);
            return result;
        } catch (JSONException e) {
            Log.e("Pdc4SyncServerAdapter", "getUpdateJson error", e);
            throw new SyncException("getUpdateJson error");
        }
    }

    /**
     * Unlike putItem, this sends the create at once. The record body is turned into a JSON string
     * because the form map holds only strings, it is sent to the records path, and the reply is
     * parsed into a MergeResult.
     */
    @Override
    public ItemOperation.MergeResult mergePut(PutItemRequest item) throws SyncException {
        Map<String, String> params = new HashMap();
        params.put("record", buildCreateRecordJson(item).toString());
        return Pdc4Utils.parseUploadResult(Pdc4Utils.requestServer(false, ServerUrls.baseUrl + buildRecordsPath(), params));
    }

    /**
     * Sends the same three fields as deleteItem straight to the delete path, each one as a string
     * entry in the form map.
     */
    @Override
    public ItemOperation.MergeResult mergeDelete(DeleteItemRequest item) throws SyncException {
        Map<String, String> params = new HashMap();
        params.put("type", item.getType());
        params.put("id", item.getId());
        params.put("eTag", Long.toString(item.getVersion()));
        return Pdc4Utils.parseUploadResult(Pdc4Utils.requestServer(false, ServerUrls.baseUrl + buildDeleteRecordPath(item), params));
    }

    /**
     * Collects the JSON of each operation, in iterator order, into one array and sends it as the
     * single batchContent string to the batch path; an empty batch sends "[]". One
     * ChangeBatchResult is parsed for the whole batch.
     */
    @Override
    public ChangeBatch.ChangeBatchResult execute(ChangeBatch batch) throws SyncException {
        Map<String, String> params = new HashMap();
        JSONArray operations = new JSONArray();
        Iterator<ItemOperation> it = batch.iterator();
        while (it.hasNext()) {
            operations.put(it.next().getJson());
        }
        params.put("batchContent", operations.toString());
        return Pdc4Utils.parseBatchUploadResult(Pdc4Utils.requestServer(false, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/batch", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId)), params));
    }

    /**
     * Wraps the storage data as {"storage": ...} in the fullJson param next to type. The inner
     * catch turns a failed server call into AssetException, and the outer catch covers a
     * JSONException from building fullJson, so callers only ever see AssetException. The response
     * fields are copied one-to-one into AssetResult, whatever its success flag.
     */
    @Override
    public AssetResult commitAsset(String type, CommitStorage storage) throws AssetException {
        Map<String, String> params = new HashMap();
        params.put("type", type);
        try {
            JSONObject assetData = new JSONObject();
            assetData.put("storage", storage.getStorageData());
            params.put("fullJson", assetData.toString());
            Log.d("Pdc4SyncServerAdapter", "commitAsset:" + params);
            try {
                Pdc4Utils.ServerResponse response = Pdc4Utils.requestServer(false, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/commit", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId)), params);
                return new AssetResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, response.code, response.data);
            } catch (SyncException e) {
                Log.e("Pdc4SyncServerAdapter", "commitAsset SyncException", e);
                throw new AssetException("SyncException in commitAsset", e);
            }
        } catch (JSONException exception) {
            throw new AssetException("JSONException in commitAsset", exception);
        }
    }

    /**
     * Same flow as commitAsset, but the request goes to the assets/upload path.
     */
    @Override
    public AssetResult requestUploadAsset(String type, UploadStorage uploadStorage) throws AssetException {
        Map<String, String> params = new HashMap();
        params.put("type", type);
        try {
            JSONObject assetData = new JSONObject();
            assetData.put("storage", uploadStorage.getStorageData());
            params.put("fullJson", assetData.toString());
            Log.d("Pdc4SyncServerAdapter", "requestUploadAsset:" + params);
            try {
                Pdc4Utils.ServerResponse response = Pdc4Utils.requestServer(false, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/upload", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId)), params);
                return new AssetResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, response.code, response.data);
            } catch (SyncException e) {
                Log.e("Pdc4SyncServerAdapter", "requestUploadAsset SyncException", e);
                throw new AssetException("SyncException in requestUploadAsset", e);
            }
        } catch (JSONException exception) {
            throw new AssetException("JSONException in requestUploadAsset", exception);
        }
    }

    /**
     * The path uses asset.assetId, while the id param carries the id argument. These are
     * two separate values.
     */
    @Override
    public AssetResult requestDownload(String id, Asset asset) throws AssetException {
        // Unlike the other two asset calls, the params carry no storage data, only the asset type
        // and the id.
        Map<String, String> params = new HashMap();
        params.put("type", asset.type);
        params.put("id", id);
        Log.d("Pdc4SyncServerAdapter", "requestDownload:" + params);
        try {
            Pdc4Utils.ServerResponse response = Pdc4Utils.requestServer(true, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/assets/%s", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId), URLEncoder.encode(asset.assetId)), params);
            return new AssetResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, response.code, response.data);
        } catch (SyncException e) {
            Log.e("Pdc4SyncServerAdapter", "requestDownload SyncException", e);
            throw new AssetException("SyncException in requestDownload", e);
        }
    }

    /**
     * Each call asks for one page of at most 200 records. The request id is sent as syncToken and
     * is left out when null. parseDownloadResult turns the reply into a FetchResult.
     */
    @Override
    public FetchRequest.FetchResult fetch(FetchRequest request) throws SyncException {
        Map<String, String> params = new HashMap();
        if (request.getId() != null) {
            params.put("syncToken", request.getId());
        }
        params.put("limit", String.valueOf(200));
        return Pdc4Utils.parseDownloadResult(Pdc4Utils.requestServer(true, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId)), params));
    }

    /**
     * Lists the children of the record whose id is in the path, filtered by type, with at most 200
     * per call. A null cursor is left out; otherwise the cursor from the request is sent
     * unchanged.
     */
    @Override
    public QueryRequest.QueryResult query(QueryRequest request) throws SyncException {
        Map<String, String> params = new HashMap();
        params.put("type", request.getType());
        if (request.getCursor() != null) {
            params.put("cursor", request.getCursor());
        }
        params.put("limit", String.valueOf(200));
        return Pdc4Utils.parseChildrenCursorResult(Pdc4Utils.requestServer(true, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s/children", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId), URLEncoder.encode(request.getId())), params));
    }

    /**
     * Reads one record by its encoded id. The param map stays empty, so the id in the path is the
     * only input.
     */
    @Override
    public GetRequest.GetResult get(GetRequest request) throws SyncException {
        Map<String, String> params = new HashMap();
        return Pdc4Utils.parseRecordResult(Pdc4Utils.requestServer(true, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/%s", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId), URLEncoder.encode(request.getId())), params));
    }

    /**
     * Reads a range from records/index. The request id is the index name, the content and patch
     * objects are serialized as the begin and end keys, and isForce is sent as the isReverse flag
     * ("true" or "false"). At most 200 entries are asked for, and parseBeginKeyResult builds the
     * PatchResult.
     */
    @Override
    public PatchRequest.PatchResult patch(PatchRequest request) throws SyncException {
        Map<String, String> params = new HashMap();
        params.put("indexName", request.getId());
        params.put("beginKey", request.getContent().toString());
        params.put("endKey", request.getPatch().toString());
        params.put("isReverse", Boolean.toString(request.isForce()));
        params.put("limit", String.valueOf(200));
        return Pdc4Utils.parseBeginKeyResult(Pdc4Utils.requestServer(true, String.format(ServerUrls.baseUrl + "/mic/pdc/v4.1/apps/%s/spaces/%s/records/index", URLEncoder.encode(this.appId), URLEncoder.encode(this.spaceId)), params));
    }
}
