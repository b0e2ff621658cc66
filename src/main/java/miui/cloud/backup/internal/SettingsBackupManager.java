/*
 * Backs up per-app settings to a cloud record zone and restores them from it, using intents that
 * installed packages answer through a ResultReceiver. A backup sends one package a backup intent,
 * waits for the bundle it returns, and uploads it with its files as assets only when the locally
 * cached snapshot differs. A restore reads one device's records, downloads their assets, and hands
 * each package its data through a Binder. A per-device meta record, built from the Wi-Fi MAC and
 * model, is created lazily, kept in default shared preferences and in mMetaInfo, and every upload
 * is tied to its id. loadCache must succeed before any backup or clean, because those paths read
 * and write mSettingsCache.
 */
package miui.cloud.backup.internal;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.cloud.asset.AssetManager;
import com.xiaomi.c.sync.FetchRequest;
import com.xiaomi.c.sync.GetRequest;
import com.xiaomi.c.sync.ItemOperation;
import com.xiaomi.c.sync.PatchRequest;
import com.xiaomi.c.sync.QueryRequest;
import com.xiaomi.c.sync.SyncClient;
import com.xiaomi.c.sync.SyncEnums;
import com.xiaomi.c.sync.SyncException;
import com.xiaomi.c.sync.SyncItem;
import com.xiaomi.c.sync.SyncOperation;
import com.xiaomi.c.sync.SyncRequestFactory;
import com.xiaomi.cloud.exception.AuthenticationException;
import com.xiaomi.cloud.exception.RetriableException;
import com.xiaomi.cloud.exception.UnretriableException;
import com.xiaomi.cloud.sync.asset.Asset;
import com.xiaomi.micloudsdk.pdc.Pdc4SyncServerAdapter;
import com.xiaomi.settingsdk.backup.data.SettingItem;
import com.xiaomi.settingsdk.backup.data.SettingsData;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import miui.cloud.backup.internal.pdc.MetaIndex;
import miui.cloud.backup.internal.pdc.MetaInfo;
import miui.cloud.backup.internal.pdc.PdcSettings;
import miui.os.Build;
import miui.util.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsBackupManager {
    public static final String TAG = "SettingsBackup";

    private static final String PACKAGE_MIUI_SETTINGS = "com.android.settings";

    private static final String PDC_MIUI_SETTING_APP_ID = "miuisetting";
    private static final String PDC_MIUI_SETTING_RECORD_ZONE = "default";
    /**
     * Number of attempts each cloud call makes before it gives up.
     */
    private static final int RETRY_TIME = 3;
    /**
     * Milliseconds to wait before retrying after a retriable error, so three attempts can take
     * about ten extra seconds.
     */
    private static final long SLEEP_INTERVAL = 5000;

    /**
     * Lazily filled by getMetaInfo, replaced after a successful time refresh, and reset to null
     * when the device's data is cleaned.
     */
    private MetaInfo mMetaInfo;
    /**
     * Preference key for this device's meta. initMetaInfo parses the stored value as JSON, so the
     * value must be the JSON text that MetaInfo.toString gives. An empty value means no meta is
     * stored.
     */
    private final String KEY_CLOUD_SETTINGS_META = "cloud_settings_meta";

    private Context mContext;
    private SyncClient mSyncAdapter;
    private SyncRequestFactory mSyncFactory;
    private SettingsBackupInterface mSysInterface;
    /**
     * Stays null until loadCache runs. The backup callback and cleanSettingsByDevice dereference
     * it.
     */
    private SettingsCache mSettingsCache;

    public SettingsBackupManager(Context context, SettingsBackupInterface sysInterface) {
        mSyncAdapter = new Pdc4SyncServerAdapter(PDC_MIUI_SETTING_APP_ID, PDC_MIUI_SETTING_RECORD_ZONE);
        mSyncFactory = new SyncRequestFactory(mSyncAdapter);
        if (context == null || sysInterface == null) {
            throw new IllegalArgumentException("params cannot be null");
        }
        mContext = context;
        mSysInterface = sysInterface;
    }

    /**
     * Sends the backup intent to one package and blocks the calling thread for up to 30 s until
     * the package answers. The receiver has no handler, so its callback runs on the incoming
     * binder thread and can release the semaphore while this thread waits. Returns false when the
     * package gives no bundle within 30 s, its changed data fails to upload, or the wait is
     * interrupted.
     */
    private boolean blockingBackupSettingsByPackage(final String packageName) {
        final Semaphore semaphore = new Semaphore(0);
        // A one-slot array, so the anonymous receiver can set a flag that this method reads after
        // the wait. The semaphore release and acquire order that write before the read.
        final boolean[] uploadFailed = {false};
        Intent backupIntent = new Intent("miui.action.CLOUD_BACKUP_SETTINGS");
        backupIntent.setPackage(packageName);
        backupIntent.putExtra("result_receiver",
                ParcelableHelper.receiverForSending(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "context: " + mContext.getPackageName() +
                        ", currentPid: " + android.os.Process.myPid() + ", currentThread: " + Thread.currentThread() +
                        ", resultCode: " + resultCode + ", bundle: " + resultData);
                if (resultData != null) {
                    SettingsData dataPackage = SettingsData.fromBundle(resultData);
                    int version = SettingsData.getVersion(resultData);
                    Pair<PdcSettings, SettingsCache.PackageSetting> pair = SettingsCache.PackageSetting.fromDataPackage(
                            packageName, dataPackage, version, "", mContext);
                    // Uploads only when the new snapshot differs from the cached one for this
                    // package. Unchanged data costs no network call.
                    if (mSettingsCache.hasDifference(packageName, pair.second)) {
                        if (uploadBackupData(packageName, pair.first, dataPackage, version)) {
                            // The cache takes the new snapshot only after the upload succeeds, so
                            // a failed upload still counts as a difference on the next run.
                            mSettingsCache.update(packageName, pair.second, "");
                        } else {
                            uploadFailed[0] = true;
                            Log.d(TAG, "upload fail: " + packageName + " don't update SettingsCache");
                        }
                    } else {
                        // Even with nothing new, the package's update time is moved to now so the
                        // cache shows it was checked.
                        mSettingsCache.setUpdateTimeToCurrent(packageName);
                        Log.d(TAG, "no new data in package: " + packageName + " and save to current time.");
                    }
                    // Both branches persist the cache before the waiting thread is released.
                    mSettingsCache.save(mContext);
                    semaphore.release();
                }
            }
        }));
        mContext.startService(backupIntent);
        Log.d(TAG, "backupIntent sent to " + packageName);
        try {
            // If tryAcquire times out the result is false at once, but a late reply can still run
            // the callback afterwards, uploading and updating the cache with no one waiting.
            return semaphore.tryAcquire(30, TimeUnit.SECONDS) && !uploadFailed[0];
        } catch (InterruptedException e) {
            Log.e(TAG, "One package backup process has not finished within 30s.", e);
            return false;
        }
    }

    /**
     * Collects every meta record and every settings record in the zone, for debug dumps only. Both
     * lists are sorted, so MetaInfo and PdcSettings must be comparable.
     */
    private Pair<List<MetaInfo>, List<PdcSettings>> debugQueryMetaAndSettings() {
        final List<PdcSettings> settings = new ArrayList<PdcSettings>();
        final List<MetaInfo> metaInfos = new ArrayList<MetaInfo>();
        handleDownload(new DownloadHandler() {
            @Override
            public void handle(SyncItem syncItem) {
                // Meta records keep their server id and eTag so they can be identified in the
                // dump.
                if ("meta".equals(syncItem.type)) {
                    MetaInfo metaInfo = MetaInfo.fromJson(syncItem.content);
                    metaInfo.serverId = syncItem.id;
                    metaInfo.eTag = syncItem.eTag;
                    if (metaInfo != null) {
                        metaInfos.add(metaInfo);
                    }
                } else if (PdcSettings.isPdcSettingRecordType(syncItem)) {
                    PdcSettings setting = PdcSettings.fromRecord(syncItem);
                    if (setting != null) {
                        settings.add(setting);
                    }
                }
            }
        });
        Collections.sort(metaInfos);
        Collections.sort(settings);
        return Pair.create(metaInfos, settings);
    }

    /**
     * Child records of one package each need their own map key. For example, package
     * com.android.settings with childrenId 2 gives "com.android.settings_childrenId_2", while the
     * parent record is keyed by package name alone.
     */
    private String getChildrenItemKey(PdcSettings settings){
        return  settings.packageName + "_childrenId_" + settings.childrenId;
    }

    /**
     * Builds the identity of this device. A missing id is filled from the Wi-Fi MAC, and when
     * either the model or the name is empty both are set to Build.MODEL. Returns null when no MAC
     * can be read, which makes initMetaInfo and every upload fail.
     */
    private MetaInfo getDeviceInfo() {
        MetaInfo deviceInfo = new MetaInfo();
        if (TextUtils.isEmpty(deviceInfo.deviceId)) {
            String mac = getWifiMac();
            if (mac == null) {
                return null;
            }
            deviceInfo.deviceId = mac;
        }

        if (TextUtils.isEmpty(deviceInfo.deviceModel) || TextUtils.isEmpty(deviceInfo.deviceName)) {
            deviceInfo.deviceModel = Build.MODEL;
            deviceInfo.deviceName = Build.MODEL;
        }
        return deviceInfo;
    }

    /**
     * A null result is not cached, so each later call tries initMetaInfo again, which may mean
     * another preference read and meta upload.
     */
    private MetaInfo getMetaInfo() {
        if (mMetaInfo == null) {
            Log.d(TAG, "initMetaInfo in getMetaInfo");
            mMetaInfo = initMetaInfo();
        }
        return mMetaInfo;
    }

    /**
     * Picks the record that holds a given asset. Once children have been merged into a parent, the
     * asset-to-record map is non-empty and each file name maps to its own child record. Otherwise
     * every asset belongs to the settings record itself.
     */
    private String getServerId(PdcSettings pdcSettings,String fileName) {
        if(pdcSettings.getAssetToRecordIdMap().size() > 0) {
            // Map.get gives null for a file name that is not in a non-empty map.
            Log.d(TAG, "children record, server id: " + pdcSettings.getAssetToRecordIdMap().get(fileName));
             return pdcSettings.getAssetToRecordIdMap().get(fileName);
        }else{
            return pdcSettings.serverId;
        }
    }

    private String getWifiMac() {
        return mSysInterface.getWifiMac(mContext);
    }

    /**
     * Pages through the zone by cursor until result.hasMore() is false. Only items whose status is NORMAL go
     * to the handler. A page where result.isSuccess() is false ends the walk, and the items already
     * handled stay handled. Sync exceptions are logged, not thrown.
     */
    private void handleDownload(DownloadHandler handler) {
        if (handler == null) {
            throw new IllegalArgumentException("handler cannot be null");
        }
        String cursor = null;
        try {
            FetchRequest.FetchResult result;
            do {
                // A null cursor asks for the first page. Each later page continues from the sync
                // token of the previous one.
                result = mSyncFactory.fetch(cursor);
                if (!result.isSuccess()) {
                    Log.e(TAG, "download from server failed, description: " + result.getMessage()
                            + ", result: " + result.getReason());
                    return;
                }
                cursor = result.getSyncToken();
                for (int i = 0; i < result.getItemCount(); i++) {
                    SyncItem syncItem = result.getItem(i);
                    // Records in any state other than NORMAL are skipped.
                    if(SyncEnums.RecordState.NORMAL == syncItem.status) {
                        handler.handle(syncItem);
                    }
                }
            } while (result.hasMore());
        } catch (SyncException e) {
            Log.e(TAG, "SyncException occurred when dump()", e);
        }
    }

    /**
     * Restores the system settings package, whose data may be split into a parent record and child
     * records that carry extra assets.
     */
    private void handleMiuiSettingsRestore(PdcSettings miuiSettings, Map<String, PdcSettings> allSettings) {
        // A child record is not restored on its own. It reaches the package through its parent's
        // merge.
        if (miuiSettings.childrenId > 0) {
            return ;
        }
        // Children are merged only when the parent itself has no assets. The loop takes every
        // entry with a positive childrenId in the map, whatever its package.
        if (miuiSettings.getAssetEntities().size() <= 0) {
            for (Map.Entry<String, PdcSettings> entry : allSettings.entrySet()) {
                if (entry.getValue().childrenId > 0) {
                    Log.d(TAG, "merge: " + entry.getKey());
                    mergeSettingItem(miuiSettings, entry.getValue());
                }
            }
        }
        handlePackageRestore(miuiSettings);
    }
    /**
     * Downloads the assets, then starts the package's restore service and returns without waiting.
     * Descriptors and downloaded files are closed and deleted when the package replies, with or
     * without a bundle.
     */
    private void handlePackageRestore(PdcSettings settings) {
        final String packageName = settings.packageName;
        final SettingsData dataPackage = fromSetting(settings);
        // Downloads run on the calling thread before the intent is sent, so a restore can block
        // for several retry waits per asset.
        final List<File> files = addFilesToDataPackage(dataPackage, settings);
        Intent intent = new Intent("miui.action.CLOUD_RESTORE_SETTINGS");
        intent.setPackage(packageName);
        intent.putExtra("result_receiver",
                ParcelableHelper.receiverForSending(new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                Log.d(TAG, "received restore receipt from package: " + packageName +
                        ", resultCode: " + resultCode + ", bundle: " + resultData);
                // Cleanup runs on the first reply of any kind, so the package must finish reading
                // its files before it answers.
                Map<String, ParcelFileDescriptor> fileMap = dataPackage.getParcelFileItems();
                for (ParcelFileDescriptor value: fileMap.values()) {
                    IOUtils.closeQuietly(value);
                }
                for (File file: files) {
                    file.delete();
                }
            }
        }));
        // The data package goes through a Binder held in the intent extras instead of as a plain
        // extra. The receiving package pulls it with a transaction, and the file descriptors
        // inside it travel with that reply.
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                // transaction code 2 asks for the data package to restore
                switch (code) {
                    case 2:
                        reply.writeParcelable(dataPackage, 0);
                        return true;
                    default:
                        return super.onTransact(code, data, reply, flags);
                }
            }
        };
        Bundle bundle = new Bundle();
        bundle.putBinder("data_package", binder);
        intent.putExtras(bundle);
        // Passes the version stored with the backup, so the package can tell which format the data
        // is in.
        intent.putExtra("version", settings.version);
        mContext.startService(intent);
        Log.d(TAG, "thread exit");
    }

    /**
     * Returns true when the caller should retry, after waiting SLEEP_INTERVAL first. An
     * interrupted wait still returns true. Unretriable and any other error types return false.
     */
    private boolean handlePdcError(SyncOperation.OperationResult operationResult) {
        switch (operationResult.getErrorType()) {
            case RETRIABLE_ERROR :
                try {
                    Thread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException occurred when handlePdcError() in RetriableException", e);
                }
                return true;
            case UNRETRIABLE_ERROR:
                return false;
            default:
                return false;
        }
    }

    /**
     * Finds this device's meta, uploading it only when the stored copy differs from the live
     * device info. A missing or unparseable stored value starts from a fresh MetaInfo.
     */
    private MetaInfo initMetaInfo() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String metaStr = preferences.getString(KEY_CLOUD_SETTINGS_META, null);
        MetaInfo metaInfo;
        if (TextUtils.isEmpty(metaStr)) {
            metaInfo = new MetaInfo();
        } else {
            JSONObject metaJson;
            try {
                metaJson = new JSONObject(metaStr);
                metaInfo = MetaInfo.fromJson(metaJson);
            } catch (JSONException e) {
                Log.e(TAG, "JSONException occurred when initMetaInfo()", e);
                metaInfo = new MetaInfo();
            }
        }

        MetaInfo deviceInfo = getDeviceInfo();
        if (deviceInfo == null) {
            return null;
        }
        // When the id, model and name all match the stored meta, the stored copy is returned as is
        // and nothing is uploaded.
        if (TextUtils.equals(metaInfo.deviceId, deviceInfo.deviceId) &&
                TextUtils.equals(metaInfo.deviceModel,deviceInfo.deviceModel) &&
                TextUtils.equals(metaInfo.deviceName, deviceInfo.deviceName)) {
            if (isLoggable()) {
                Log.d(TAG, "metaInfo don't need upload: " + deviceInfo.toString());
            }
            return metaInfo;
        }
        // Same device with a changed model or name keeps its last update time. A different device
        // id starts with the new object's own time.
        if (TextUtils.equals(metaInfo.deviceId, deviceInfo.deviceId)) {
            deviceInfo.updateTime = metaInfo.updateTime;
        }
        if (uploadMeta(deviceInfo)) {
            // The preference is written only after the server accepted the meta. commit writes
            // synchronously.
            preferences.edit().putString(KEY_CLOUD_SETTINGS_META, deviceInfo.toString()).commit();
            Log.d(TAG, "success saved meta");
            if (isLoggable()) {
                Log.d(TAG, "success saved meta: " + deviceInfo.toString());
            }
            return deviceInfo;
        }
        // A failed upload returns null, so callers treat the meta as unavailable.
        return null;
    }

    public static boolean isLoggable() {
        // && binds tighter than ||: logging is on when the tag allows DEBUG, or when the build is
        // userdebug and also debuggable.
        return Log.isLoggable(TAG, Log.DEBUG) || "userdebug".equals(Build.TYPE) && android.os.Build.IS_DEBUGGABLE;
    }

    /**
     * Moves a child's assets and their record ids into the parent, so one restore of the parent
     * delivers every file and getServerId can still find each file's own record.
     */
    private void mergeSettingItem(PdcSettings parentSettings, PdcSettings childrenSettings) {
        parentSettings.addAssetEntities(childrenSettings.getAssetEntities());
        parentSettings.addAllAssetToRecordId(childrenSettings.getAssetToRecordIdMap());
    }

    private MetaInfo queryMetaInfo(String remoteDeviceId) {
        if (remoteDeviceId == null) {
            return null;
        }
        for (int i = 0; i < RETRY_TIME; i++) {
            try {
                GetRequest.GetResult result = mSyncFactory.get(remoteDeviceId);
                if (result.isSuccess()) {
                    SyncItem item = result.getItem();
                    // A record that exists but is not NORMAL gives null straight away, without a
                    // retry.
                    if (item.status == SyncEnums.RecordState.NORMAL) {
                        MetaInfo metaInfo = MetaInfo.fromJson(item.content);
                        metaInfo.serverId = item.id;
                        metaInfo.eTag = item.eTag;
                        return metaInfo;
                    }
                    return null;
                } else {
                    Log.e(TAG, "query metaInfo from server failed, description: " + result.getMessage()
                            + ", result: " + result.getReason());
                    // Retriable failures wait and loop; any other failure ends the attempts with
                    // null.
                    if (!handlePdcError(result)) {
                        break;
                    }
                }
            } catch (SyncException e) {
                Log.e(TAG, "SyncException occurred when queryMetaInfo()", e);
                break;
            }
        }
        return null;
    }

    /**
     * Keeps "settingWithoutAssets" records of one device, keyed by package name, and a child record
     * under its child key instead. Each retry restarts with an empty map and a null cursor, so
     * pages from different passes never mix. A page with no items returns what was gathered so
     * far. Returns null on a hard failure.
     */
    private Map<String, PdcSettings> querySettingsByDeviceId(String remoteDeviceId) {
        Map<String, PdcSettings> settingsMap = new HashMap<String, PdcSettings>();
        for (int i = 0; i < RETRY_TIME; i++) {
            settingsMap.clear();
            String cursor = null;
            boolean pdcError = false;
            try {
                QueryRequest.QueryResult result;
                do {
                    // The query is keyed by "meta" and the remote device id, and continues from
                    // the cursor of the previous page.
                    result = mSyncFactory.query("meta", remoteDeviceId, cursor);
                    cursor = result.getCursor();
                    if (result.isSuccess()) {
                        int itemCount = result.getItemCount();
                        if (itemCount <= 0) {
                            Log.w(TAG, "no settings within remoteDeviceId");
                            return settingsMap;
                        } else {
                            Log.d(TAG, "success fetched " + itemCount + " settings");
                            for (int j = 0; j < itemCount; j++) {
                                SyncItem item = result.getItem(j);
                                if (item != null) {
                                    if (isLoggable()) {
                                        Log.d(TAG, "record id: " + item.id + ", content: " + item.content);
                                    }
                                    if ("settingWithoutAssets".equals(item.type)) {
                                        PdcSettings settings = PdcSettings.fromRecord(item);
                                        if (settings != null && !TextUtils.isEmpty(settings.packageName)) {
                                            // A child record goes under its child key, so several
                                            // children of one package don't overwrite each other
                                            // or their parent.
                                            if(settings.childrenId > 0) {
                                                Log.d(TAG, "package: " + settings.packageName + "has children record");
                                                settingsMap.put(getChildrenItemKey(settings), settings);
                                            } else {
                                                // A second parent record for the same package
                                                // replaces the earlier one in the map.
                                                settingsMap.put(settings.packageName, settings);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        Log.e(TAG, "failed fetch settings by device, description: " + result.getMessage()
                                + ", result: " + result.getReason());
                        // A retriable failure only sets a flag. Paging goes on while hasMore is
                        // true, and the outer loop then starts a new pass from scratch.
                        if (handlePdcError(result)) {
                            pdcError = true;
                        } else {
                            // An unretriable failure aborts the whole query with null, dropping
                            // anything gathered.
                            return null;
                        }
                    }
                } while (result.hasMore());
                if (pdcError) {
                    continue;
                }
                return settingsMap;
            } catch (SyncException e) {
                Log.e(TAG, "SyncException occurred when querySettingsByDeviceId()", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Uploads one package's snapshot as a record linked to this device's meta id. Returns true
     * only after the server accepted the record. A null data package, a missing meta or a
     * non-retriable error gives false.
     */
    private boolean uploadBackupData(String packageName, PdcSettings packageSetting, SettingsData dataPackage, int version) {
        if (dataPackage != null) {
            MetaInfo metaInfo = getMetaInfo();
            if (metaInfo == null) {
                Log.e(TAG, "get metaInfo failed.");
                return false;
            }
            Map<String, ?> dataMap = dataPackage.getItems();
            if (isLoggable()) {
                for (Map.Entry<String, ?> item : dataMap.entrySet()) {
                    Log.d(TAG, "item: " + item.getKey() + ": " + item.getValue());
                }
            }
            String metaId = metaInfo.getId();
            for (int i=0; i<RETRY_TIME; i++) {
                try {
                    // These fields are set on every attempt, before the record id and JSON body
                    // are built from them.
                    packageSetting.metaId = metaId;
                    packageSetting.packageName = packageName;
                    packageSetting.version = version;
                    if (isLoggable()) {
                        Log.d(TAG, "packageSetting to upload:");
                        BackupDebugHelper.debugLargeLog(TAG, packageSetting.toString());
                    }
                    // Each local file is uploaded as an asset first, and the record is then
                    // created with all assets attached. A retry uploads the files again.
                    Map<String, File> fileItems = packageSetting.getFileItems();
                    if (fileItems != null && !fileItems.isEmpty()) {
                        for (Map.Entry<String, File> item : fileItems.entrySet()) {
                            Asset assetEntity = AssetManager.getInstance(mContext).uploadFile("settingWithoutAssets", mSyncAdapter, item.getValue(), null);
                            packageSetting.addAssetEntity(item.getKey(), assetEntity);
                        }
                    }
                    Asset[] assets = packageSetting.getAssetEntities().values().toArray(new Asset[0]);
                    ItemOperation.MergeResult result = mSyncFactory.newCreateOperation("settingWithoutAssets", packageSetting.getId(), null, metaId, packageSetting.toJson(), assets).execute();
                    if (result.isSuccess()) {
                        Log.d(TAG, "createOp success");
                        if (fileItems != null && !fileItems.isEmpty()) {
                            for (Map.Entry<String, File> item : fileItems.entrySet()) {
                                // Local copies are deleted only after the record was created, so a
                                // failed attempt still has them for the next try.
                                item.getValue().delete();
                            }
                        }
                        return true;
                    } else {
                        Log.e(TAG, "createOp failed: " +
                                result.getReason() + ", " + result.getMessage());
                        Log.e(TAG, "createOp failed: " +
                                result.getReason() + ", " + result.getMessage());
                        if (!handlePdcError(result)) {
                            return false;
                        }
                    }
                } catch (SyncException e) {
                    Log.e(TAG, "SyncException occurred when uploadBackupData()", e);
                    return false;
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException occurred when uploadBackupData()", e);
                    return false;
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException occurred when uploadBackupData()", e);
                    return false;
                } catch (RetriableException e) {
                    // A retriable exception waits and then tries again. An interrupted wait also
                    // moves on to the next attempt.
                    try {
                        Thread.sleep(SLEEP_INTERVAL);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, "InterruptedException occurred when uploadBackupData() in RetriableException", e1);
                        continue;
                    }
                } catch (UnretriableException e) {
                    Log.e(TAG, "UnretriableException occurred when uploadBackupData()", e);
                    return false;
                } catch (AuthenticationException e) {
                    Log.e(TAG, "AuthenticationException occurred when uploadBackupData()", e);
                    return false;
                }
            }
            // All three attempts used up without success.
            return false;
        }
        return false;
    }

    /**
     * Writes the meta record under its own id. Each failed attempt counts as one of the three
     * tries whatever its error type, and a retriable one waits first. JSON or sync exceptions stop
     * at once.
     */
    private boolean uploadMeta(MetaInfo metaInfo) {
        Log.d(TAG, "uploadMeta: " + metaInfo);
        for (int i=0; i<RETRY_TIME; i++) {
            try {
                String id = metaInfo.getId();
                JSONObject content = metaInfo.toJson();
                ItemOperation.MergeResult result = mSyncFactory.putAndMerge(id, null, null, "meta", content);
                if (result.isSuccess()) {
                    return true;
                } else {
                    Log.e(TAG, "upload metaInfo to server failed, description: " + result.getMessage()
                            + ", result: " + result.getReason());
                    handlePdcError(result);
                }
            } catch (JSONException e) {
                Log.e(TAG, "JSONException occurred when uploadMeta()", e);
                break;
            } catch (SyncException e) {
                Log.e(TAG, "SyncException occurred when uploadMeta()", e);
                break;
            }
        }
        return false;
    }

    private void uploadMetaToCurrentTime() {
        MetaInfo metaInfo = getMetaInfo();
        if (metaInfo == null) {
            Log.e(TAG, "get metaInfo failed.");
            return;
        }
        // Works on a clone so mMetaInfo keeps its old time if the upload fails. Only the in-memory
        // copy is replaced; the stored preference keeps its earlier value.
        MetaInfo newMetaInfo = metaInfo.clone();
        newMetaInfo.updateTime = System.currentTimeMillis();
        if (uploadMeta(newMetaInfo)) {
            mMetaInfo = newMetaInfo;
            Log.e(TAG, "successfully upload new meta to current time.");
        } else {
            Log.e(TAG, "upload new meta to current time failed.");
        }
    }

    /**
     * Downloads each asset into <files dir>/<package>/restore and adds it to the data package
     * under its original key. Returns only the files that were really downloaded, so the caller
     * can delete them later.
     */
    public List<File> addFilesToDataPackage(SettingsData dataPackage, PdcSettings settings) {
        List<File> files = new ArrayList<File>();
        for (Map.Entry<String, Asset> item : settings.getAssetEntities().entrySet()) {
            String fileName = item.getKey();
            // Keeps only the last path segment. For example, with "/" as separator, "a/b/c.png"
            // becomes "c.png". A name with no separator stays whole, since lastIndexOf gives -1
            // and the substring starts at 0.
            fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
            String fileBasePath = mContext.getFilesDir().getAbsolutePath() + File.separator + settings.packageName + File.separator + "restore";
            File fileBase = new File(fileBasePath);
            fileBase.mkdirs();
            File file = new File(fileBase, fileName);
            for (int i=0; i<RETRY_TIME; i++) {
                try {
                    AssetManager.getInstance(mContext).downloadAsset(
                            getServerId(settings, item.getKey()), item.getValue(), mSyncAdapter, file, null);
                    // A download that ends without the file on disk is tried again at once, with
                    // no wait. After three such tries the asset is skipped.
                    if (file.exists()) {
                        dataPackage.addFile(item.getKey(), file);
                        files.add(file);
                        break;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "InterruptedException occurred when addFilesToDataPackage()", e);
                    break;
                } catch (UnretriableException e) {
                    Log.e(TAG, "UnretriableException occurred when addFilesToDataPackage()", e);
                    break;
                } catch (RetriableException e) {
                    try {
                        Thread.sleep(SLEEP_INTERVAL);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, "InterruptedException occurred when addFilesToDataPackage() in RetriableException", e1);
                        continue;
                    }
                } catch (AuthenticationException e) {
                    Log.e(TAG, "AuthenticationException occurred when addFilesToDataPackage()", e);
                    break;
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "FileNotFoundException occurred when addFilesToDataPackage()", e);
                    break;
                }
            }
        }
        return files;
    }

    /**
     * Backs up a single package and blocks for up to 30 seconds. The meta's update time is
     * refreshed only when that package's backup succeeded.
     */
    public void backupPackageToCloud(String packageName, boolean forceSync) {
        Log.d(TAG, "backupPackageToCloud, package:" + packageName + ", forceSync = " + forceSync);
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be empty!");
        }
        boolean succeeded = blockingBackupSettingsByPackage(packageName);
        if (succeeded) {
            Log.d(TAG, "successfully backup settings to cloud, packageName: " + packageName);
            uploadMetaToCurrentTime();
        } else {
            Log.w(TAG, "error when backup settings to cloud, packagesName: " + packageName);
        }
    }

    /**
     * Deletes every settings record of a device, then its meta, and resets local state. A settings
     * record that fails to delete is logged and skipped, so true can be returned with some
     * settings still on the server.
     */
    public boolean cleanSettingsByDevice(String deviceId) {
        try {
            Map<String, PdcSettings> settingsMap = querySettingsByDeviceId(deviceId);
            // A null map from a failed query skips the settings deletes but still goes on to
            // delete the meta.
            if (settingsMap != null && !settingsMap.isEmpty()) {
                for (Map.Entry<String, PdcSettings> entry : settingsMap.entrySet()) {
                    for (int i = 0; i < RETRY_TIME; i++) {
                        PdcSettings settings = entry.getValue();
                        ItemOperation.MergeResult result = mSyncFactory.newDeleteOperation("settingWithoutAssets", settings.serverId, settings.eTag).execute();
                        if (result.isSuccess()) {
                            Log.d(TAG, "remove settings success: " + entry.getValue().packageName);
                            break;
                        } else {
                            Log.e(TAG, "delete settings from server failed, description: " + result.getMessage()
                                    + ", result: " + result.getReason());
                            if (!handlePdcError(result)) {
                                break;
                            }
                        }
                    }
                }
            }
            MetaInfo meta = queryMetaInfo(deviceId);
            if (meta != null) {
                for (int i = 0; i < RETRY_TIME; i++) {
                    ItemOperation.MergeResult result = mSyncFactory.newDeleteOperation("meta", meta.serverId, meta.eTag).execute();
                    if (result.isSuccess()) {
                        Log.d(TAG, "remove meta success: " + meta.deviceId);
                        // Clearing the cache, mMetaInfo and the stored meta makes the next upload
                        // rebuild and re-upload this device's meta from scratch.
                        mSettingsCache.clear(mContext);
                        mMetaInfo = null;
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                        preferences.edit().putString(KEY_CLOUD_SETTINGS_META, "").commit();
                        return true;
                    } else {
                        Log.e(TAG, "delete metainfo from server failed, description: " + result.getMessage()
                                + ", result: " + result.getReason());
                        if (!handlePdcError(result)) {
                            return false;
                        }
                    }
                }
                return false;
            }
            // With no meta found on the server, local state is reset anyway and the call reports
            // success.
            Log.d(TAG, "remove meta success, because mo settings meta");
            mSettingsCache.clear(mContext);
            mMetaInfo = null;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            preferences.edit().putString(KEY_CLOUD_SETTINGS_META, "").commit();
            return true;
        } catch (SyncException e) {
            Log.e(TAG, "SyncException occurred when cleanSettingsByDevice()", e);
            return false;
        }
    }

    /**
     * Logs every meta and settings record in the zone.
     */
    public void dump() {
        Pair<List<MetaInfo>, List<PdcSettings>> metaAndSettings = debugQueryMetaAndSettings();
        List<MetaInfo> metaInfos = metaAndSettings.first;
        List<PdcSettings> settings = metaAndSettings.second;
        if (metaInfos != null) {
            for (MetaInfo metaInfo : metaInfos) {
                Log.d(TAG, "MetaInfo dump: serverId:" + metaInfo.serverId + ", metaInfo: " + metaInfo.toString());
            }
        }
        if (settings != null) {
            for (PdcSettings setting : settings) {
                Log.d(TAG, "Settings dump: serverId:" + setting.serverId + ", PdcSettings:");
                BackupDebugHelper.debugLargeLog(TAG, setting.toString());
            }
        }
    }

    /**
     * Map keys are package names for parent records and child keys for child records.
     */
    public void dumpByDevice(String remoteDeviceId) {
        Map<String, PdcSettings> settingsMap = querySettingsByDeviceId(remoteDeviceId);
        if (settingsMap != null) {
            for (Map.Entry<String, PdcSettings> entry : settingsMap.entrySet()) {
                String packageName = entry.getKey();
                PdcSettings setting = entry.getValue();
                Log.d(TAG, "packageName: " + packageName + ", serverId:" + setting.serverId + ", PdcSettings:");
                BackupDebugHelper.debugLargeLog(TAG, setting.toString());
            }
        }
    }

    /**
     * Lists every device meta found in the index range.
     */
    public void dumpDevices() {
        MetaInfo[] metas = queryMetaInfos();
        if (metas != null) {
            for (MetaInfo meta : metas) {
                Log.d(TAG, "device: " + meta.toString());
            }
        }
    }

    /**
     * Each non-null setting item goes into the package under its key. A null or empty list
     * gives an empty package.
     */
    public SettingsData fromSetting(PdcSettings settings) {
        SettingsData dataPackage = new SettingsData();
        if (settings.getSettingItems() != null && settings.getSettingItems().size() > 0) {
            for (SettingItem<?> item : settings.getSettingItems()) {
                if (item != null) {
                    dataPackage.addItem(item.key, item);
                }
            }
        }
        return dataPackage;
    }

    /**
     * Finds each installed package with a service for the backup action and backs them up one
     * after another, each blocking for up to 30 seconds. The meta time is refreshed only when at
     * least one package was found and none failed.
     */
    public void fullBackupSettingsToCloud(boolean forceSync) {
        Log.d(TAG, "fullBackupSettingsToCloud, forceSync = " + forceSync);
        int packagesCount = 0;
        boolean error = false;
        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            List<PackageInfo> packages =
                    packageManager.getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo pkg : packages) {
                Intent intent = new Intent("miui.action.CLOUD_BACKUP_SETTINGS");
                intent.setPackage(pkg.packageName);
                // queryIntentServices keeps the backup to packages that can answer the intent.
                // Packages without such a service are not counted.
                List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
                if (list != null && list.size() > 0) {
                    packagesCount++;
                    boolean succeeded = blockingBackupSettingsByPackage(pkg.packageName);
                    if (!succeeded) {
                        error = true;
                    }
                }
            }
        }
        if (packagesCount > 0 && !error) {
            Log.d(TAG, "successfully backup settings to cloud, packages count: " + packagesCount);
            uploadMetaToCurrentTime();
        } else {
            Log.w(TAG, "error when backup settings to cloud, packages count: " + packagesCount);
        }
    }

    /**
     * Starts a restore for each record of the remote device without waiting for replies. The order
     * follows HashMap iteration, so it is not defined.
     */
    public void fullRestoreSettingsFromCloud(String remoteDeviceId) {
        Log.d(TAG, "fullRestoreSettingsFromCloud with remoteDeviceId: " + remoteDeviceId);
        Map<String, PdcSettings> settingsMap = querySettingsByDeviceId(remoteDeviceId);
        if (settingsMap != null) {
            for (Map.Entry<String, PdcSettings> entry : settingsMap.entrySet()) {
                // Records of the system settings package go through the merge path; child records
                // of other packages are restored one by one as their own requests.
                if (PACKAGE_MIUI_SETTINGS.equals(entry.getValue().packageName)) {
                    handleMiuiSettingsRestore(entry.getValue(), settingsMap);
                } else {
                    handlePackageRestore(entry.getValue());
                }
            }
        }
    }

    /**
     * Must return true before any backup or clean runs.
     */
    public boolean loadCache() {
        mSettingsCache = SettingsCache.load(mContext);
        return mSettingsCache != null;
    }

    /**
     * Reads all device metas in the range between the begin and end index keys. Only the server id
     * is copied from each record. Returns null when all attempts fail or a sync or JSON exception
     * occurs.
     */
    public MetaInfo[] queryMetaInfos() {
        for (int i = 0; i < RETRY_TIME; i++) {
            try {
                JSONObject startIndex = MetaIndex.META_BEGIN_INDEX.toJson();
                JSONObject endIndex = MetaIndex.META_END_INDEX.toJson();
                PatchRequest.PatchResult result = mSyncFactory.patch("A", startIndex, endIndex, false);
                if (result.isSuccess()) {
                    int itemCount = result.getItemCount();
                    Log.d(TAG, "fetched " + itemCount + " devices of cloud settings backup from server");
                    // The array length matches the item count of this single result, so a server
                    // with no devices gives an empty array, not null.
                    MetaInfo[] devices = new MetaInfo[itemCount];
                    for (int j = 0; j < itemCount; j++) {
                        SyncItem item = result.getItem(j);
                        MetaInfo device = MetaInfo.fromJson(item.content);
                        device.serverId = item.id;
                        devices[j] = device;
                    }
                    return devices;
                } else {
                    Log.e(TAG, "get all metaInfo by index from server failed, description: " + result.getMessage()
                            + ", result: " + result.getReason());
                    if (!handlePdcError(result)) {
                        break;
                    }
                }
            } catch (SyncException e) {
                Log.e(TAG, "SyncException occurred when queryMetaInfos()", e);
                break;
            } catch (JSONException e) {
                Log.e(TAG, "JSONException occurred when queryMetaInfos()", e);
                break;
            }
        }
        return null;
    }

    /**
     * Callback that handleDownload calls once for each NORMAL record it fetches.
     */
    private static interface DownloadHandler {
        public void handle(SyncItem item);
    }
}
