package com.xiaomi.cloud.asset;

import com.xiaomi.c.sync.SyncException;
import com.xiaomi.cloud.sync.asset.Asset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetUtils {
    /**
     * The id, size and digest come from the nested "assetInfo" object, while "existed" is read
     * from the outer object and defaults to false. A missing assetId or size throws JSONException.
     */
    public static Asset parseAsset(String collection, JSONObject data) throws JSONException{
        JSONObject asset = data.getJSONObject("assetInfo");
        Asset result = new Asset(collection, asset.getString("assetId"), asset.getLong("size"),
                data.optBoolean("existed", false));
        result.digest = asset.optString("digest");
        return result;
    }

    /**
     * Unlike parseAsset, each item is flat, with no "assetInfo" nesting. A malformed item aborts
     * the whole array with a SyncException, and the items parsed before it are discarded.
     */
    public static Asset[] parseAssets(JSONArray dataArray, String collection) throws SyncException{
        int length = dataArray.length();
        Asset[] entities = new Asset[length];
        for (int i = 0; i < length; i++){
            try {
                JSONObject item = dataArray.getJSONObject(i);
                entities[i] = new Asset(collection, item.getString("assetId"), item.getLong("size"),
                        item.optBoolean("existed", false));
                entities[i].digest = item.optString("digest");
            }catch (JSONException e){
                throw new SyncException("AssetUtils parseJSONArrayToEntities() JSONException");
            }
        }
        return entities;
    }
}
