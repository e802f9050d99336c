/*
 * Drives the location chooser opened from the connect screen. Picking a recent entry or a listed
 * city saves it as the current ConnectionSetting and returns to the connect screen, which then
 * connects by itself. assertConnectsTo runs the LaunchVPN activity the app starts and reads the
 * server labels afterwards.
 */
package com.belvitix.client.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvitix.client.AppTest;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.SettingsManager;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;

import org.junit.Test;

public class ChooseLocationTest extends AppTest {

    /** Back on the connect screen, the picked location connects by itself. */
    private void assertConnectsTo(String country, String city) throws Exception {
        idle();
        assertTrue(screen() instanceof ConnectFragment);
        // The one-second advance and the wait let the automatic connect run until it starts an
        // activity; runStartedActivity then runs that activity with the app paused and hands its
        // result back.
        later(1);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(runStartedActivity() instanceof LaunchVPN);
        // Two more seconds on the clock let the connected state reach the labels.
        later(2);
        assertEquals(country, text(R.id.connect_tv_server));
        assertEquals(city, text(R.id.connect_tv_server_subtitle));
    }

    @Test
    public void pickARecentLocation() throws Exception {
        loggedIn();
        // Both settings are saved so the recents tab lists both entries. Smart connect is saved
        // last, which leaves Switzerland as a recent entry that is not current.
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_COUNTRY, "CH", "Switzerland", null));
        SettingsManager.getSettingsManager().setConnectionSetting(new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null));
        start();
        click(R.id.connect_item_server);
        // Tab 0 is selected explicitly so the recents child is the one shown.
        activity.getTabLayout().getTabAt(0).select();
        RecentsFragment recents = child(RecentsFragment.class);
        assertNotNull(row(recents, "Smart Location"));
        row(recents, "Switzerland").performClick();

        assertEquals(ConnectionSetting.TYPE_COUNTRY, SettingsManager.getSettingsManager().getCurrentConnectionSetting().getType());
        assertConnectsTo("Switzerland", "Zurich");
    }

    @Test
    public void pickACityFromAllLocations() throws Exception {
        loggedIn();
        start();
        click(R.id.connect_item_server);
        LocationFragment locations = child(LocationFragment.class);
        RecyclerView list = locations.getView().findViewById(R.id.country_recycler_view);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Setting the adapter to null and back makes the RecyclerView bind its rows anew.
        list.setAdapter(null);
        list.setAdapter(adapter);
        waitFor(() -> row(locations, "Germany") != null);
        // Germany sits under a Europe section header and the empty view is hidden. Berlin stays
        // absent until Germany is expanded, and Singapore is never listed.
        assertEquals("Europe", ((TextView) list.findViewById(android.R.id.title)).getText());
        assertEquals(View.GONE, locations.getView().findViewById(R.id.country_empty).getVisibility());
        assertNull(row(locations, "Berlin"));
        assertNull(row(locations, "Singapore"));

        // Expanding Germany shows its cities as indented rows with the padding view visible. A
        // ping text ending in " ms" shows that the ping result has arrived.
        row(locations, "Germany").findViewById(R.id.item_location_iv_expand).performClick();
        View berlin = row(locations, "Berlin");
        assertEquals(View.VISIBLE, berlin.findViewById(R.id.item_location_view_padding).getVisibility());
        waitFor(() -> row(locations, "Berlin") != null && ((TextView) row(locations, "Berlin").findViewById(R.id.item_location_tv_ping)).getText().toString().endsWith(" ms"));

        row(locations, "Berlin").performClick();
        assertEquals(new ConnectionSetting(ConnectionSetting.TYPE_CITY, "DE", "Germany", "Berlin"),
                SettingsManager.getSettingsManager().getCurrentConnectionSetting());
        assertConnectsTo("Germany", "Berlin");
    }
}
