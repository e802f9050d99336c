/*
 * A process-wide holder for the signed-in credentials, the current connection setting and a
 * most-recent-first list of up to ten recent settings, all persisted as JSON strings in the
 * default SharedPreferences. createInstance must run before getSettingsManager, which otherwise
 * returns null. The constructor loads stored data and, if no current setting was restored,
 * installs a smart-connect default. Each method that changes persisted state calls save, which
 * rewrites all three keys; the auto-connect flag and the last connected server live only in
 * memory.
 */
package com.belvitix.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsManager {

    private static final String PREF_KEY_CREDENTIALS = "com.belvitix.client.CREDENTIALS";
    private static final String PREF_KEY_CONNECTION_SETTING = "com.belvitix.client.PREF_KEY_CONNECTION_SETTING";
    private static final String PREF_KEY_RECENT_CONNECTION_SETTINGS = "com.belvitix.client.PREF_KEY_RECENT_CONNECTION_SETTINGS";
    private static final String PREF_MIXPANEL_ID = "com.belvitix.client.PREF_MIXPANEL_ID";
    /**
     * Cap on mRecentConnectionSettings; setConnectionSetting drops the oldest entries past it.
     */
    private static final int MAX_RECENTS_COUNT = 10;

    private static SettingsManager sInstance;

    private Context mContext;
    private Credentials mCredentials;
    private ConnectionSetting mCurrentConnectionSetting;
    private String mMixPanelID;

    private boolean mAutoConnect;
    private Server mLastConnectedServer;

    private List<ConnectionSetting> mRecentConnectionSettings = new ArrayList<>();

    public static void createInstance(Context context) {
        sInstance = new SettingsManager(context);
    }

    public static SettingsManager getSettingsManager() {
        return sInstance;
    }

    private SettingsManager(Context context) {
        mContext = context;
        load();

        // If still unset, looks like first time loads
        if (mCurrentConnectionSetting == null) {
            // Goes through setConnectionSetting, so the default is also put first in the recents
            // list and saved.
            setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null));
        }
    }

    public void login(Credentials credentials) {
        mCredentials = credentials;
        save();
    }

    /**
     * Afterwards the recents list holds exactly one entry, the smart-connect default, and save
     * removes the stored credentials key.
     */
    public void logout() {
        mCredentials = null;
        mCurrentConnectionSetting = null;
        mRecentConnectionSettings.clear();

        // Explicitly set it back to the default value
        setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null));

        save();
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public boolean isLoggedIn() {
        return mCredentials != null;
    }

    public boolean isConnectionSet() { return mCurrentConnectionSetting != null; }

    public void clearRecentConnectionSettings() {
        mRecentConnectionSettings.clear();
        save();
    }

    /**
     * Returns the live list, so changes made by callers are only persisted on the next save.
     */
    public List<ConnectionSetting> getRecentConnectionSettings() {
        return mRecentConnectionSettings;
    }

    public ConnectionSetting getCurrentConnectionSetting() {
        return mCurrentConnectionSetting;
    }

    /**
     * List.remove uses equals, so an equal entry is moved to the front instead of duplicated.
     * Example: with ten recents, a new setting makes eleven and the last, oldest one is dropped;
     * re-selecting the entry at index 3 just moves it to index 0 and the size stays ten.
     */
    public void setConnectionSetting(ConnectionSetting connectionSetting) {
        mCurrentConnectionSetting = connectionSetting;

        // Add connection setting to the BEGINNING of the list
        mRecentConnectionSettings.remove(connectionSetting);
        mRecentConnectionSettings.add(0, connectionSetting);
        while (mRecentConnectionSettings.size() > MAX_RECENTS_COUNT) {
            mRecentConnectionSettings.remove(mRecentConnectionSettings.size() - 1);
        }

        save();
    }

    private void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Stored settings are read only when credentials were saved; otherwise the current setting
        // stays null and the constructor installs the default.
        if (prefs.contains(PREF_KEY_CREDENTIALS)) {
            // One try covers all three reads, so a failure partway keeps whatever was already
            // assigned. If the connection-setting key is absent, getString returns an empty string
            // and new JSONObject throws, so the credentials stay loaded while the current setting
            // and the recents are left untouched.
            try {
                // Load Credentials
                String credentialsStr = prefs.getString(PREF_KEY_CREDENTIALS, "");
                JSONObject jsonObject = new JSONObject(credentialsStr);
                mCredentials = new Credentials(jsonObject);

                // Load ConnectionSetting
                String connSettingStr = prefs.getString(PREF_KEY_CONNECTION_SETTING, "");
                jsonObject = new JSONObject(connSettingStr);
                mCurrentConnectionSetting = new ConnectionSetting(jsonObject);

                // Load recent
                String recentsStr = prefs.getString(PREF_KEY_RECENT_CONNECTION_SETTINGS, "");
                // An empty string means no recents were stored; the list is cleared only when a
                // stored array will replace it.
                if (!recentsStr.equals("")) {
                    // Recent connection settings are stored as one JSON array string
                    JSONArray jsonArray = new JSONArray(recentsStr);
                    mRecentConnectionSettings.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        mRecentConnectionSettings.add(new ConnectionSetting(jsonArray.getJSONObject(i)));
                    }
                }
            } catch (Exception e) {
                // Ignore invalid saved data
            }
        }

        // Load Mixpanel ID
        if (prefs.contains(PREF_MIXPANEL_ID)) {
            mMixPanelID = prefs.getString(PREF_MIXPANEL_ID, "");
        }
        else {
            // On first run a random UUID is generated and written back at once, so later loads
            // reuse the same value.
            mMixPanelID = UUID.randomUUID().toString();

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(PREF_MIXPANEL_ID, mMixPanelID);
            edit.apply();
        }
    }

    /**
     * Writes the whole persisted state in one editor and commits it asynchronously with apply;
     * missing credentials or a missing setting remove their keys instead of storing null. Any
     * exception, such as one from a getJsonObject call, discards the whole edit because apply is
     * never reached.
     */
    public void save()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        try {
            SharedPreferences.Editor edit = prefs.edit();

            // Save credentials (only if logged in)
            if (isLoggedIn()) {
                edit.putString(PREF_KEY_CREDENTIALS, mCredentials.getJsonObject().toString());
            }
            else {
                edit.remove(PREF_KEY_CREDENTIALS);
            }

            // Save current connection setting
            if (isConnectionSet()) {
                edit.putString(PREF_KEY_CONNECTION_SETTING, mCurrentConnectionSetting.getJsonObject().toString());
            }
            else {
                edit.remove(PREF_KEY_CONNECTION_SETTING);
            }

            // Save recent connection settings
            JSONArray jsonArray = new JSONArray();
            for (ConnectionSetting connSetting : mRecentConnectionSettings) {
                jsonArray.put(connSetting.getJsonObject());
            }
            edit.putString(PREF_KEY_RECENT_CONNECTION_SETTINGS, jsonArray.toString());
            edit.apply();
        }
        catch (Exception e) {
            // Ignore
        }
    }

    public Server getLastConnectedServer() {
        return mLastConnectedServer;
    }
    /**
     * Stores a copy made by round-tripping through JSON, so later changes to the caller's Server
     * or its protocol array don't reach it; if anything throws, including for a null argument, the
     * previous value is kept.
     */
    public void setLastConnectedServer(Server server) {
        try {
            mLastConnectedServer = new Server(server.getJsonObject());
        } catch (Exception e) {}
    }

    public boolean shouldAutoConnect() {
        return mAutoConnect;
    }
    public void setAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
    }

    public String getMixpanelID() {
        return mMixPanelID;
    }
}
