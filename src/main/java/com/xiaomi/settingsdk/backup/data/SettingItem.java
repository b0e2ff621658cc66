/*
 * Holds one keyed setting value and converts it to and from a JSON object with "key" and "value"
 * members, the form SettingsData writes into a parcel and reads back. Ordering compares keys only,
 * so two items with equal keys and different values compare as equal.
 */
package com.xiaomi.settingsdk.backup.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One setting in a settings app's data package: a key and a JSON-representable value (text,
 * number, boolean, or a JSON object / array). Items sort by key.
 */
public class SettingItem<T> implements Comparable<SettingItem<?>> {
    public String key;
    private T value;

    public SettingItem(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public T getValue() {
        return value;
    }

    /** The item the JSON holds, or null when it is no item (no key or no value). */
    public static SettingItem<?> fromJson(JSONObject json) {
        if (json == null || !json.has("key") || !json.has("value")) {
            return null;
        }
        return new SettingItem<Object>(json.optString("key"), json.opt("value"));
    }

    public JSONObject toJson() {
        try {
            return new JSONObject().put("key", key).put("value", value);
        } catch (JSONException e) {
            // Rethrown unchecked so that toJson callers, such as writeToParcel, need no throws
            // clause.
            throw new IllegalArgumentException("value of " + key + " is not JSON", e);
        }
    }

    @Override
    public int compareTo(SettingItem<?> other) {
        return key.compareTo(other.key);
    }
}
