/*
 * Parses and writes a device's meta record as JSON, uses deviceId as the record id, and orders
 * devices newest first by updateTime.
 */
package miui.cloud.backup.internal.pdc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device's "meta" record: the parent of that device's settings records, with id = device id.
 * Devices sort by last update, newest first.
 */
public class MetaInfo extends AbstractPdcDataModel implements Comparable<MetaInfo>, Cloneable {
    public String deviceId;
    public String deviceModel;
    public String deviceName;
    public long updateTime;

    public static MetaInfo fromJson(JSONObject json) {
        MetaInfo info = new MetaInfo();
        // Missing string members become null rather than an empty string, and a missing updateTime
        // becomes 0, which sorts after any positive time.
        info.deviceId = json.optString("deviceId", null);
        info.deviceModel = json.optString("deviceModel", null);
        info.deviceName = json.optString("deviceName", null);
        info.updateTime = json.optLong("updateTime");
        return info;
    }

    @Override
    public String getId() {
        return deviceId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("deviceId", deviceId).put("deviceModel", deviceModel)
                .put("deviceName", deviceName).put("updateTime", updateTime);
    }

    @Override
    public MetaInfo clone() {
        try {
            // A field-by-field copy, including serverId and eTag; the strings are shared between
            // the two objects.
            return (MetaInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int compareTo(MetaInfo other) {
        // The arguments are swapped so a larger updateTime sorts first. With this at 200 and other
        // at 100, Long.compare(100, 200) is negative, so the 200 device comes first.
        return Long.compare(other.updateTime, updateTime);
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            return String.valueOf(deviceId);
        }
    }
}
