/*
 * Extends the sync operation result with the server's numeric code and the JSON payload.
 * AssetManager reads these through package-private fields, and the two getters expose the
 * inherited message and result code under asset-specific names.
 */
package com.xiaomi.cloud.asset;

import com.xiaomi.c.sync.SyncEnums.ResultCode;
import com.xiaomi.c.sync.SyncOperation;

import org.json.JSONObject;

public class AssetResult extends SyncOperation.OperationResult{
    int serverCode;
    JSONObject data;
    public AssetResult(boolean success, String message, ResultCode resultCode, long retryAfter, String reason, int serverCode, JSONObject data){
        super(success, message, resultCode, retryAfter, reason);
        this.serverCode = serverCode;
        this.data = data;
    }

    public String getResultMessage() {
        return getMessage();
    }

    public ResultCode getResultCode() {
        return getCode();
    }
}
