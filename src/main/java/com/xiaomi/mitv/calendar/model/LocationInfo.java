/*
 * Holds one location's coordinates, place names, identifiers and time-zone offset as public
 * fields, and renders them as a log string or as a JSON object with lowercase keys.
 */
package com.xiaomi.mitv.calendar.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationInfo {
    public double latitude = 0.0;
    public double longitude = 0.0;
    public boolean domestic = true;
    public String countryProvince = null;
    public String city = null;
    public String district = null;
    public String idInternal = null;
    public String idGlobal = null;
    /**
     * Starts at Float.MIN_VALUE rather than 0, so code testing whether an offset was set must
     * compare against that constant.
     */
    public float gmtOffset = Float.MIN_VALUE;
    public String locationKey = null;

    @Override
    public String toString() {
        return "locationKey: " + locationKey
                + ", domestic: " + domestic
                + ", countryProvince: " + countryProvince
                + ", city: " + city
                + ", district: " + district
                + ", idin/gl: " + idInternal + "/" + idGlobal
                + ", lat/long:" + latitude + "/" + longitude
                + ", gmtOffset:" + gmtOffset
        ;
    }

    public String toJson() {
        String json = "";

        try {
            JSONObject retJSON = new JSONObject();
            retJSON.put("domestic", domestic);
            // JSONObject drops a key whose value is null, so unset place names and identifiers are
            // left out of the output.
            retJSON.put("countryprovince", countryProvince);
            retJSON.put("city", city);
            retJSON.put("district", district);
            retJSON.put("idinternal", idInternal);
            retJSON.put("idglobal", idGlobal);
            retJSON.put("latitude", latitude);
            retJSON.put("longitude", longitude);
            retJSON.put("gmtoffset", gmtOffset);
            // locationKey is the one string written as an empty value instead of being omitted
            // when null.
            retJSON.put("locationkey", locationKey == null ? "" : locationKey);

            json = retJSON.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Returns an empty string if JSONObject rejects a value, for example a NaN or infinite
        // latitude.
        return json;
    }
}
