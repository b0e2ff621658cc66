/*
 * One record as the sync layer sees it, held in public final fields: an eTag version, ids, type,
 * JSON content, assets and state. equals and hashCode pack the same eight fields into arrays and
 * use the deep Arrays helpers. As a result the asset array is compared element by element rather
 * than by reference.
 */
package com.xiaomi.c.sync;

import com.xiaomi.cloud.sync.asset.Asset;

import java.util.Arrays;

import org.json.JSONObject;

public class SyncItem {
    public final long eTag;
    public final String id;
    public final String uniqueKey;
    public final String parentId;
    public final String type;
    public final JSONObject content;
    public final Asset[] assets;
    public final SyncEnums.RecordState status;
    
    public SyncItem(long eTag, String id, String uniqueKey, 
                    String parentId, String type, JSONObject content,
                    Asset[] assets, SyncEnums.RecordState status) {
        this.eTag = eTag;
        this.id = id;
        this.uniqueKey = uniqueKey;
        this.parentId = parentId;
        this.type = type;
        this.content = content;
        this.assets = assets;
        this.status = status;
    }

    public boolean equals(Object other) {
        // The instanceof check comes first, so a null argument gives false.
        if (!(other instanceof SyncItem))
            return false;
        
        if (this == other)
            return true;
        
        SyncItem r = (SyncItem)other;
        // eTag is boxed to a Long here, so it is compared by value.
        Object[] l = new Object[] {
                eTag, id, uniqueKey, parentId, type, content, assets, status
        };
        Object[] rr = new Object[] {
                r.eTag, r.id, r.uniqueKey, r.parentId, r.type, r.content,
                r.assets, r.status
        };
        
        // deepEquals walks into the nested assets arrays; two null arrays match, while a null
        // array and an empty one do not.
        return Arrays.deepEquals(l, rr);
    }

    public int hashCode() {
        Object[] l = new Object[] {
                eTag, id, uniqueKey, parentId, type, content, assets, status
        };
        return Arrays.deepHashCode(l);
    }  
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("eTag=").append(eTag);
        sb.append("; id=").append(id);
        sb.append("; uniqueKey=").append(uniqueKey);
        sb.append("; parentId=").append(parentId);
        sb.append("; type=").append(type);
        sb.append("; status=").append(status);
        sb.append("; content=").append(content);
                
        // A null asset array prints as "no assets", while an empty one adds nothing.
        if (assets != null) {
            for (Asset asset : assets) {
                sb.append("; asset=").append(asset);
            }
        } else {
            sb.append("; no assets");
        }
        
        return sb.toString();
    }
}
