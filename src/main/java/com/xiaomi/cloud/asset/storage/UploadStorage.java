/*
 * Immutable wrapper around the JSON that TransferManager.buildUploadRequest makes from a task's
 * file SHA-1, size and block digests.
 */
package com.xiaomi.cloud.asset.storage;

import org.json.JSONObject;

/**
 * What the file-transfer side hands over to register an upload: the storage data the records
 * server passes on under "storage".
 */
public class UploadStorage {
    private final JSONObject storageData;

    public UploadStorage(JSONObject storageData) {
        this.storageData = storageData;
    }

    public JSONObject getStorageData() {
        return storageData;
    }
}
