/*
 * Immutable wrapper around the JSON that TransferManager.buildCommitRequest makes from a task's
 * digests and uploadId.
 */
package com.xiaomi.cloud.asset.storage;

import org.json.JSONObject;

/**
 * What the file-transfer side hands over to commit an uploaded file: the storage data the records
 * server passes on under "storage".
 */
public class CommitStorage {
    private final JSONObject storageData;

    public CommitStorage(JSONObject storageData) {
        this.storageData = storageData;
    }

    public JSONObject getStorageData() {
        return storageData;
    }
}
