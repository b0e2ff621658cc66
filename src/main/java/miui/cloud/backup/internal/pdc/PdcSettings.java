/*
 * Models one package's settings as a sync record of type "settingWithoutAssets". fromRecord builds
 * it from a server SyncItem, and setDataPackage builds it from local SettingsData, copying shared
 * file descriptors into private files. toJson serializes it back. The setting items travel as a
 * JSON string under "value", and any asset digests are appended to the item array as a trailing
 * {"assets":{...}} element. The record id is derived from metaId, an optional childrenId and the
 * Base64 of the package name, and fromRecord drops records whose id does not match that
 * derivation. Two maps track asset key to Asset, and asset key to the id of the record holding it.
 */
package miui.cloud.backup.internal.pdc;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.cloud.sync.asset.Asset;
import com.xiaomi.settingsdk.backup.data.SettingItem;
import com.xiaomi.settingsdk.backup.data.SettingsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.util.IOUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdcSettings extends AbstractPdcDataModel implements Comparable<PdcSettings> {
    private static final String J_SETTING_ITEMS = "settingItems";
    private static final String KEY_ASSETS = "assets";
    private static final String KEY_META_ID = "metaId";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_VALUE = "value";
    private static final String KEY_VERSION = "version";
    public static final String PDC_TYPE = "settingWithoutAssets";
    /**
     * When positive, this adds an extra "_<childrenId>" segment to the id.
     */
    public int childrenId = 0;
    /**
     * Asset key to Asset. Each digest is written into the trailing "assets" element by toJson.
     */
    private Map<String, Asset> mAssetEntities = new HashMap();
    /**
     * Asset key to the server id of the record that carries that asset.
     */
    private Map<String, String> mAssetToRecordId = new HashMap();
    /**
     * Private copies made by setDataPackage, keyed by the original key. SettingsCache hashes these
     * files into its fingerprint.
     */
    private Map<String, File> mFileItems = new HashMap();
    /**
     * Descriptors supplied by SettingsData. setDataPackage closes each one after copying it.
     */
    private Map<String, ParcelFileDescriptor> mParcelFileItems = new HashMap();
    private List<SettingItem<?>> mSettingItems = new ArrayList();
    public String metaId;
    public String packageName;
    public int version;

    /**
     * Throws IllegalArgumentException for a null item or content, or for a type other than
     * PDC_TYPE.
     */
    public static PdcSettings fromRecord(SyncItem syncItem) {
        PdcSettings pdcSettings= null;
        if (syncItem == null || syncItem.content == null) {
            throw new IllegalArgumentException("record and json cannot be null");
        } else if (isPdcSettingRecordType(syncItem)) {
            if (PDC_TYPE.equals(syncItem.type)) {
                pdcSettings = new PdcSettings();
                // Reads childrenId from the second "_" segment of the server id. "m_3_xyz" gives
                // 3, while "m_xyz" has only two parts and leaves it at 0. A non-numeric segment
                // throws NumberFormatException.
                String[] parts = syncItem.id.split("_");
                if (parts.length > 2) {
                    pdcSettings.childrenId = Integer.parseInt(parts[1]);
                }
            }
            JSONObject content = syncItem.content;
            pdcSettings.metaId = content.optString(KEY_META_ID);
            pdcSettings.packageName = content.optString(KEY_PACKAGE_NAME);
            // optString returns "" rather than null for a missing key. new JSONObject("") then
            // throws, which is logged, and the item list stays empty.
            String value = content.optString(KEY_VALUE);
            if (value != null) {
                try {
                    pdcSettings.putSettingItemsByJsonArray(syncItem, new JSONObject(value).optJSONArray(J_SETTING_ITEMS));
                } catch (JSONException e) {
                    Log.e("SettingsBackup", "JSONException occorred when fromJson()", e);
                }
            }
            pdcSettings.version = content.optInt("version");
            pdcSettings.serverId = syncItem.id;
            pdcSettings.eTag = syncItem.eTag;
            // getId rebuilds the id from the parsed fields and throws if metaId or packageName is
            // empty. A mismatch with the server id makes the record be ignored.
            if (TextUtils.equals(pdcSettings.getId(), syncItem.id)) {
                // Only records with a child id register their assets against this record's server
                // id.
                if (pdcSettings.childrenId > 0) {
                    Log.d("SettingsBackup", "add saveAssetToRecordMap");
                    saveAssetToRecordMap(pdcSettings);
                }
                return pdcSettings;
            }
            Log.w("SettingsBackup", "settingItem id is not match, may be old data, remoteId: " + syncItem.id + ", localId: " + pdcSettings.getId());
            return null;
        } else {
            throw new IllegalArgumentException("record type is not right, record.type: " + syncItem.type);
        }
    }

    /**
     * Produces {"settingItems":[item, ..., {"assets":{key:digest}}]}. The assets element is added
     * only when at least one asset entity exists.
     */
    private JSONObject getSettingItemsJsonObj() throws JSONException {
        JSONObject result= new JSONObject();
        JSONArray settingItemsJsonArray = getSettingItemsJsonArray();
        JSONObject assets= new JSONObject();
        JSONObject assetsWrapper= new JSONObject();
        for (Map.Entry<String, Asset> entry : this.mAssetEntities.entrySet()) {
            assets.put(entry.getKey(), entry.getValue().digest);
        }
        if (assets.length() > 0) {
            assetsWrapper.put(KEY_ASSETS, assets);
            settingItemsJsonArray.put(assetsWrapper);
        }
        result.put(J_SETTING_ITEMS, settingItemsJsonArray);
        return result;
    }

    public static boolean isPdcSettingRecordType(SyncItem syncItem) {
        return syncItem != null && PDC_TYPE.equals(syncItem.type);
    }

    /**
     * Clears the item list but not the asset map. An element that SettingItem.fromJson cannot
     * parse is treated as a possible assets wrapper.
     */
    private void putSettingItemsByJsonArray(SyncItem syncItem, JSONArray items) {
        this.mSettingItems.clear();
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.optJSONObject(i);
                if (itemJson != null) {
                    SettingItem item = SettingItem.fromJson(itemJson);
                    if (item != null) {
                        this.mSettingItems.add(item);
                    } else {
                        JSONObject assets = itemJson.optJSONObject("assets");
                        // Digests are resolved only when the wrapper and the record hold the same
                        // number of assets. For example, {"icon":"d1"} together with one record
                        // asset whose digest is d1 maps "icon" to that Asset.
                        if (!(assets == null || assets.length() <= 0 || syncItem.assets == null || syncItem.assets.length <= 0 || assets.length() != syncItem.assets.length)) {
                            Iterator<String> keys = assets.keys();
                            while (keys.hasNext()) {
                                String assetKey = keys.next();
                                String digest = assets.optString(assetKey);
                                int length = syncItem.assets.length;
                                for (int j = 0; j < length; j++) {
                                    Asset asset= syncItem.assets[j];
                                    if (asset.digest.equals(digest)) {
                                        this.mAssetEntities.put(assetKey, asset);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Sorted so that item order, and the JSON and hashes built from it, do not depend on input
        // order.
        Collections.sort(this.mSettingItems);
    }

    /**
     * Points each known asset key at this record's server id.
     */
    private static void saveAssetToRecordMap(PdcSettings pdcSettings) {
        for (Map.Entry<String, Asset> entry : pdcSettings.getAssetEntities().entrySet()) {
            pdcSettings.addAssetToRecordId(entry.getKey(), pdcSettings.serverId);
        }
    }

    /**
     * Every item's key must equal its map key, otherwise IllegalStateException is thrown after
     * some items have already been added. Each descriptor's content is then copied to
     * <filesDir>/<packageName>/backup/<last path segment of key>.
     */
    public static void setDataPackage(String packageName, PdcSettings pdcSettings, SettingsData settingsData, Context context) {
        pdcSettings.mSettingItems.clear();
        for (Map.Entry<String, SettingItem<?>> entry : settingsData.getItems().entrySet()) {
            if (TextUtils.equals(entry.getKey(), entry.getValue().key)) {
                pdcSettings.mSettingItems.add(entry.getValue());
            } else {
                throw new IllegalStateException("key not match: " + entry.getKey() + " != " + entry.getValue().key);
            }
        }
        pdcSettings.mParcelFileItems.clear();
        pdcSettings.mParcelFileItems = settingsData.getParcelFileItems();
        // Copy each file descriptor's content into <filesDir>/<packageName>/backup
        for (Map.Entry<String, ParcelFileDescriptor> fileEntry : pdcSettings.mParcelFileItems.entrySet()) {
            String key = fileEntry.getKey();
            ParcelFileDescriptor parcelFileDescriptor = fileEntry.getValue();
            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            try {
                inputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                // Takes the text after the last separator, so "a/b/c.xml" becomes "c.xml". Keys
                // that share a last segment write to the same file.
                String fileName = key.substring(key.lastIndexOf(File.separator) + 1, key.length());
                File backupDir = new File(context.getFilesDir().getAbsolutePath() + File.separator + packageName
                        + File.separator + "backup");
                backupDir.mkdirs();
                File newFile = new File(backupDir, fileName);
                fileOutputStream = new FileOutputStream(newFile);
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and any value of 0 or less ends the copy.
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                }
                fileOutputStream.flush();
                // Missing or empty copies are logged and left out of mFileItems, so they do not
                // count toward the cache hash.
                if (newFile.exists() && newFile.length() > 0) {
                    pdcSettings.mFileItems.put(key, newFile);
                } else {
                    Log.e("SettingsBackup", "file not right: " + newFile);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so every supplied descriptor is closed after
                // this loop.
                IOUtils.closeQuietly(parcelFileDescriptor);
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(fileOutputStream);
            }
        }
        Collections.sort(pdcSettings.mSettingItems);
    }

    /**
     * putAll overwrites any existing mapping for the same asset key.
     */
    public void addAllAssetToRecordId(Map<String, String> allAssetToRecordIds) {
        this.mAssetToRecordId.putAll(allAssetToRecordIds);
    }

    public void addAssetEntities(Map<String, Asset> map) {
        this.mAssetEntities.putAll(map);
    }

    public void addAssetEntity(String key, Asset asset) {
        this.mAssetEntities.put(key, asset);
    }

    public void addAssetToRecordId(String assetKey, String recordId) {
        this.mAssetToRecordId.put(assetKey, recordId);
    }

    /**
     * A null argument or a null package name on the other side sorts this instance after it. With
     * equal package names, the item counts decide: 5 items against 3 returns 2.
     */
    @Override
    public int compareTo(PdcSettings pdcSettings) {
        if (this == pdcSettings) {
            return 0;
        }
        if (pdcSettings == null || pdcSettings.packageName == null) {
            return 1;
        }
        if (this.packageName == null) {
            return -1;
        }
        if (this.packageName.equals(pdcSettings.packageName)) {
            if (this.mSettingItems == null && pdcSettings.mSettingItems != null) {
                return -1;
            }
            if (this.mSettingItems != null && pdcSettings.mSettingItems == null) {
                return 1;
            }
            if (this.mSettingItems == null && pdcSettings.mSettingItems == null) {
                return 0;
            }
            return this.mSettingItems.size() - pdcSettings.mSettingItems.size();
        }
        return this.packageName.compareTo(pdcSettings.packageName);
    }

    public Map<String, Asset> getAssetEntities() {
        return this.mAssetEntities;
    }

    public Map<String, String> getAssetToRecordIdMap() {
        return this.mAssetToRecordId;
    }

    public Map<String, File> getFileItems() {
        return this.mFileItems;
    }

    /**
     * With metaId "m" and packageName "ab", the id is "m_YWI=". With childrenId 2 it becomes
     * "m_2_YWI=". The package name is encoded with the platform default charset.
     */
    @Override
    public String getId() {
        StringBuilder stringBuilder;
        if (TextUtils.isEmpty(this.metaId) || TextUtils.isEmpty(this.packageName)) {
            throw new IllegalArgumentException("metaId and packageName must not be empty when getId");
        }
        if (this.childrenId > 0) {
            stringBuilder = new StringBuilder(String.valueOf(this.metaId)).append("_").append(this.childrenId).append("_");
        } else {
            stringBuilder = new StringBuilder(String.valueOf(this.metaId)).append("_");
        }
        // NO_WRAP keeps line breaks out of the id.
        return new StringBuilder(String.valueOf(stringBuilder.toString())).append(Base64.encodeToString(this.packageName.getBytes(), Base64.NO_WRAP)).toString();
    }

    public List<SettingItem<?>> getSettingItems() {
        return this.mSettingItems;
    }

    /**
     * Builds a new array on each call, so callers such as SettingsCache can append digests without
     * touching mSettingItems.
     */
    public JSONArray getSettingItemsJsonArray() {
        JSONArray array = new JSONArray();
        if (this.mSettingItems != null) {
            for (SettingItem item : this.mSettingItems) {
                array.put(item.toJson());
            }
        }
        return array;
    }

    /**
     * The "value" field holds the item JSON as a string, not as a nested object.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json= new JSONObject();
        json.put(KEY_META_ID, this.metaId);
        json.put(KEY_PACKAGE_NAME, this.packageName);
        json.put(KEY_VALUE, getSettingItemsJsonObj().toString());
        json.put("version", this.version);
        return json;
    }

    /**
     * Calls getId, so it throws when metaId or packageName is empty.
     */
    @Override
    public String toString() {
        StringBuilder stringBuilder= new StringBuilder();
        stringBuilder.append("id: " + getId() + ", metaId: " + this.metaId + ", packageName: " + this.packageName + ", version:" + this.version + ", settingItems:\n");
        if (this.mSettingItems != null) {
            for (SettingItem settingItem : this.mSettingItems) {
                stringBuilder.append("item key: " + settingItem.key + ", ");
                stringBuilder.append("type: " + settingItem.getClass().getSimpleName() + ", ");
                stringBuilder.append("value: " + settingItem.getValue() + "\n");
            }
        }
        if (this.mAssetEntities != null && this.mAssetEntities.size() > 0) {
            for (Map.Entry<String, Asset> entry : this.mAssetEntities.entrySet()) {
                stringBuilder.append(entry.getKey() + " : " + entry.getValue() + "\n");
            }
        }
        return stringBuilder.toString();
    }
}
