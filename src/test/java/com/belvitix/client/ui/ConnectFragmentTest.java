/*
 * Follows the connect toggle through a connection's life on the connect screen. connect logs in,
 * starts the app, clicks the toggle and runs the LaunchVPN activity the app starts, then advances
 * the clock until the state reads on. The tests build on this to check what the screen shows and
 * that it holds after recreation. They also cover how a missing server, a stopped backend and late
 * backend replies are handled, and that disconnecting goes through DisconnectVPN, with or without
 * a confirmation dialog.
 */
package com.belvitix.client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import com.belvitix.client.AppTest;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.Server;
import com.belvitix.client.core.SettingsManager;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.DisconnectVPN;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectFragmentTest extends AppTest {

    private void connect() throws Exception {
        loggedIn();
        start();
        assertEquals("VPN is off", text(R.id.connect_tv_connection_state));
        click(R.id.connect_iv_toggle_connection);
        // The state text switches to connecting right on the click, before any server is picked.
        assertEquals(app.getString(R.string.global_status_connecting), text(R.id.connect_tv_connection_state));
        // waitFor lets the server choice finish on the app's other threads until an activity is
        // queued.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(runStartedActivity() instanceof LaunchVPN);
        // Two seconds on the clock let the VPN state reach the screen.
        later(2);
    }

    @Test
    public void connectShowsTheChosenServer() throws Exception {
        connect();
        // The expected labels come from whichever server was last connected, not from fixed names.
        Server server = SettingsManager.getSettingsManager().getLastConnectedServer();
        assertEquals("VPN is on", text(R.id.connect_tv_connection_state));
        assertEquals(server.getCountry(), text(R.id.connect_tv_server));
        assertEquals(server.getCity(), text(R.id.connect_tv_server_subtitle));
        assertEquals(app.getString(R.string.global_status_connected), activity.getStatusTextView().getText().toString());
        // The flag is looked up by name, for example country code "DE" gives flag_de. Its id is
        // later compared with the resource the server image was created from.
        int flag = app.getResources().getIdentifier("flag_" + server.getCountryCode().toLowerCase(), "drawable", app.getPackageName());

        // Recreating the activity checks that a fresh instance shows the same labels and flag as
        // the one that connected.
        activity = controller.recreate().get();
        idle();
        assertEquals(server.getCountry(), text(R.id.connect_tv_server));
        assertEquals(server.getCity(), text(R.id.connect_tv_server_subtitle));
        assertEquals(flag, shadowOf(((ImageView) view(R.id.connect_iv_server)).getDrawable()).getCreatedFromResId());
        // Both analytics events must reach the backend: one with the server's name and one with
        // origin country CH.
        waitForTracked("\"dns_name\":\"" + server.getName() + "\"");
        waitForTracked("\"origin_country\":\"CH\"");
    }

    @Test
    public void connectedBeforeTheAppIsBackShowsOn() throws Exception {
        loggedIn();
        start();
        click(R.id.connect_iv_toggle_connection);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Here LaunchVPN runs while the app is paused and no result is handed back, so the screen
        // learns of the connection only on resume.
        controller.pause();
        Robolectric.buildActivity(LaunchVPN.class, shadowOf(activity).getNextStartedActivity()).setup();
        later(2);
        controller.resume();
        idle();
        assertEquals("VPN is on", text(R.id.connect_tv_connection_state));
    }

    @Test
    public void leavingWhileTheServerIsChosenCrashesNothing() throws Exception {
        loggedIn();
        start();
        waitFor(() -> !text(R.id.banner_healine).isEmpty());
        // The hold is set after the banner has loaded, so it delays only the connection's backend
        // request, and the activity is destroyed while that request waits. The later wait shows
        // the helper still finished, and stopBackend checks crashes.
        backend.hold = new CountDownLatch(1);
        click(R.id.connect_iv_toggle_connection);
        controller.pause().stop().destroy();
        controller = null;
        backend.hold.countDown();
        waitFor(() -> SettingsManager.getSettingsManager().getLastConnectedServer() != null);
        Thread.sleep(500);
    }

    @Test
    public void connectErrorsReturnToOff() throws Exception {
        loggedIn();
        // The unknown country XX matches no server, so the no-server toast appears. After that,
        // with the backend stopped, the communication-error toast appears instead. Neither path
        // leaves a started activity.
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_COUNTRY, "XX", "Nowhere", null));
        start();
        click(R.id.connect_iv_toggle_connection);
        waitFor(() -> app.getString(R.string.main_view_no_server_found).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VPN is off", text(R.id.connect_tv_connection_state));

        backend.stop();
        click(R.id.connect_iv_toggle_connection);
        waitFor(() -> app.getString(R.string.main_view_communication_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VPN is off", text(R.id.connect_tv_connection_state));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void disconnectAsksFirst() throws Exception {
        connect();
        click(R.id.connect_iv_toggle_connection);
        Activity disconnect = runStartedActivity();
        assertTrue(disconnect instanceof DisconnectVPN);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button cancels, so after returnFrom the VPN is still on. The second round
        // uses the positive button, ends with off, and sends an "end" event.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        returnFrom(disconnect);
        assertEquals("VPN is on", text(R.id.connect_tv_connection_state));

        click(R.id.connect_iv_toggle_connection);
        disconnect = runStartedActivity();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnFrom(disconnect);
        assertEquals("VPN is off", text(R.id.connect_tv_connection_state));
        waitForTracked("\"end\"");
    }

    @Test
    public void disconnectWithoutConfirmation() throws Exception {
        // With confirmation off, DisconnectVPN finishes at once, so runStartedActivity hands its
        // result back by itself.
        setPref("pref_disconnect_confirm", false);
        connect();
        click(R.id.connect_iv_toggle_connection);
        assertTrue(runStartedActivity().isFinishing());
        assertEquals("VPN is off", text(R.id.connect_tv_connection_state));
    }
}
