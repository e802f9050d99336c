/*
 * Holds a username and password, built either from the login form's values or from JSON with the
 * same two keys that getJsonObject writes, so a stored account reads back unchanged.
 */
package com.belvitix.client.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Account of the logged-in user. SettingsManager stores it as the JSON of getJsonObject.
 */
public class Credentials {
    private String username;
    private String password;

    public Credentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /**
     * Throws JSONException if either key is missing, so a partial stored object never becomes an
     * account.
     */
    public Credentials(JSONObject jsonObject) throws JSONException {
        this.username = jsonObject.getString("username");
        this.password = jsonObject.getString("password");
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("username", username);
        jsonObject.put("password", password);
        return jsonObject;
    }
}
