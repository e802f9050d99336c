/*
 * Checks NavigationActivity's screens and menu: which screen a logged-out or logged-in user sees,
 * the location chooser's tabs, how settings changes reset the location, logout, the leak-test link
 * and whether analytics events are sent. While connected, opening the chooser or logging out first
 * goes through DisconnectVPN. connectAndConfirmNextDisconnect and confirmDisconnect walk a test
 * through connecting and then accepting that prompt.
 */
package com.belvitix.client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.preference.ListPreference;

import com.belvitix.client.AppTest;
import com.belvitix.client.core.ConnectionHelper;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.SettingsManager;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.DisconnectVPN;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class NavigationActivityTest extends AppTest {

    /**
     * The caller must already have started the app with a logged-in user.
     */
    private void connectAndConfirmNextDisconnect() throws Exception {
        click(R.id.connect_iv_toggle_connection);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        runStartedActivity();
        later(2);
        assertEquals("VPN is on", text(R.id.connect_tv_connection_state));
    }

    private void confirmDisconnect() throws Exception {
        Activity disconnect = runStartedActivity();
        assertTrue(disconnect instanceof DisconnectVPN);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnFrom(disconnect);
    }

    @Test
    public void startShowsLoginThenConnect() {
        // Without a login the login screen opens. The activity is destroyed before the next start
        // so only one instance is live.
        start();
        assertTrue(screen() instanceof LoginFragment);
        controller.pause().stop().destroy();

        loggedIn();
        start();
        assertTrue(screen() instanceof ConnectFragment);
        assertEquals(View.VISIBLE, activity.getStatusTextView().getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.navigation_banner) instanceof BannerFragment);
    }

    @Test
    public void serverRowOpensTheChooserAfterDisconnect() throws Exception {
        loggedIn();
        start();
        click(R.id.connect_item_server);
        assertTrue(screen() instanceof ChooseLocationFragment);
        assertEquals(View.VISIBLE, activity.getTabLayout().getVisibility());
        assertEquals(2, activity.getTabLayout().getTabCount());
        // Going back hides the tab strip again, which shows only while the chooser is open.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, activity.getTabLayout().getVisibility());

        connectAndConfirmNextDisconnect();
        click(R.id.connect_item_server);
        // While connected, the server row starts DisconnectVPN with an explanatory message extra
        // instead of opening the chooser. The chooser appears only once the disconnect is
        // confirmed.
        Intent disconnect = shadowOf(activity).peekNextStartedActivity();
        assertEquals(app.getString(R.string.main_view_server_switch_disconnect_message), disconnect.getStringExtra("message"));
        confirmDisconnect();
        assertTrue(screen() instanceof ChooseLocationFragment);
    }

    @Test
    public void settingsChangeResetsTheLocation() {
        loggedIn();
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_COUNTRY, "CH", "Switzerland", null));
        start();
        menu(R.id.action_settings);
        SettingsFragment settings = (SettingsFragment) screen();
        assertEquals("Version: 3.3.0.37", settings.findPreference("pref_version").getTitle());
        ListPreference type = settings.findPreference("pref_protocol_type");
        assertEquals(app.getString(R.string.settings_view_tooltip_openvpn_type_normal), type.getSummary());

        // callChangeListener runs the preference's listener as a user change would and must return
        // true. The summary then follows the chosen type, and the current location falls back to
        // smart connect.
        assertTrue(type.callChangeListener(ConnectionHelper.CONNECTION_TYPE_DOUBLE));
        assertEquals(app.getString(R.string.settings_view_tooltip_openvpn_type_double), type.getSummary());
        assertEquals(ConnectionSetting.TYPE_SMART_CONNECT, SettingsManager.getSettingsManager().getCurrentConnectionSetting().getType());

        // The location is set to a country again so the protocol change can be seen to reset it as
        // well.
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_COUNTRY, "CH", "Switzerland", null));
        settings.findPreference("pref_protocol").callChangeListener("tcp");
        assertEquals(ConnectionSetting.TYPE_SMART_CONNECT, SettingsManager.getSettingsManager().getCurrentConnectionSetting().getType());

        activity.onBackPressed();
        idle();
        assertTrue(screen() instanceof ConnectFragment);
        // Back on the connect screen, smart connect shows as Auto.
        assertEquals("Auto", text(R.id.connect_tv_server));
    }

    @Test
    public void logoutWhenOffAndAfterDisconnect() throws Exception {
        loggedIn();
        start();
        // When off, logout goes straight to the login screen and clears the logged-in state.
        menu(R.id.action_connect_logout);
        assertTrue(screen() instanceof LoginFragment);
        assertFalse(SettingsManager.getSettingsManager().isLoggedIn());

        loggedIn();
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_COUNTRY, "CH", "Switzerland", null));
        // The activity is destroyed and built again so it starts with the new login and location.
        controller.pause().stop().destroy();
        start();
        connectAndConfirmNextDisconnect();
        // While connected, logout stays on the connect screen until the disconnect is confirmed.
        // Only then does the login screen show, with the recent list holding smart connect alone.
        menu(R.id.action_connect_logout);
        assertTrue(screen() instanceof ConnectFragment);
        confirmDisconnect();
        assertTrue(screen() instanceof LoginFragment);
        assertEquals(Collections.singletonList(new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null)),
                SettingsManager.getSettingsManager().getRecentConnectionSettings());
    }

    @Test
    public void leakTestOpensTheBrowser() throws Exception {
        loggedIn();
        start();
        menu(R.id.action_webrtc_leak);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.vpnservice.example/webrtc-leak-test", intent.getDataString());
        // An analytics event naming the leak-test page must also reach the backend.
        waitForTracked("webrtc-leak-test");
    }

    @Test
    public void trackingFollowsTheSetting() throws Exception {
        start();
        // With tracking off, track drops its event while forceTrack sends its event anyway. After
        // tracking is turned back on, trackConnectionStatus is sent, and the events must carry the
        // analytics id held by SettingsManager.
        setPref("pref_allow_tracking", false);
        activity.track("test", "feature", "while_off", null);
        activity.forceTrack("test", "feature", "forced", null);
        setPref("pref_allow_tracking", true);
        activity.trackConnectionStatus("try");
        waitForTracked("\"try\"");
        String events = String.join("", backend.events);
        assertTrue(events.contains("\"forced\""));
        assertFalse(events.contains("while_off"));
        assertTrue(events.contains(SettingsManager.getSettingsManager().getMixpanelID()));
    }
}
