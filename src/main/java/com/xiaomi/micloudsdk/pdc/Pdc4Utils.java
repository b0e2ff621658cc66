/*
 * Turns sync server replies into typed sync results. requestServer sends an HTTP GET or POST,
 * wraps the JSON body in a ServerResponse, and either turns transport and HTTP failures into an
 * unsuccessful ServerResponse carrying an error type and retry delay, or throws SyncException. The
 * ServerResponse constructor derives success and error type from the numeric "code" through
 * errorTypeForCode. Each parse method takes a ServerResponse: a failed one becomes a result
 * carrying only the status fields, and a successful one has its "data" object read, with every
 * record decoded by parseRecord.
 */
package com.xiaomi.micloudsdk.pdc;

import android.util.Log;

import com.xiaomi.cloud.net.NetworkUtils;
import com.xiaomi.c.sync.ChangeBatch.ChangeBatchResult;
import com.xiaomi.c.sync.FetchRequest.FetchResult;
import com.xiaomi.c.sync.GetRequest.GetResult;
import com.xiaomi.c.sync.ItemOperation.MergeResult;
import com.xiaomi.c.sync.PatchRequest.PatchResult;
import com.xiaomi.c.sync.QueryRequest.QueryResult;
import com.xiaomi.c.sync.SyncEnums;
import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.cloud.asset.AssetUtils;
import com.xiaomi.micloudsdk.exception.CloudRequestException;
import com.xiaomi.micloudsdk.http.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pdc4Utils {
    /**
     * Code 0 maps to OK, the listed retriable codes map to RETRIABLE_ERROR, 52000 maps to
     * NEED_RESYNC, and every other code maps to UNRETRIABLE_ERROR, including any code that is not
     * listed. For example, 53000 gives RETRIABLE_ERROR and 12345 falls to the default,
     * UNRETRIABLE_ERROR.
     */
    public static SyncEnums.ResultCode errorTypeForCode(int errorCode) throws SyncException {
        if (errorCode == 0) {
            return SyncEnums.ResultCode.OK;
        }

        SyncEnums.ResultCode errorType;
        switch (errorCode) {
        case 50017:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        case 50002:
        case 10001:
        case 10009:
        case 10011:
            errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
            break;
        case 50003:
        case 40001:
        case 40000:
        case 40006:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        case 52000:
            errorType = SyncEnums.ResultCode.NEED_RESYNC;
            break;
        case 53000:
            errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
            break;
        case 10008:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        case 40002:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        case 40004:
        case 40005:
        case 40003:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        default:
            errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
            break;
        }

        return errorType;
    }

    /**
     * A missing eTag becomes -1 and missing string fields become null. Only the status values
     * "normal" and "deleted" are accepted, so a missing status throws SyncException ("Unknown
     * status null for ..."). The record's type is passed to AssetUtils.parseAssets along with the
     * asset list.
     */
    public static SyncItem parseRecord(JSONObject rec) throws SyncException {
        long eTag = rec.optLong("eTag", -1);
        String id = rec.optString("id", null);
        String uniqueKey = rec.optString("uniqueKey", null);
        String parentId = rec.optString("parentId", null);
        String type = rec.optString("type", null);
        String recordStatus = rec.optString("status", null);
        SyncEnums.RecordState state;
        if ("normal".equals(recordStatus)) {
            state = SyncEnums.RecordState.NORMAL;
        } else if ("deleted".equals(recordStatus)) {
            state = SyncEnums.RecordState.DELETED;
        } else {
            throw new SyncException("Unknown status " + recordStatus + " for "
                    + id);
        }
        JSONObject contentJson = rec.optJSONObject("contentJson");
        JSONArray assetList = rec.optJSONArray("assetList");
        // When "assetList" is absent the item gets null assets, not an empty list.
        if (assetList != null) {
            return new SyncItem(eTag, id, uniqueKey, parentId, type,
                    contentJson, AssetUtils.parseAssets(assetList, type), state);
        } else {
            return new SyncItem(eTag, id, uniqueKey, parentId, type,
                    contentJson, null, state);
        }
    }

    /**
     * A failed response becomes a MergeResult with IdType NONE and no items, without reading data.
     * A successful response must carry data, and its conflictType decides which record is read.
     * With "none" the "record" object becomes the merged item; with any other known type the
     * "conflictRecord" object becomes the server item.
     */
    public static MergeResult parseUploadResult(ServerResponse response)
            throws SyncException {

        if (!response.success) {
            return new MergeResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, SyncEnums.IdType.NONE, null, null);
        }

        if (response.data == null) {
            throw new SyncException("parseUploadResult error: no data");
        }
        try {
            // optString yields an empty string when the key is missing, so a missing conflictType
            // reaches the else branch and throws.
            String conflictType = response.data.optString("conflictType");
            SyncEnums.IdType idType;
            if ("none".equals(conflictType)) {
                idType = SyncEnums.IdType.NONE;
            } else if ("eTag".equals(conflictType)) {
                idType = SyncEnums.IdType.ETAG;
            } else if ("id".equals(conflictType)) {
                idType = SyncEnums.IdType.ID;
            } else if ("uniqueKey".equals(conflictType)) {
                idType = SyncEnums.IdType.UNIQUE_KEY;
            } else {
                throw new SyncException("Unknown conflict type " + conflictType);
            }
            SyncItem serverItem;
            SyncItem mergedItem;
            // Exactly one of mergedItem and serverItem is non-null in the returned result.
            if (idType == SyncEnums.IdType.NONE) {
                mergedItem = parseRecord(response.data.getJSONObject("record"));
                serverItem = null;
            } else {
                serverItem = parseRecord(response.data.getJSONObject("conflictRecord"));
                mergedItem = null;
            }
            return new MergeResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, idType, mergedItem,
                    serverItem);
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "parseUploadResult error ", e);
            throw new SyncException("parseUploadResult error " + e);
        }

    }

    /**
     * Encoding errors, cipher block and padding errors, malformed JSON and non-retriable
     * IOExceptions throw SyncException. Retriable network errors and CloudRequestException instead
     * return an unsuccessful ServerResponse, so callers must check success as well as catch
     * exceptions.
     */
    public static ServerResponse requestServer(boolean isGet, String serviceUrl, Map<String, String> params) throws SyncException {
        // Default retry delay 5min
        long retryDelay = 300000L;
        try {
            Log.v("Pdc4Utils", "requestServer started at " + serviceUrl + "  isGet : " + isGet);

            String body;
            if (isGet) {
                body = HttpUtils.httpGet(serviceUrl, params);
            } else {
                body = HttpUtils.httpPost(serviceUrl, params);
            }
            // The body must be a JSON object with an integer "code"; otherwise the JSONException
            // is caught below and rethrown as SyncException.
            ServerResponse serverResponse = new ServerResponse(new JSONObject(body));
            if (!serverResponse.success) {
                Log.w("Pdc4Utils", "Got error: " + body);
            }
            return serverResponse;
        } catch (UnsupportedEncodingException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IllegalBlockSizeException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (BadPaddingException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        } catch (IOException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            // Only IOExceptions that NetworkUtils.isRetriableException accepts become a
            // RETRIABLE_ERROR response with a fixed 300000 ms delay; all others are rethrown.
            if (NetworkUtils.isRetriableException(e)) {
                ServerResponse r = new ServerResponse();
                r.success = false;
                r.errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
                r.retryDelay = 300000L;
                return r;
            }
            throw new SyncException("requestServer error:" + e);
        } catch (CloudRequestException e) {
            Log.e("Pdc4Utils", "requestServer error:" + e.getStatusCode(), e);

            ServerResponse r = new ServerResponse();
            int serviceErrorCode = e.getStatusCode();
            // The HTTP status chooses the outcome. 401 and 403 give AUTH_FAILED, 500 gives
            // RETRIABLE_ERROR with the 300000 ms default, and 503 gives RETRIABLE_ERROR with the
            // exception's retryTime, so a retryTime of 60000 yields retryDelay 60000. Any other
            // status gives UNRETRIABLE_ERROR carrying the exception message.
            switch (serviceErrorCode) {
            case 401:
            case 403:
                // AUTH failure
                r.success = false;
                r.errorType = SyncEnums.ResultCode.AUTH_FAILED;
                // Returning here skips the retryDelay assignment below, so an auth failure keeps
                // retryDelay at its default of 0.
                return r;
            case 500:
                r.success = false;
                r.errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
                break;
            case 503:
                r.success = false;
                r.errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
                retryDelay = e.retryTime;
                break;
            default:
                r.success = false;
                r.errorType = SyncEnums.ResultCode.UNRETRIABLE_ERROR;
                r.description = e.getMessage();
                // Also returns early, so unretriable HTTP errors carry retryDelay 0.
                return r;
            }
            r.retryDelay = retryDelay;
            return r;
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "requestServer error", e);
            throw new SyncException("requestServer error:" + e);
        }
    }

    /**
     * A failed response becomes a FetchResult with watermark -1, null cursor, hasMore false and
     * null records. A successful response must carry data holding "syncToken", "hasMore" and
     * "records"; a missing one throws SyncException.
     */
    public static FetchResult parseDownloadResult(ServerResponse response)
            throws SyncException {
        if (!response.success) {
            return new FetchResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, -1, null, false, null);
        }
        if (response.data == null) {
            throw new SyncException("parseDownloadResult error: no data");
        }
        try {
            // Unlike the other fields, the watermark is optional and defaults to 0 when absent.
            long watermark = response.data.optLong("watermark");
            String cursor = response.data.getString("syncToken");
            boolean hasMore = response.data.getBoolean("hasMore");
            JSONArray recordArray = response.data.getJSONArray("records");
            ArrayList<SyncItem> records = new ArrayList<SyncItem>(recordArray.length());
            for (int i = 0; i < recordArray.length(); ++i) {
                records.add(parseRecord(recordArray.getJSONObject(i)));
            }

            return new FetchResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, watermark, cursor, hasMore,
                    records);
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "parseDownloadResult error ", e);
            throw new SyncException("parseDownloadResult error " + e);
        }
    }


    /**
     * Each element of the "list" array is treated as a complete server response with its own code,
     * so a successful batch can contain failed items. Those items are logged but still kept in the
     * list at the same index as in the reply. An element without an integer "code" throws
     * SyncException.
     */
    public static ChangeBatchResult parseBatchUploadResult(ServerResponse response) throws SyncException {
        if (!response.success) {
            return new ChangeBatchResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, null);
        }
        try {

            JSONArray result = (response.data == null) ? null : response.data.optJSONArray("list");
            if (result != null) {
                ArrayList<MergeResult> list = new ArrayList<MergeResult>(result.length());
                for (int i = 0; i < result.length(); i++) {
                    JSONObject r = result.getJSONObject(i);
                    // Errors in one item, such as an unknown conflictType, are raised as
                    // SyncException and abort the whole batch rather than being recorded for that
                    // item.
                    MergeResult t = parseUploadResult(new ServerResponse(r));
                    if (!t.isSuccess()) {
                        // The new Throwable only attaches the current call stack to the warning;
                        // nothing is thrown.
                        Log.w("Pdc4Utils", "Sub item " + i + " got error: " + r, new Throwable());
                    }
                    list.add(t);
                }
                return new ChangeBatchResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, list);
            }
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "parseBatchUploadResult error ", e);
            throw new SyncException("parseBatchUploadResult error " + e);
        }
        // A successful batch without data or "list" yields a null result list, not an empty one.
        return new ChangeBatchResult(response.success, response.description, response.errorType, response.retryDelay, response.reason, null);
    }

    public static GetResult parseRecordResult(ServerResponse response) throws SyncException {
        // Unlike the upload and download parsers, a successful response with no data is not an
        // error here and yields a null item.
        if (!response.success || response.data == null) {
            return new GetResult(response.success, response.description, response.errorType, response.retryDelay,
                    response.reason, null);
        }
        SyncItem item = null;
        // A successful response without data or "record" yields a null item rather than an error.
        JSONObject recordObject = response.data.optJSONObject("record");
        if (recordObject != null) {
            item = parseRecord(recordObject);
        }
        return new GetResult(response.success, response.description, response.errorType, response.retryDelay,
                response.reason, item);
    }

    /**
     * "cursor" is optional and becomes null when absent, while "hasMore" and "records" are
     * required. A failed response or missing data yields null cursor, hasMore false and null
     * records.
     */
    public static QueryResult parseChildrenCursorResult(ServerResponse response) throws SyncException {
        if (!response.success || response.data == null) {
            return new QueryResult(response.success, response.description, response.errorType,
                    response.retryDelay, response.reason, null, false, null);
        }
        try {
            // A null page token is passed through unchanged into the QueryResult.
            String pageToken = response.data.optString("cursor", null);
            boolean hasMore = response.data.getBoolean("hasMore");
            JSONArray recordArray = response.data.getJSONArray("records");
            ArrayList<SyncItem> records = new ArrayList<SyncItem>(recordArray.length());
            for (int i = 0; i < recordArray.length(); ++i) {
                records.add(parseRecord(recordArray.getJSONObject(i)));
            }

            return new QueryResult(response.success, response.description, response.errorType, response.retryDelay,
                    response.reason, pageToken, hasMore, records);
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "FetchChildrenOperation error ", e);
            throw new SyncException("FetchChildrenOperation error " + e);
        }
    }

    /**
     * "beginKey" is passed on as a raw JSONObject, not decoded, and is null when absent; "hasMore"
     * and "records" are required as in the children query.
     */
    public static PatchResult parseBeginKeyResult(ServerResponse response) throws SyncException {
        if (!response.success || response.data == null) {
            return new PatchResult(response.success, response.description, response.errorType,
                    response.retryDelay, response.reason, null, false, null);
        }
        try {
            boolean hasMore = response.data.getBoolean("hasMore");
            JSONArray recordArray = response.data.getJSONArray("records");
            JSONObject extraKeyObj = response.data.optJSONObject("beginKey");
            ArrayList<SyncItem> records = new ArrayList<SyncItem>(recordArray.length());
            for (int i = 0; i < recordArray.length(); ++i) {
                records.add(parseRecord(recordArray.getJSONObject(i)));
            }

            return new PatchResult(response.success, response.description, response.errorType, response.retryDelay,
                    response.reason, extraKeyObj, hasMore, records);
        } catch (JSONException e) {
            Log.e("Pdc4Utils", "FetchChildrenOperation error ", e);
            throw new SyncException("FetchChildrenOperation error " + e);
        }
    }

    /**
     * Mutable status holder shared by every parser. The JSON constructor fills it from a reply,
     * and the empty constructor leaves the Java defaults (success false, retryDelay 0, null
     * fields) for requestServer's error paths to set.
     */
    public static class ServerResponse {
        public boolean success;
        public String reason;
        public String description;
        public SyncEnums.ResultCode errorType;
        public long retryDelay;
        public JSONObject data;
        public int code;

        public ServerResponse(JSONObject o) throws JSONException, SyncException {
            reason = o.optString("reason");
            description = o.optString("description");
            // "code" is required: getInt throws JSONException when it is missing or not numeric,
            // while reason and description default to empty strings.
            code = o.getInt("code");
            errorType = errorTypeForCode(code);
            // success is fixed from the code before the retriable flag is read, so the flag
            // changes errorType and retryDelay but not success. For example, code 0 with retriable
            // true gives success true, errorType RETRIABLE_ERROR and retryDelay 300000.
            success = (errorType == SyncEnums.ResultCode.OK);
            // Without the retriable flag, retryDelay keeps its default of 0.
            if (o.optBoolean("retriable")) {
                errorType = SyncEnums.ResultCode.RETRIABLE_ERROR;
                // 5 min default retry time
                retryDelay = 300000L;
            }
            // data may be null even on success; each parser decides whether that is an error.
            data = o.optJSONObject("data");
        }

        public ServerResponse() {

        }
    }

}
