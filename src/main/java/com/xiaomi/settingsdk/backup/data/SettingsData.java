/*
 * Collects setting items and read-only file descriptors under string keys and carries them across
 * processes as a Parcelable. writeToParcel flattens each item to its JSON text and each descriptor
 * through the framework's own parceling, and CREATOR reads them back in the same order, counts
 * first. Receivers unpack it with fromBundle and getVersion. Both maps are returned as they are,
 * so callers edit the package's own contents.
 */
package com.xiaomi.settingsdk.backup.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The data package a settings app hands over for backup and gets back on restore: its setting
 * items by key and its files by key (as open descriptors). It travels in a Bundle under
 * KEY_DATA_PACKAGE, beside the app's data version under KEY_VERSION.
 */
public class SettingsData implements Parcelable {
    public static final String KEY_DATA_PACKAGE = "data_package";
    public static final String KEY_VERSION = "version";

    private final Map<String, SettingItem<?>> mItems = new HashMap<String, SettingItem<?>>();
    private final Map<String, ParcelFileDescriptor> mFiles = new HashMap<String, ParcelFileDescriptor>();

    public static SettingsData fromBundle(Bundle bundle) {
        // Set before getParcelable so the Bundle unparcels this entry with a loader that can find
        // SettingsData.
        bundle.setClassLoader(SettingsData.class.getClassLoader());
        return bundle.getParcelable(KEY_DATA_PACKAGE);
    }

    public static int getVersion(Bundle bundle) {
        // Gives 0 when the Bundle has no version entry.
        return bundle.getInt(KEY_VERSION);
    }

    public Map<String, SettingItem<?>> getItems() {
        return mItems;
    }

    public Map<String, ParcelFileDescriptor> getParcelFileItems() {
        return mFiles;
    }

    public void addItem(String key, SettingItem<?> item) {
        mItems.put(key, item);
    }

    public void addFile(String key, File file) throws FileNotFoundException {
        // The file is opened at once, so a missing file fails here with FileNotFoundException
        // rather than while parceling, and the open descriptor is held in the map.
        mFiles.put(key, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Override
    public int describeContents() {
        // Reports that the contents include file descriptors, as mFiles may.
        return CONTENTS_FILE_DESCRIPTOR;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout is the item count, then each item as JSON text, then the file count, then key and
        // descriptor pairs. createFromParcel must read in exactly this order.
        dest.writeInt(mItems.size());
        for (SettingItem<?> item : mItems.values()) {
            dest.writeString(item.toJson().toString());
        }
        dest.writeInt(mFiles.size());
        for (Map.Entry<String, ParcelFileDescriptor> file : mFiles.entrySet()) {
            dest.writeString(file.getKey());
            file.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Creator<SettingsData> CREATOR = new Creator<SettingsData>() {
        @Override
        public SettingsData createFromParcel(Parcel in) {
            SettingsData data = new SettingsData();
            try {
                for (int n = in.readInt(); n > 0; n--) {
                    SettingItem<?> item = SettingItem.fromJson(new JSONObject(in.readString()));
                    // Items are keyed by their own key field here, since writeToParcel does not
                    // write the map keys.
                    data.mItems.put(item.key, item);
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            for (int n = in.readInt(); n > 0; n--) {
                String key = in.readString();
                data.mFiles.put(key, ParcelFileDescriptor.CREATOR.createFromParcel(in));
            }
            return data;
        }

        @Override
        public SettingsData[] newArray(int size) {
            return new SettingsData[size];
        }
    };
}
