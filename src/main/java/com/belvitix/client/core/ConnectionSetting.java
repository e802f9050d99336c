/*
 * Holds a chosen connection target (a type code from the three constants, plus an optional country
 * code, country name and city) and converts it to and from a JSONObject. The JSON constructor and
 * getJsonObject mirror each other: null fields are left out on write and stay null on read, so a
 * setting survives a round trip unchanged. Equality and hashing use only the type, country code
 * and city.
 */
package com.belvitix.client.core;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionSetting {
    public static final int TYPE_SMART_CONNECT = 1;
    public static final int TYPE_COUNTRY = 2;
    public static final int TYPE_CITY = 3;

    private int type;
    private String countryCode = null;
    private String countryName = null;
    private String city = null;

    public ConnectionSetting(){

    }

    public ConnectionSetting(int type, String countryCode, String countryName, String city) {
        this.type = type;
        this.countryCode = countryCode;
        this.countryName = countryName;
        this.city = city;
    }

    /**
     * Throws JSONException when "type" is missing or is not an int. Each string field is read only
     * when its key is present; otherwise it keeps its null default.
     */
    public ConnectionSetting(JSONObject jsonObject) throws JSONException {
        type = jsonObject.getInt("type");
        if(jsonObject.has("countryCode"))
            countryCode = jsonObject.getString("countryCode");
        if(jsonObject.has("countryName"))
            countryName = jsonObject.getString("countryName");
        if(jsonObject.has("city"))
            city = jsonObject.getString("city");
    }

    public int getType() {
        return type;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCity() {
        return city;
    }

    /**
     * Keys are written only for non-null fields, so a smart-connect setting with no location
     * serializes as just {"type":1}.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        if(countryCode != null)
            jsonObject.put("countryCode", countryCode);
        if(countryName != null)
            jsonObject.put("countryName", countryName);
        if(city != null)
            jsonObject.put("city", city);

        return jsonObject;
    }

    /**
     * countryName is not compared, so two settings with the same type, code and city but different
     * display names are equal, which matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ConnectionSetting that = (ConnectionSetting) o;

        if (type != that.type) return false;
        if (countryCode != null ? !countryCode.equals(that.countryCode) : that.countryCode != null)
            return false;
        return city != null ? city.equals(that.city) : that.city == null;

    }

    @Override
    public int hashCode() {
        int result = type;
        result = 31 * result + (countryCode != null ? countryCode.hashCode() : 0);
        result = 31 * result + (city != null ? city.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConnectionSetting{" +
                "type=" + type +
                ", countryCode='" + countryCode + '\'' +
                ", countryName='" + countryName + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
