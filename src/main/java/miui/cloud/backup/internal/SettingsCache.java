/*
 * Keeps a per-account fingerprint of each package's last backed-up settings, stored as one JSON
 * string in the default SharedPreferences under "settingsCache". load() restores the cache for the
 * current account, or starts an empty one for it. Callers then use getByPackage and hasDifference
 * to see whether a fresh fingerprint from PackageSetting.fromDataPackage differs, and record
 * results with update or setUpdateTimeToCurrent. Those mutators only mark the cache dirty, so
 * save() must be called to persist them. save() writes nothing unless something changed.
 */
package miui.cloud.backup.internal;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.settingsdk.backup.data.SettingsData;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import miui.accounts.ExtraAccountManager;
import miui.cloud.CloudCoder;
import miui.cloud.backup.internal.pdc.PdcSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsCache {
    private static final String KEY_PACKAGE_SETTINGS = "packageSettings";
    private static final String KEY_USER_ID = "userId";
    private static final String SP_KEY_SETTINGS_CACHE = "settingsCache";
    private static final String TAG = "SettingsBackup";
    /**
     * Set by every mutator and by load for a fresh cache. Cleared only by save after it writes.
     */
    private boolean mDirty = false;
    /**
     * Sorted by package name after fromJson, but update appends new entries at the end without
     * re-sorting.
     */
    private List<PackageSetting> mSettings = new ArrayList();
    /**
     * Account name the cache belongs to. load discards stored data whose user id differs from the
     * current account.
     */
    private String mUserId;

    public static class PackageSetting implements Comparable<PackageSetting> {
        private static final String KEY_ETAG = "eTag";
        private static final String KEY_PACKAGE_NAME = "packageName";
        private static final String KEY_SAVE_TIME = "saveTime";
        private static final String KEY_VALUE_HASH = "valueHash";
        private static final String KEY_VERSION = "version";
        String eTag;
        String packageName;
        long saveTime;
        String valueHash;
        int version;

        /**
         * eTag and saveTime are ignored. Two entries match when packageName, valueHash and version
         * all agree, and TextUtils.equals treats two nulls as equal.
         */
        private boolean equalsTo(PackageSetting packageSetting) {
            boolean result = false;
            if (packageSetting == null) {
                return false;
            }
            if (packageSetting == this) {
                return true;
            }
            if (TextUtils.equals(this.packageName, packageSetting.packageName) && TextUtils.equals(this.valueHash, packageSetting.valueHash) && this.version == packageSetting.version) {
                result = true;
            }
            return result;
        }

        /**
         * The fingerprint is a SHA-1 over the JSON array of setting items, with each file's SHA-1
         * appended in key order. For files keyed "b" and "a", the digest of "a" goes in before
         * that of "b". It returns both the filled PdcSettings and the new cache entry stamped with
         * the current time.
         */
        static Pair<PdcSettings, PackageSetting> fromDataPackage(String packageName, SettingsData settingsData, int version, String eTag, Context context) {
            PdcSettings pdcSettings= new PdcSettings();
            PdcSettings.setDataPackage(packageName, pdcSettings, settingsData, context);
            JSONArray settingItemsJsonArray = pdcSettings.getSettingItemsJsonArray();
            // Copying into a TreeMap sorts the keys, so the same files always produce the same
            // hash whatever order the source map iterates in.
            Map<String, File> treeMap = new TreeMap<String, File>(pdcSettings.getFileItems());
            for (String key : treeMap.keySet()) {
                settingItemsJsonArray.put(CloudCoder.getFileSha1Digest(treeMap.get(key).getAbsolutePath()));
            }
            // The serialized array is turned into bytes with the platform default charset before
            // hashing.
            String dataSha1Digest = CloudCoder.getDataSha1Digest(settingItemsJsonArray.toString().getBytes());
            PackageSetting packageSetting= new PackageSetting();
            packageSetting.packageName = packageName;
            packageSetting.eTag = eTag;
            packageSetting.version = version;
            packageSetting.valueHash = dataSha1Digest;
            packageSetting.saveTime = System.currentTimeMillis();
            return Pair.create(pdcSettings, packageSetting);
        }

        /**
         * opt* getters never throw: missing string keys become "" and missing numbers become 0.
         */
        private static PackageSetting fromJson(JSONObject json) {
            PackageSetting packageSetting= new PackageSetting();
            packageSetting.packageName = json.optString(KEY_PACKAGE_NAME);
            packageSetting.version = json.optInt(KEY_VERSION);
            packageSetting.valueHash = json.optString(KEY_VALUE_HASH);
            packageSetting.eTag = json.optString(KEY_ETAG);
            packageSetting.saveTime = json.optLong(KEY_SAVE_TIME);
            return packageSetting;
        }

        /**
         * org.json's put with a null value stores nothing for that key, so a null eTag is dropped
         * here and reads back as "".
         */
        private JSONObject toJson() {
            JSONObject json= new JSONObject();
            try {
                json.put(KEY_PACKAGE_NAME, this.packageName);
                json.put(KEY_VERSION, this.version);
                json.put(KEY_VALUE_HASH, this.valueHash);
                json.put(KEY_ETAG, this.eTag);
                json.put(KEY_SAVE_TIME, this.saveTime);
            } catch (JSONException e) {
                Log.e(SettingsCache.TAG, "JSONException occorred when toJson()", e);
            }
            return json;
        }

        @Override
        public int compareTo(PackageSetting packageSetting) {
            if (packageSetting == this) {
                return 0;
            }
            if (packageSetting == null) {
                return 1;
            }
            if (this.packageName == null && packageSetting.packageName != null) {
                return -1;
            }
            return this.packageName.compareTo(packageSetting.packageName);
        }
    }

    private SettingsCache() {
    }

    /**
     * Replaces the current entries. Array elements that are not JSON objects are skipped, and the
     * result is sorted by package name.
     */
    private void fromJson(JSONObject json) {
        this.mSettings.clear();
        this.mUserId = json.optString(KEY_USER_ID);
        JSONArray packageSettings = json.optJSONArray(KEY_PACKAGE_SETTINGS);
        if (packageSettings != null) {
            for (int i = 0; i < packageSettings.length(); i++) {
                JSONObject packageSettingJson = packageSettings.optJSONObject(i);
                if (packageSettingJson != null) {
                    this.mSettings.add(PackageSetting.fromJson(packageSettingJson));
                }
            }
            Collections.sort(this.mSettings);
        }
    }

    /**
     * Returns null when there is no account. Stored JSON that fails to parse, or that belongs to
     * another account, is replaced at once by an empty cache for the current account.
     */
    public static SettingsCache load(Context context) {
        String cachedJson= PreferenceManager.getDefaultSharedPreferences(context).getString(SP_KEY_SETTINGS_CACHE, null);
        Account xiaomiAccount= ExtraAccountManager.getXiaomiAccount(context);
        if (xiaomiAccount == null) {
            Log.e(TAG, "account is null when load SettingsCache");
            return null;
        }
        SettingsCache settingsCache;
        if (cachedJson != null) {
            try {
                settingsCache = new SettingsCache();
                settingsCache.fromJson(new JSONObject(cachedJson));
                // A different account name falls through to the fresh-cache path below, which
                // overwrites the stored cache.
                if (TextUtils.equals(xiaomiAccount.name, settingsCache.mUserId)) {
                    return settingsCache;
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException occorred when load()", e);
            }
        }
        settingsCache= new SettingsCache();
        settingsCache.mUserId = xiaomiAccount.name;
        // Forces the dirty flag so that save really writes the new empty cache.
        settingsCache.mDirty = true;
        settingsCache.save(context);
        return settingsCache;
    }

    private JSONObject toJson() {
        JSONObject json= new JSONObject();
        try {
            json.put(KEY_USER_ID, this.mUserId);
            JSONArray array = new JSONArray();
            for (PackageSetting setting : this.mSettings) {
                array.put(setting.toJson());
            }
            json.put(KEY_PACKAGE_SETTINGS, array);
        } catch (JSONException e) {
            Log.e(TAG, "JSONException occorred when toJson()", e);
        }
        return json;
    }

    /**
     * Removes every package entry but keeps the user id, and persists right away.
     */
    public void clear(Context context) {
        this.mSettings.clear();
        this.mDirty = true;
        save(context);
    }

    /**
     * Linear scan that returns the first entry with a matching name, or null when there is none.
     */
    public PackageSetting getByPackage(String packageName) {
        for (PackageSetting packageSetting : this.mSettings) {
            if (packageSetting != null && TextUtils.equals(packageSetting.packageName, packageName)) {
                return packageSetting;
            }
        }
        return null;
    }

    /**
     * A package with no cached entry always counts as different. Otherwise the result is the
     * inverse of equalsTo, so an eTag or time change alone is not a difference.
     */
    public boolean hasDifference(String packageName, PackageSetting packageSetting) {
        for (PackageSetting cached : this.mSettings) {
            if (cached != null && TextUtils.equals(cached.packageName, packageName)) {
                return !cached.equalsTo(packageSetting);
            }
        }
        return true;
    }

    /**
     * Synchronized so that concurrent saves do not interleave. commit() writes synchronously on
     * the calling thread.
     */
    public synchronized void save(Context context) {
        if (this.mDirty) {
            SharedPreferences.Editor editor= PreferenceManager.getDefaultSharedPreferences(context).edit();
            String value = toJson().toString();
            editor.putString(SP_KEY_SETTINGS_CACHE, value).commit();
            Log.d(TAG, "new settings cache saved");
            this.mDirty = false;
        }
    }

    /**
     * Changes only an existing entry and only marks the cache dirty. Unknown packages are ignored,
     * and nothing is persisted until save.
     */
    public void setUpdateTimeToCurrent(String packageName) {
        PackageSetting byPackage = getByPackage(packageName);
        if (byPackage != null) {
            byPackage.saveTime = System.currentTimeMillis();
            this.mDirty = true;
        }
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    /**
     * Every entry with this package name is replaced by the given object, otherwise the object is
     * appended. The change is kept only in memory until save.
     */
    public void update(String packageName, PackageSetting packageSetting, String eTag) {
        boolean found= false;
        for (int i = 0; i < this.mSettings.size(); i++) {
            PackageSetting existing = this.mSettings.get(i);
            if (existing != null && TextUtils.equals(existing.packageName, packageName)) {
                this.mSettings.set(i, packageSetting);
                found = true;
            }
        }
        if (!found) {
            this.mSettings.add(packageSetting);
        }
        this.mDirty = true;
    }
}
