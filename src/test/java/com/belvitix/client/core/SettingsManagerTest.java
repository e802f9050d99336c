/*
 * Checks that SettingsManager keeps its state across a restart. After a login and twelve city
 * settings, createInstance is called again, and the new manager must read back the password, the
 * current setting, the recent list and the analytics id.
 */
package com.belvitix.client.core;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsManagerTest {
    @Test
    public void settingsSurviveARestart() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsManager.createInstance(app);
        SettingsManager sm = SettingsManager.getSettingsManager();
        sm.login(new Credentials("alice", "secret"));
        // The recent list keeps 10 entries, newest first, so after twelve settings it holds City
        // 11 down to City 2. Index 9 is therefore City 2, and City 0 and City 1 are dropped.
        for (int i = 0; i < 12; i++)
            sm.setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_CITY, "DE", "Germany", "City " + i));
        String mixpanelId = sm.getMixpanelID();

        SettingsManager.createInstance(app);
        sm = SettingsManager.getSettingsManager();
        assertEquals("secret", sm.getCredentials().getPassword());
        assertEquals("City 11", sm.getCurrentConnectionSetting().getCity());
        assertEquals(10, sm.getRecentConnectionSettings().size());
        assertEquals("City 2", sm.getRecentConnectionSettings().get(9).getCity());
        assertEquals(mixpanelId, sm.getMixpanelID());
    }
}
