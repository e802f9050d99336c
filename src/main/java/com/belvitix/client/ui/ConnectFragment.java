/*
 * Runs the VPN connect screen: a toggle button and a server row start or stop a VPN session, and
 * VPN status callbacks recolor and re-animate the screen to match. Connecting goes through
 * connectAction, which shows the connecting look, has ConnectionHelper prepare a profile and then
 * starts LaunchVPN with the returned id. Disconnecting goes through the DisconnectVPN activity for
 * a result, and the request code picks the follow-up: none, logout, or the location picker. The
 * shared state is mLastStatus, which every click handler and setUiForStatus branch on, treating
 * UNKNOWN_LEVEL and LEVEL_NOTCONNECTED as off. Status callbacks arrive only between onResume and
 * onPause.
 */
package com.belvitix.client.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.bartoszlipinski.viewpropertyobjectanimator.ViewPropertyObjectAnimator;
import com.belvitix.client.core.ApiManager;
import com.belvitix.client.core.ConnectionHelper;
import com.belvitix.client.core.ConnectionSetting;
import com.belvitix.client.core.Credentials;
import com.belvitix.client.core.Helper;
import com.belvitix.client.core.Server;
import com.belvitix.client.core.SettingsManager;
import com.belvitix.client.util.Utils;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.activities.DisconnectVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own VpnStatus state listener, so status levels reach updateState while the fragment
 * is registered.
 */
public class ConnectFragment extends BaseFragment implements VpnStatus.StateListener {

    /**
     * Request codes passed to startActivityForResult by disconnectAction and matched in
     * onActivityResult; follow-up work runs only when the disconnect activity returns RESULT_OK.
     */
    private static final int REQUEST_NORMAL = 200;
    private static final int REQUEST_SERVER_CHANGE = 201;
    private static final int REQUEST_LOGOUT = 202;

