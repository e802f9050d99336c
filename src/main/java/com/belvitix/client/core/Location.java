/*
 * Holds a latitude and longitude parsed from JSON and written back under the same keys, so the
 * output of getJsonObject can be fed to the JSON constructor again.
 */
package com.belvitix.client.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A server's geographic position, read from and written back to the same keys.
 */
public class Location {
    private double latitude;
    private double longitude;

    /**
     * getDouble throws when a key is missing or its value is not a number.
     */
    public Location(JSONObject jsonObject) throws JSONException {
        this.latitude = jsonObject.getDouble("latitude");
        this.longitude = jsonObject.getDouble("longitude");
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("latitude", latitude);
        jsonObject.put("longitude", longitude);
        return jsonObject;
    }

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
