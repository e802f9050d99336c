package com.belvitix.client.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A banner from the backend: a headline, a message and the link a tap opens.
 */
public class Banner {
    private String headline;
    private String message;
    private String linkUrl;

    public Banner(JSONObject jsonObject) throws JSONException {
        this.headline = jsonObject.getString("headline");
        this.message = jsonObject.getString("message");
        this.linkUrl = jsonObject.getString("linkUrl");
    }

    public String getHeadline() {
        return headline;
    }

    public String getMessage() {
        return message;
    }

    public String getLinkUrl() {
        return linkUrl;
    }
}
