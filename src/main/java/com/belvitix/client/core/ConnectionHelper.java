package com.belvitix.client.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belvitix.client.util.PingHelper;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Arrays;
import java.util.List;

/**
 * Picks a server for a connection setting and the protocol preferences, and stores the OpenVPN
 * profile built for it.
 */
public class ConnectionHelper {
    /** Values of the preference pref_protocol. */
    public static final String CONNECTION_PROTOCOL_AUTO = "auto";
    public static final String CONNECTION_PROTOCOL_TCP = "tcp";
    public static final String CONNECTION_PROTOCOL_UDP = "udp";
    /** Values of the preference pref_protocol_type. */
    public static final String CONNECTION_TYPE_NORMAL = "normal";
    public static final String CONNECTION_TYPE_ONION = "onion";
    public static final String CONNECTION_TYPE_DOUBLE = "double";
    /** Entries of a server's supportedProtocols. */
    public static final String API_PROTOCOL_TCP = "TCP";
    public static final String API_PROTOCOL_UDP = "UDP";
    public static final String API_PROTOCOL_DOUBLEVPN = "DOUBLEVPN";
    public static final String API_PROTOCOL_ONIONVPN = "ONIONVPN";

    private Context mContext;
    private ConnectionSetting mConnectionSetting;
    private Credentials mCredentials;

    public ConnectionHelper(Context context, ConnectionSetting connectionSetting, Credentials credentials) {
        mContext = context;
        mConnectionSetting = connectionSetting;
        mCredentials = credentials;
    }

    /**
     * The callbacks come off the UI thread. onError(true) means the server list could not be had,
     * onError(false) that no server matches or no profile could be built.
     */
    public void prepareConnection(final PrepareConnectionCallback callback) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        final String protocol = sharedPref.getString("pref_protocol", CONNECTION_PROTOCOL_AUTO);
        final String type = sharedPref.getString("pref_protocol_type", CONNECTION_TYPE_NORMAL);

        ApiManager.getApiManager().getServers(new ApiManager.GetServersCallback() {
            @Override
            public void onSuccess(List<Server> servers) {
                Server server = selectServer(servers, protocol, type);
                if (server == null) {
                    callback.onError(false);
                    return;
                }
                callback.onTrackSelectedServer(server);
                SettingsManager.getSettingsManager().setLastConnectedServer(server);

                VpnProfile vpnProfile = ProfileBuilder.buildProfile(server, mCredentials, protocol, type);
                if (vpnProfile == null) {
                    callback.onError(false);
                    return;
                }
                ProfileManager.getInstance(mContext).addProfile(vpnProfile);
                callback.onSuccess(vpnProfile.getUUIDString());
            }

            @Override
            public void onError() {
                callback.onError(true);
            }
        });
    }

    /**
     * The candidate with the lowest ping wins, the first in list order on a tie. Servers that
     * allow no ping count as unreachable.
     */
    private Server selectServer(List<Server> servers, String protocol, String type) {
        Server best = null;
        double bestPing = 0;
        for (Server server : servers) {
            if (!server.isVisible() || !matchesSetting(server) || !supports(server, protocol, type)) {
                continue;
            }
            double ping = server.isAllowPing() ? PingHelper.getPingHelper().pingNow(server.getName()) : Integer.MAX_VALUE;
            if (best == null || ping < bestPing) {
                best = server;
                bestPing = ping;
            }
        }
        return best;
    }

    private boolean matchesSetting(Server server) {
        if (mConnectionSetting.getType() == ConnectionSetting.TYPE_COUNTRY) {
            return server.getCountryCode().equals(mConnectionSetting.getCountryCode());
        }
        if (mConnectionSetting.getType() == ConnectionSetting.TYPE_CITY) {
            return server.getCountryCode().equals(mConnectionSetting.getCountryCode())
                    && server.getCity().equals(mConnectionSetting.getCity());
        }
        return true;
    }

    /**
     * Double and onion need their API protocol whatever pref_protocol says; the normal type needs
     * TCP or UDP when one is chosen, and anything on auto.
     */
    private boolean supports(Server server, String protocol, String type) {
        if (type.equals(CONNECTION_TYPE_DOUBLE)) {
            return server.canDoubleVPN();
        }
        if (type.equals(CONNECTION_TYPE_ONION)) {
            return server.canOnionVPN();
        }
        List<String> supportedProtocols = Arrays.asList(server.getSupportedProtocols());
        if (protocol.equals(CONNECTION_PROTOCOL_TCP)) {
            return supportedProtocols.contains(API_PROTOCOL_TCP);
        }
        if (protocol.equals(CONNECTION_PROTOCOL_UDP)) {
            return supportedProtocols.contains(API_PROTOCOL_UDP);
        }
        return true;
    }

    public interface PrepareConnectionCallback {
        void onSuccess(String uuid);

        void onTrackSelectedServer(Server server);

        void onError(boolean networkError);
    }
}
