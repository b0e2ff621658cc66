/*
 * Describes one stored file as a value, with equality by content so lists of assets can be
 * compared.
 */
package com.xiaomi.cloud.sync.asset;

/**
 * A file kept beside a record: the record type (collection) it belongs to, the server's asset id
 * and its size. existed tells that the server already held the content when it was registered.
 * The same asset is what a download is asked for with.
 */
public class Asset {
    public final String type;
    public final String assetId;
    public final long size;
    public final boolean existed;
    /**
     * Not final and not part of equals or hashCode, so it can be filled later without changing how
     * the asset compares.
     */
    public String digest;

    public Asset(String type, String assetId, long size, boolean existed) {
        this.type = type;
        this.assetId = assetId;
        this.size = size;
        this.existed = existed;
    }

    /**
     * SyncItem compares and hashes its assets element by element, so equal assets compare equal.
     */
    public boolean equals(Object other) {
        if (!(other instanceof Asset))
            return false;
        Asset a = (Asset) other;
        // existed and digest are left out, so the same file registered as new or as already
        // present compares equal.
        return size == a.size && java.util.Objects.equals(type, a.type)
                && java.util.Objects.equals(assetId, a.assetId);
    }

    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping hashCode consistent with
        // equals.
        return java.util.Objects.hash(type, assetId, size);
    }

    public String toString() {
        return type + "/" + assetId + " (" + size + " bytes)";
    }
}
