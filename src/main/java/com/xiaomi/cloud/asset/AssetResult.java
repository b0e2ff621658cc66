package com.xiaomi.cloud.asset;

import com.xiaomi.c.sync.SyncEnums.ResultCode;
import com.xiaomi.c.sync.SyncOperation;

import org.json.JSONObject;

public class AssetResult extends SyncOperation.OperationResult{
    /**
     * Secondary code, passed on as the code of UnretriableException.
     */
    int code2;
    /**
     * Response payload, read by AssetManager and AssetUtils.
     */
    JSONObject data;
    public AssetResult(boolean result, String retriableReason, ResultCode resultCode, long retryAfter, String resultString, int code2, JSONObject data){
        super(result, retriableReason, resultCode, retryAfter, resultString);
        this.code2 = code2;
        this.data = data;
    }

    public String getResultMessage() {
        return getMessage();
    }

    public ResultCode getResultCode() {
        return getCode();
    }
}
