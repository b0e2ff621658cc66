/*
 * Provides two fixed index markers whose JSON form is a single "type" member. The private
 * constructor makes these two constants the only instances.
 */
package miui.cloud.backup.internal.pdc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys of the record index that bound the "meta" records: the range from META_BEGIN_INDEX to
 * META_END_INDEX lists every device.
 */
public class MetaIndex {
    public static final MetaIndex META_BEGIN_INDEX = new MetaIndex("meta");
    public static final MetaIndex META_END_INDEX = new MetaIndex("meta");

    private final String type;

    private MetaIndex(String type) {
        this.type = type;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("type", type);
    }
}
