package com.xiaomi.c.b.json;

import a.a.a.a.KssException;
import a.a.a.d.JsonValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helper that turns a JSONObject into a plain Map and reports every failure through
 * KssException.
 */
public class KssJsonMapper {
    /**
     * Parses the JSON object into a map. Fails if content is left after the
     * document or if the result is empty.
     */
    static public Map<String, Object> toMap(JSONObject json)
            throws KssException, InterruptedException {
        try {
            // The object is serialised and read back as text, so the map reflects its contents at
            // the moment of this call.
            final JsonReader parser = new JsonReader(new StringReader(json.toString()));
            final Map<String, Object> map = (Map<String, Object>) JsonValues.read(parser);
            if (parser.peek() != JsonToken.END_DOCUMENT) {
                throw new JSONException("Document not end of EOF");
            }
            // Null and empty maps both count as failure, so a caller never gets an empty map back.
            if (map == null || map.isEmpty()) {
                throw new KssException(501003,json.toString());
            }
            return map;
        } catch (IOException e) {
            // IO and JSON failures are rethrown with the same message text.
            throw KssException.wrap(e, "contentKssJsonToMap failed.");
        } catch (JSONException e) {
            throw KssException.wrap(e, "contentKssJsonToMap failed.");
        }
    }
}
