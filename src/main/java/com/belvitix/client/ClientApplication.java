package com.belvitix.client;

import android.app.Application;

import com.belvitix.client.core.ApiManager;
import com.belvitix.client.core.SettingsManager;

/**
 * Creates the process-wide managers once, before any activity restores fragments that use them.
 */
public class ClientApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SettingsManager.createInstance(this);
        ApiManager.createInstance(this);
    }
}
