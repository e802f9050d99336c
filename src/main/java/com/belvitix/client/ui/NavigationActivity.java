package com.belvitix.client.ui;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belvitix.client.core.SettingsManager;
import com.google.android.material.tabs.TabLayout;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import de.blinkt.openvpn.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start and its one activity: the status line under the action bar, the location tabs,
 * the screen in the fragment container and the banner strip below it.
 */
public class NavigationActivity extends AppCompatActivity {

    private TextView mStatusTextView;
    private TabLayout mTabLayout;
    private MixpanelAPI mMixpanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        mStatusTextView = findViewById(R.id.navigation_tv_status);
        mTabLayout = findViewById(R.id.navigation_tabs);

        mMixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_token), false);
        mMixpanel.setServerURL(getString(R.string.api_url));
        mMixpanel.identify(SettingsManager.getSettingsManager().getMixpanelID());

        // On a fresh start only; after a re-creation the fragment manager restores the screens.
        if (savedInstanceState == null) {
            Fragment root = SettingsManager.getSettingsManager().isLoggedIn() ? new ConnectFragment() : new LoginFragment();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.navigation_banner, new BannerFragment())
                    .replace(R.id.navigation_container, root)
                    .commit();
        }
    }

    public TextView getStatusTextView() {
        return mStatusTextView;
    }

    public TabLayout getTabLayout() {
        return mTabLayout;
    }

    public void pushFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.navigation_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void popFragment() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Empties the back stack first, so back leaves the app from the new root.
     */
    public void replaceRootFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.navigation_container, fragment)
                .commit();
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sends only while the user allows tracking (pref_allow_tracking, on by default).
     */
    public void track(String category, String action, String label, JSONObject params) {
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_allow_tracking", true)) {
            forceTrack(category, action, label, params);
        }
    }

    /**
     * Sends the event named label, with category and action added to params (which may be null).
     */
    public void forceTrack(String category, String action, String label, JSONObject params) {
        try {
            JSONObject properties = (params != null) ? params : new JSONObject();
            properties.put("category", category);
            properties.put("action", action);
            mMixpanel.track(label, properties);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * status is one of "try", "start", "end" and "error".
     */
    public void trackConnectionStatus(String status) {
        track("usage", "connection", status, null);
    }
}
