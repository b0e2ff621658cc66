/*
 * Base for cloud-record models: subclasses supply the record id and JSON content, while serverId
 * and eTag are public fields.
 */
package miui.cloud.backup.internal.pdc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model kept as one cloud record: its record id, content, and the server's id and eTag.
 */
public abstract class AbstractPdcDataModel {
    public String serverId;
    public long eTag;

    public abstract String getId();

    public abstract JSONObject toJson() throws JSONException;
}
