/*
 * Loads the preference screen from XML and wires its change listeners. Changing either the
 * protocol or the OpenVPN type replaces the stored connection with a smart-connect setting.
 * Changing the OpenVPN type also rewrites that preference's summary. Toggling the tracking switch
 * sends a forced tracking event through the hosting NavigationActivity. onResume sets the action
 * bar title, and each time the preferences are created the version entry's title is filled from a
 * fixed string.
 */
package com.belvitix.client.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.belvitix.client.core.ConnectionHelper;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.SettingsManager;

import de.blinkt.openvpn.R;

public class SettingsFragment extends PreferenceFragmentCompat {

    private SwitchPreferenceCompat mEnableTracking;
    private ListPreference mOpenVPNType;
    private ListPreference mProtocol;

    /**
     * The cast requires the host to be a NavigationActivity. The method returns null while the
     * fragment is detached.
     */
    public NavigationActivity getNavigationActivity() {
        return (NavigationActivity) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.setPreferencesFromResource(R.xml.preferences, rootKey);
        // These keys must exist in R.xml.preferences, because the results are used below without
        // null checks.
        this.mEnableTracking = findPreference("pref_allow_tracking");
        mOpenVPNType = findPreference("pref_protocol_type");
        mProtocol = findPreference("pref_protocol");
        // Changing the protocol resets the current connection to smart connect, shown as Smart
        // Location in the recents list, with no country or city. Returning true lets the
        // preference store the new value.
        mProtocol.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                ConnectionSetting setting = new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null);
                SettingsManager.getSettingsManager().setConnectionSetting(setting);
                return true;
            }
        });

        // The summary is set once here from the stored value, because the listener only runs on
        // later changes. The stored or default value must be non-null, since the summary method
        // calls equals on it.
        setOpenVPNTypeSummary(this.mOpenVPNType, this.mOpenVPNType.getValue());
        this.mOpenVPNType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The new value o is used because the preference still holds the old value until
                // this listener returns true.
                setOpenVPNTypeSummary(preference, o);

                ConnectionSetting setting = new ConnectionSetting(ConnectionSetting.TYPE_SMART_CONNECT, null, null, null);
                SettingsManager.getSettingsManager().setConnectionSetting(setting);
                return true;
            }
        });


        this.mEnableTracking.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // The switch preference reports its new state as a Boolean, which is why this cast
                // holds.
                Boolean value = (Boolean) o;
                NavigationActivity activity = SettingsFragment.this.getNavigationActivity();
                if (value.booleanValue()) {
                    // An event is sent for both states, including when tracking is being turned
                    // off.
                    activity.forceTrack("client", "feature", "enable_tracking", null);
                } else {
                    activity.forceTrack("client", "feature", "disable_tracking", null);
                }
                return true;
            }
        });
        Preference version = findPreference("pref_version");
        version.setTitle("Version: 3.3.0.37");
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The activity is null when the fragment is detached, and the action bar is null when the
        // host's theme provides none.
        if (activity != null) {
            ActionBar actionbar = activity.getSupportActionBar();
            if (actionbar != null) {
                actionbar.setTitle(getString(R.string.settings_title));
            }
        }
    }


    /**
     * The three checks are independent. A value that matches none of them leaves the summary
     * unchanged. For example, a value equal to CONNECTION_TYPE_ONION sets the onion tooltip text.
     */
    private void setOpenVPNTypeSummary(Preference pref, Object value) {
        if (value.equals(ConnectionHelper.CONNECTION_TYPE_NORMAL)) {
            pref.setSummary(getString(R.string.settings_view_tooltip_openvpn_type_normal));
        }

        if (value.equals(ConnectionHelper.CONNECTION_TYPE_ONION)) {
            pref.setSummary(getString(R.string.settings_view_tooltip_openvpn_type_onion));
        }

        if (value.equals(ConnectionHelper.CONNECTION_TYPE_DOUBLE)) {
            pref.setSummary(getString(R.string.settings_view_tooltip_openvpn_type_double));
        }
    }
}
