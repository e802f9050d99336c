/*
 * Opens a URL in an external viewer after reporting the click through the activity's track call,
 * with the URL attached as a parameter.
 */
package com.belvitix.client.core;

import android.content.Intent;
import android.net.Uri;

import com.belvitix.client.ui.NavigationActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Helper {
    public static void OpenURL(String url, NavigationActivity activity) {
        try{
            JSONObject params = new JSONObject();
            params.put("url", url);
            activity.track("client", "feature", "click", params);

            // Reached only when building the tracking parameters succeeded; a JSONException skips
            // opening the link.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(i);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