    /**
     * Retaining the instance keeps fields such as mLastStatus across configuration changes while
     * the views are rebuilt in onCreateView; the options menu flag makes onCreateOptionsMenu get
     * called.
     */
    public ConnectFragment() {
        super();
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Starts at UNKNOWN_LEVEL, which every check treats like not connected, so a new fragment
     * shows the disconnected look until the first status update arrives.
     */
    private ConnectionStatus mLastStatus = ConnectionStatus.UNKNOWN_LEVEL;
    /**
     * Set by connectAction so that the next updateState is dropped if it is an off level. This
     * keeps the connecting UI from being overwritten by that stale message; any other level is
     * shown.
     */
    private boolean mIgnoreNextStatusMessage = false;

    /**
     * View references are reassigned on each onCreateView; the tag of mIvPulse1 also holds the
     * running pulse AnimatorSet.
     */
    private ImageView mIvToggleConnection;
    private ImageView mIvToggleConnectionBackgroundlines;
    private ImageView mIvBackgroundSpy;
    private ImageView mIvBackgroundArc;
    private ImageView mIvBackgroundLogo;
    private View mBarConnectionState;
    private TextView mTvConnectionState;
    private View mItemServer;
    private TextView mTvMode;
    private TextView mTvServer;
    private TextView mTvServerSubtitle;
    private ImageView mIvServer;
    private ImageView mIvPulse1;
    private ImageView mIvPulse2;
    private ImageView mIvPulse3;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_connect, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // When the VPN is off, logout happens at once; otherwise the disconnect activity runs
        // first with REQUEST_LOGOUT, and onActivityResult finishes the logout only if it returns
        // RESULT_OK.
        if (id == R.id.action_connect_logout) {

            if (mLastStatus == ConnectionStatus.UNKNOWN_LEVEL || mLastStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
                SettingsManager sm = SettingsManager.getSettingsManager();
                sm.logout();
                getNavigationActivity().replaceRootFragment(new LoginFragment());
            } else {
                disconnectAction(REQUEST_LOGOUT, null);
            }
            return true;
        }

        // The leak-test and IP items each open a web page through Helper.OpenURL and then fall
        // through to the superclass result, as the settings item does.
        if (id == R.id.action_dns_leak) {
            Helper.OpenURL("https://www.vpnservice.example/dns-leak-test", getNavigationActivity());
        }

        if (id == R.id.action_webrtc_leak) {
            Helper.OpenURL("https://www.vpnservice.example/webrtc-leak-test", getNavigationActivity());
        }

        if (id == R.id.action_whats_my_ip) {
            Helper.OpenURL("https://www.vpnservice.example/what-is-my-ip", getNavigationActivity());
        }

        if (id == R.id.action_settings) {
            SettingsFragment settingsFragment = new SettingsFragment();
            getNavigationActivity().pushFragment(settingsFragment);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it.
        View view = inflater.inflate(R.layout.fragment_connect, container, false);

        // get references for backgrounds, bars and animated elements
        mIvToggleConnection = view.findViewById(R.id.connect_iv_toggle_connection);
        mIvToggleConnectionBackgroundlines = view.findViewById(R.id.connect_iv_toggle_connection_backgroundlines);
        mIvBackgroundSpy = view.findViewById(R.id.connect_iv_background_spy);
        mIvBackgroundArc = view.findViewById(R.id.connect_iv_background_arc);
        mIvBackgroundLogo = view.findViewById(R.id.connect_iv_background_logo);
        mBarConnectionState = view.findViewById(R.id.connect_bar_connection_state);
        mTvConnectionState = view.findViewById(R.id.connect_tv_connection_state);
        mItemServer = view.findViewById(R.id.connect_item_server);
        mTvMode = view.findViewById(R.id.connect_tv_connection_mode);
        mTvServer = view.findViewById(R.id.connect_tv_server);
        mTvServerSubtitle = view.findViewById(R.id.connect_tv_server_subtitle);
        mIvServer = view.findViewById(R.id.connect_iv_server);
        mIvPulse1 = view.findViewById(R.id.connect_iv_pulse_1);
        mIvPulse2 = view.findViewById(R.id.connect_iv_pulse_2);
        mIvPulse3 = view.findViewById(R.id.connect_iv_pulse_3);

        // connect click listener
        mIvToggleConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any level other than the two off levels counts as on, including connecting and
                // auth failure, so pressing the button while connecting starts a disconnect.
                if (mLastStatus != ConnectionStatus.UNKNOWN_LEVEL && mLastStatus != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    disconnectAction(REQUEST_NORMAL, null);
                } else {
                    connectAction();
                }
            }
        });

        // server click listener
        mItemServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mLastStatus != ConnectionStatus.UNKNOWN_LEVEL && mLastStatus != ConnectionStatus.LEVEL_NOTCONNECTED) {
                    // Passing a message forces the disconnect dialog to show; the location picker
                    // is only pushed after that activity returns RESULT_OK.
                    disconnectAction(REQUEST_SERVER_CHANGE, getString(R.string.main_view_server_switch_disconnect_message));
                } else {
                    ChooseLocationFragment chooseLocationFragment = new ChooseLocationFragment();
                    getNavigationActivity().pushFragment(chooseLocationFragment);
                }


            }
        });

        // Rebuilds the look from the retained mLastStatus, so a recreated view matches the last
        // known level without waiting for a callback.
        setUiForStatus();

        // configure action bar and status textview
        NavigationActivity navigationActivity = (NavigationActivity)getActivity();
        // The status text view shown here is hidden again in onDestroyView.
        if (navigationActivity != null) {
            ActionBar actionBar = navigationActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
            }

            TextView statusTextView = navigationActivity.getStatusTextView();
            if (statusTextView != null) {
                statusTextView.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with the removal in onPause, so updateState only runs while the
        // fragment is resumed.
        VpnStatus.addStateListener(this);

        // if auto-connect enabled, connect now
        SettingsManager settingsManager = SettingsManager.getSettingsManager();
        if (settingsManager.shouldAutoConnect()) {
            // The flag is cleared before connecting, so a later resume does not connect again; the
            // connect itself is posted on the view 100 ms later instead of running inside
            // onResume.
            settingsManager.setAutoConnect(false);

            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // same as when pressing connect button
                    connectAction();
                }
            }, 100);
        }
    }

    @Override
    public void onPause() {
        // Removed before super.onPause so no status update reaches the fragment after it has
        // paused.
        VpnStatus.removeStateListener(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Cancelling also clears the tag on mIvPulse1, so preparePulse on a new view starts a
        // fresh set.
        super.onDestroyView();
        // The connecting pulse repeats until cancelled; a new view starts its own.
        resetPulse();

        // hide status textview when navigating to different page
        NavigationActivity navigationActivity = (NavigationActivity)getActivity();
        if (navigationActivity != null) {

            TextView statusTextView = navigationActivity.getStatusTextView();
            if (statusTextView != null) {
                statusTextView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A normal disconnect only records the end of the session; the UI change comes later
        // through updateState.
        if (requestCode == REQUEST_NORMAL && resultCode == Activity.RESULT_OK) {
            // disconnect from VPN
            getNavigationActivity().trackConnectionStatus("end");
        }

        // The session end is tracked before logging out and replacing the root with the login
        // screen.
        if (requestCode == REQUEST_LOGOUT && resultCode == Activity.RESULT_OK) {
            // logout
            getNavigationActivity().trackConnectionStatus("end");
            SettingsManager sm = SettingsManager.getSettingsManager();
            sm.logout();
            getNavigationActivity().replaceRootFragment(new LoginFragment());
        }

        // The picker opens only after the disconnect is confirmed, matching the server row's
        // handler when already off.
        if (requestCode == REQUEST_SERVER_CHANGE && resultCode == Activity.RESULT_OK) {
            // disconnect from current VPN and show server change
            getNavigationActivity().trackConnectionStatus("end");
            getNavigationActivity().pushFragment(new ChooseLocationFragment());
        }
    }

    /**
     * connectionSetting is final because the tracking callback reads its type after preparation;
     * credentials are handed to ConnectionHelper with it.
     */
    private void connectAction() {

        SettingsManager sm = SettingsManager.getSettingsManager();
        final ConnectionSetting connectionSetting = sm.getCurrentConnectionSetting();
        Credentials credentials = sm.getCredentials();

        // Tracking order over a session: "try" here, "error" from onError, "start" in
        // setConnectedState, "end" in onActivityResult.
        getNavigationActivity().trackConnectionStatus("try");

        // The connecting look is set before the flag so the next off-level callback is dropped
        // rather than reverting it to disconnected.
        setConnectingState();
        mIgnoreNextStatusMessage = true;

        ConnectionHelper connectionHelper = new ConnectionHelper(getContext(), connectionSetting, credentials);
        connectionHelper.prepareConnection(new ConnectionHelper.PrepareConnectionCallback() {
            @Override
            public void onSuccess(final String uuid) {
                // The LaunchVPN start is posted to the UI thread rather than run in the callback
                // directly. Once the user has left, there is no activity to start it from.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The uuid returned by prepareConnection is passed as the profile id
                        // extra, so LaunchVPN starts the profile that ConnectionHelper just
                        // prepared.
                        Intent launchVPN = new Intent(getActivity(), LaunchVPN.class);
                        launchVPN.putExtra("de.blinkt.openvpn.shortcutProfileUUID", uuid);
                        launchVPN.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
                        launchVPN.setAction(Intent.ACTION_MAIN);
                        startActivity(launchVPN);
                    }
                });
            }

            @Override
            public void onTrackSelectedServer(Server server) {

                try {
                    NavigationActivity navigationActivity = getNavigationActivity();
                    // Nothing to track with once the user has left.
                    if (navigationActivity == null) {
                        return;
                    }

                    String connectionType;
                    // Any type other than smart connect and country is reported as City.
                    if (connectionSetting.getType() == ConnectionSetting.TYPE_SMART_CONNECT) {
                        connectionType = "SmartLocation";
                    } else if (connectionSetting.getType() == ConnectionSetting.TYPE_COUNTRY) {
                        connectionType = "Country";
                    } else {
                        connectionType = "City";
                    }

                    JSONObject connect_data = new JSONObject();
                    connect_data.put("connection_type", connectionType);
                    connect_data.put("server_country", server.getCountryCode());
                    connect_data.put("server_city", server.getCity());
                    connect_data.put("dns_name", server.getName());
                    // The server fields come from the server ConnectionHelper picked, not from the
                    // saved selection.
                    connect_data.put("origin_country", ApiManager.getApiManager().getOriginCountry());

                    // protocol preferences
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    // Missing preferences default to automatic protocol and normal connection
                    // type.
                    String pref_protocol = sharedPref.getString("pref_protocol", ConnectionHelper.CONNECTION_PROTOCOL_AUTO);
                    String pref_protocol_type = sharedPref.getString("pref_protocol_type", ConnectionHelper.CONNECTION_TYPE_NORMAL);

                    String protocol;
                    // Trace: type double gives DOUBLEVPN whatever pref_protocol holds; normal type
                    // with UDP gives API_PROTOCOL_UDP; normal type with auto or any unrecognised
                    // value gives the literal "AUTO".
                    if (pref_protocol_type.equals(ConnectionHelper.CONNECTION_TYPE_DOUBLE)) {
                        protocol = ConnectionHelper.API_PROTOCOL_DOUBLEVPN;
                    } else if (pref_protocol_type.equals(ConnectionHelper.CONNECTION_TYPE_ONION)) {
                        // onion has no protocol setting
                        protocol = ConnectionHelper.API_PROTOCOL_ONIONVPN;
                    } else {
                        if (pref_protocol.equals(ConnectionHelper.CONNECTION_PROTOCOL_TCP)) {
                            protocol = ConnectionHelper.API_PROTOCOL_TCP;
                        } else if (pref_protocol.equals(ConnectionHelper.CONNECTION_PROTOCOL_UDP)) {
                            protocol = ConnectionHelper.API_PROTOCOL_UDP;
                        } else {
                            protocol = "AUTO";
                        }
                    }

                    connect_data.put("protocol", protocol);

                    // The event is sent through the activity's tracker with the assembled
                    // connect_data object.
                    navigationActivity.track("usage", "session", "connect_data", connect_data);
                } catch (JSONException e) {
                    // A failed put is only printed; nothing is tracked for that attempt and the
                    // connection itself continues.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final boolean networkError) {
                // Posted to the UI thread because the error may arrive on another thread; if the
                // activity is gone nothing is shown.
                final NavigationActivity navigationActivity = getNavigationActivity();
                if (navigationActivity != null) {
                    navigationActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            navigationActivity.trackConnectionStatus("error");
                            // networkError picks the communication message; otherwise no matching
                            // server was found.
                            if (networkError) {
                                navigationActivity.showError(ConnectFragment.this.getString(R.string.main_view_communication_error));
                            } else {
                                navigationActivity.showError(ConnectFragment.this.getString(R.string.main_view_no_server_found));
                            }
                            // Returns the screen to the disconnected look and stops the connecting
                            // pulse.
                            setDisconnectedState();
                        }
                    });
                }
            }
        });
    }

    private void disconnectAction(int activityRequestCode, String message) {
        // Built before the extras; the activity's result comes back in onActivityResult under
        // activityRequestCode.
        Intent disconnectVPN = new Intent(getActivity(), DisconnectVPN.class);

        if (message != null) {
            // always show the dialog when a message is set
            disconnectVPN.putExtra("message", message);
            disconnectVPN.putExtra("skip_dialog", false);
        } else {
            // disconnect confirmation
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The preference defaults to true, so the dialog is skipped only if the user turned
            // confirmation off: true gives skip_dialog false, false gives true.
            boolean pref_disconnect_confirm = sharedPref.getBoolean("pref_disconnect_confirm", true);
            disconnectVPN.putExtra("skip_dialog", !pref_disconnect_confirm);
        }

        startActivityForResult(disconnectVPN, activityRequestCode);
    }

    @Override
    public void setConnectedVPN(String uuid) {

    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, final ConnectionStatus level, Intent intent) {
        // Callbacks can come from a non-UI thread, so all UI work is posted to the activity's UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // switch to new status
                if (!mIgnoreNextStatusMessage || (level != ConnectionStatus.UNKNOWN_LEVEL && level != ConnectionStatus.LEVEL_NOTCONNECTED)) {
                    mIgnoreNextStatusMessage = false;
                    mLastStatus = level;
                    setUiForStatus();

                    // Auth failure is not an off level, so the UI keeps the connecting look and
                    // also shows an error message.
                    if (level == ConnectionStatus.LEVEL_AUTH_FAILED) {
                        getNavigationActivity().showError(getString(R.string.main_view_vpn_connection_auth_failure));
                    }

                    Log.d("STATUS", state + " " + logmessage + " " + localizedResId + " " + level);
                } else {
                    // ignore current message
                    mIgnoreNextStatusMessage = false;
                }
            }
        });
    }

    private void setUiForStatus() {
        // Three-way mapping: off levels to disconnected, LEVEL_CONNECTED to connected, every other
        // level (auth failure included) to connecting.
        if (mLastStatus == ConnectionStatus.UNKNOWN_LEVEL || mLastStatus == ConnectionStatus.LEVEL_NOTCONNECTED) {
            setDisconnectedState();
        } else if (mLastStatus == ConnectionStatus.LEVEL_CONNECTED) {
            setConnectedState();
        } else {
            setConnectingState();
        }

        // set up location data
        SettingsManager settingsManager = SettingsManager.getSettingsManager();
        ConnectionSetting connectionSetting = settingsManager.getCurrentConnectionSetting();
        Server server = settingsManager.getLastConnectedServer();

        // Every type other than smart connect is shown as a manual selection.
        if (connectionSetting.getType() == ConnectionSetting.TYPE_SMART_CONNECT) {
            mTvMode.setText(getString(R.string.main_view_connections_type_smart));
        } else {
            mTvMode.setText(getString(R.string.main_view_connections_type_selection));
        }

        // The last connected server is shown only while connected and known; otherwise the saved
        // selection is shown, which also covers a connected state with no recorded server.
        if (mLastStatus == ConnectionStatus.LEVEL_CONNECTED && server != null) {
            // when connected show the current location

            mTvServer.setText(server.getCountry());
            mTvServerSubtitle.setText(server.getCity());
            mIvServer.setImageDrawable(Utils.getFlagDrawableForCountryCode(getActivity(), server.getCountryCode()));
        } else {
            // when not connected show the selected location
            if (connectionSetting.getType() == ConnectionSetting.TYPE_SMART_CONNECT) {
                // smart
                mTvServer.setText("Auto");
                mTvServerSubtitle.setText("Auto");
                mIvServer.setImageResource(R.drawable.flag_smart_location);
            } else {
                // country / city selection
                mTvServer.setText(connectionSetting.getCountryName());
                // A null city means a country-wide selection, shown as "Auto".
                mTvServerSubtitle.setText((connectionSetting.getCity() != null) ? connectionSetting.getCity() : "Auto");
                mIvServer.setImageDrawable(Utils.getFlagDrawableForCountryCode(getActivity(), connectionSetting.getCountryCode()));
            }
        }
    }

    /**
     * Disconnected look: background image at 35% height, arc at 45% top margin, logo hidden; the
     * pulse is stopped at the end.
     */
    private void setDisconnectedState() {
        setActionBar(R.color.disconnected, R.string.global_status_disconnected);
        mIvToggleConnection.setImageResource(R.drawable.btn_connect_default);
        mIvToggleConnectionBackgroundlines.setImageResource(R.drawable.btn_backgroundlines_default);
        mBarConnectionState.setBackgroundResource(R.color.disconnected);
        mTvConnectionState.setText(getString(R.string.main_view_vpn_is_off));

        ObjectAnimator anim1 = ViewPropertyObjectAnimator.animate(mIvBackgroundSpy).heightPercent(.35f).get();
        ObjectAnimator anim2 = ViewPropertyObjectAnimator.animate(mIvBackgroundArc).topMarginPercent(.45f).get();
        ObjectAnimator anim3 = ViewPropertyObjectAnimator.animate(mIvBackgroundLogo).alpha(0.0f).get();

        // Each animator is added with its own play call and none is chained, so all three run
        // together when the set starts.
        AnimatorSet set = new AnimatorSet();
        set.play(anim1);
        set.play(anim2);
        set.play(anim3);
        set.start();

        resetPulse();
    }

    /**
     * Connecting look, the only state that starts the pulse: background image at 25% height, arc
     * at 30% top margin, logo hidden.
     */
    private void setConnectingState() {
        setActionBar(R.color.connecting, R.string.global_status_connecting);
        mIvToggleConnection.setImageResource(R.drawable.btn_connect_default);
        mIvToggleConnectionBackgroundlines.setImageResource(R.drawable.btn_backgroundlines_default);
        mBarConnectionState.setBackgroundResource(R.color.connecting);
        mTvConnectionState.setText(getString(R.string.global_status_connecting));

        ObjectAnimator anim1 = ViewPropertyObjectAnimator.animate(mIvBackgroundSpy).heightPercent(.25f).get();
        ObjectAnimator anim2 = ViewPropertyObjectAnimator.animate(mIvBackgroundArc).topMarginPercent(.3f).get();
        ObjectAnimator anim3 = ViewPropertyObjectAnimator.animate(mIvBackgroundLogo).alpha(0.0f).get();

        AnimatorSet set = new AnimatorSet();
        set.play(anim1);
        set.play(anim2);
        set.play(anim3);
        set.start();

        preparePulse();
    }

    private void setConnectedState() {
        // Tracks "start" every time this runs, including when setUiForStatus redraws a recreated
        // view while connected.
        getNavigationActivity().trackConnectionStatus("start");

        // Connected look: active button images, background image at 25% height, arc at 5% top
        // margin, logo fully shown, pulse stopped.
        setActionBar(R.color.connected, R.string.global_status_connected);
        mIvToggleConnection.setImageResource(R.drawable.btn_connect_active);
        mIvToggleConnectionBackgroundlines.setImageResource(R.drawable.btn_backgroundlines_active);
        mBarConnectionState.setBackgroundResource(R.color.connected);
        mTvConnectionState.setText(getString(R.string.main_view_vpn_is_on));

        ObjectAnimator anim1 = ViewPropertyObjectAnimator.animate(mIvBackgroundSpy).heightPercent(.25f).get();
        ObjectAnimator anim2 = ViewPropertyObjectAnimator.animate(mIvBackgroundArc).topMarginPercent(.05f).get();
        ObjectAnimator anim3 = ViewPropertyObjectAnimator.animate(mIvBackgroundLogo).alpha(1.0f).get();

        AnimatorSet set = new AnimatorSet();
        set.play(anim1);
        set.play(anim2);
        set.play(anim3);
        set.start();

        resetPulse();
    }

    private void preparePulse() {
        // The tag guard keeps repeated connecting updates from stacking more pulse sets;
        // resetPulse clears it.
        if (mIvPulse1.getTag() == null) {

            // Each ring grows its scale by 0.23 while fading to fully transparent, then restarts
            // from the start values.
            ObjectAnimator animScale1 = ViewPropertyObjectAnimator.animate(mIvPulse1).scalesBy(0.23f).get();
            animScale1.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animScale1.setRepeatMode(ObjectAnimator.RESTART);

            ObjectAnimator animFade1 = ViewPropertyObjectAnimator.animate(mIvPulse1).alpha(0.0f).get();
            animFade1.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animFade1.setRepeatMode(ObjectAnimator.RESTART);

            ObjectAnimator animScale2 = ViewPropertyObjectAnimator.animate(mIvPulse2).scalesBy(0.23f).get();
            animScale2.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animScale2.setRepeatMode(ObjectAnimator.RESTART);
            // Start delays of 0, 666 and 1333 ms across a 2000 ms cycle space the three rings
            // about a third of a cycle apart; the delay applies only before the first run, so the
            // offset stays as they repeat.
            animScale2.setStartDelay(666);

            ObjectAnimator animFade2 = ViewPropertyObjectAnimator.animate(mIvPulse2).alpha(0.0f).get();
            animFade2.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animFade2.setRepeatMode(ObjectAnimator.RESTART);
            animFade2.setStartDelay(666);

            ObjectAnimator animScale3 = ViewPropertyObjectAnimator.animate(mIvPulse3).scalesBy(0.23f).get();
            animScale3.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animScale3.setRepeatMode(ObjectAnimator.RESTART);
            animScale3.setStartDelay(1333);

            ObjectAnimator animFade3 = ViewPropertyObjectAnimator.animate(mIvPulse3).alpha(0.0f).get();
            animFade3.setRepeatCount(ObjectAnimator.INFINITE);//our animation will repeat infinitely
            animFade3.setRepeatMode(ObjectAnimator.RESTART);
            animFade3.setStartDelay(1333);

            AnimatorSet set = new AnimatorSet();
            set.playTogether(animScale1, animFade1, animScale2, animFade2, animScale3, animFade3);
            // Duration set on the set applies to every child, so each ring's scale and fade both
            // take 2000 ms.
            set.setDuration(2000);
            set.setInterpolator(new LinearInterpolator());//our interpolator does not change speed
            set.start();
            // Stored on the first pulse view so resetPulse can find and cancel the set later.
            mIvPulse1.setTag(set);
        }
    }

    private void resetPulse() {
        // Cancelling stops the endlessly repeating animators, but the views keep whatever scale
        // and alpha they had, hence the explicit reset below.
        AnimatorSet set = (AnimatorSet)mIvPulse1.getTag();
        if (set != null) {
            set.cancel();
        }

        mIvPulse1.setAlpha(1.0f);
        mIvPulse1.setScaleX(1.0f);
        mIvPulse1.setScaleY(1.0f);

        mIvPulse2.setAlpha(1.0f);
        mIvPulse2.setScaleX(1.0f);
        mIvPulse2.setScaleY(1.0f);

        mIvPulse3.setAlpha(1.0f);
        mIvPulse3.setScaleX(1.0f);
        mIvPulse3.setScaleY(1.0f);

        // Clearing the tag lets the next connecting state start a new pulse.
        mIvPulse1.setTag(null);
    }

    /**
     * Colors the action bar with colorId and puts textId in the activity's status text view;
     * nothing happens when the fragment is not attached.
     */
    private void setActionBar(int colorId, int textId) {
        NavigationActivity navigationActivity = (NavigationActivity)getActivity();
        if (navigationActivity != null) {
            ActionBar actionBar = navigationActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(colorId)));
            }

            TextView statusTextView = navigationActivity.getStatusTextView();
            if (statusTextView != null) {
                statusTextView.setText(getResources().getString(textId));
            }
        }
    }
}
