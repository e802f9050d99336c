/*
 * Checks how ConnectionHelper turns a location choice plus the protocol and connection-type
 * preferences into a saved VPN profile. serveServers restarts the backend over a temporary folder
 * holding a custom server list, then recreates the SettingsManager and ApiManager singletons on
 * top of it. prepare writes the two preferences, runs prepareConnection and blocks until a
 * callback completes a future with a profile summary or an error string. Each result therefore
 * depends on the preferences written just before that call.
 */
package com.belvitix.client.core;

import static org.junit.Assert.*;

import com.belvitix.client.AppTest;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionHelperTest extends AppTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void serveServers(String serversJson) throws Exception {
        Path data = tmp.newFolder().toPath();
        Files.writeString(data.resolve("servers.json"), serversJson);
        Files.copy(Paths.get("stubs/api/origins.txt"), data.resolve("origins.txt"));
        // The old backend must stop before the new one starts, since both take their port from
        // R.string.api_url.
        backend.stop();
        startBackend(data);
        SettingsManager.createInstance(app);
        ApiManager.createInstance(app);
    }

    /** The built profile's server, protocol, port and user, or the error. */
    private String prepare(int type, String countryCode, String city, String protocol, String connectionType) throws Exception {
        setPref("pref_protocol", protocol);
        setPref("pref_protocol_type", connectionType);
        // The future carries the callback's outcome back to the test thread, which waits at most
        // 15 seconds in get; a missing callback fails the test with a TimeoutException.
        CompletableFuture<String> result = new CompletableFuture<>();
        ConnectionSetting setting = new ConnectionSetting(type, countryCode, null, city);
        new ConnectionHelper(app, setting, new Credentials("alice", "secret")).prepareConnection(new ConnectionHelper.PrepareConnectionCallback() {
            @Override
            public void onSuccess(String uuid) {
                VpnProfile p = ProfileManager.get(app, uuid);
                result.complete(p.mServerName + (p.mUseUdp ? " udp " : " tcp ") + p.mServerPort + " " + p.mUsername);
            }

            @Override
            public void onTrackSelectedServer(Server server) {
            }

            @Override
            public void onError(boolean networkError) {
                // The flag tells an unreadable server list ("error true") apart from a list with
                // no matching server ("error false").
                result.complete("error " + networkError);
            }
        });
        return result.get(15, TimeUnit.SECONDS);
    }

    @Test
    public void picksTheMatchingServerWithTheLowestPing() throws Exception {
        // The stand-in's servers in reverse order, only New York (127.0.0.21) allowing pings
        JSONArray servers = new JSONArray(Files.readString(Paths.get("stubs/api/servers.json")));
        JSONArray reversed = new JSONArray();
        for (int i = servers.length() - 1; i >= 0; i--) {
            JSONObject server = servers.getJSONObject(i);
            // JSONObject.put returns the same object, so each server is changed in place and
            // appended. Reversing the order checks that the choice is not simply the first entry.
            reversed.put(server.put("allowPing", server.getString("ip").equals("127.0.0.21")));
        }
        serveServers(reversed.toString());

        int smart = ConnectionSetting.TYPE_SMART_CONNECT, country = ConnectionSetting.TYPE_COUNTRY, city = ConnectionSetting.TYPE_CITY;
        // Smart connect with auto protocol lands on the only pingable server, over udp.
        assertEquals("127.0.0.21 udp 1194 alice@belvitix", prepare(smart, null, null, "auto", "normal"));
        assertEquals("127.0.0.23 tcp 1195 alice@belvitix", prepare(smart, null, null, "tcp", "onion"));
        assertEquals("127.0.0.13 udp 1196 alice@belvitix", prepare(smart, null, null, "auto", "double"));
        assertEquals("127.0.0.11 tcp 1194 alice@belvitix", prepare(country, "DE", null, "tcp", "normal"));
        assertEquals("127.0.0.22 udp 1194 alice@belvitix", prepare(city, "US", "Los Angeles", "udp", "normal"));
        // Los Angeles is served over udp, as the line above shows, but not over tcp, so this is a
        // no-match error rather than a network error.
        assertEquals("error false", prepare(city, "US", "Los Angeles", "tcp", "normal"));
        assertEquals("error false", prepare(country, "SG", null, "auto", "normal"));
        assertEquals("error false", prepare(city, "US", "Tokyo", "auto", "normal"));
    }

    @Test
    public void anUnreadableServerListIsANetworkError() throws Exception {
        // An entry with only an id cannot be read as a server, which counts as a network error.
        serveServers("[{\"id\": 1}]");
        assertEquals("error true", prepare(ConnectionSetting.TYPE_SMART_CONNECT, null, null, "auto", "normal"));
    }
}
