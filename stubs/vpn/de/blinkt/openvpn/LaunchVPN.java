/*
 * Stand-in for the OpenVPN engine's launcher activity. There is no tunnel: for a stored profile it
 * reports connecting and, a moment later, connected through VpnStatus, as the engine's service would.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    private static final int CONNECT_DELAY = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String uuid = getIntent().getStringExtra("de.blinkt.openvpn.shortcutProfileUUID");
        VpnProfile profile = ProfileManager.get(this, uuid);
        finish();

        if (profile == null) {
            VpnStatus.updateStateString("NOPROCESS", "No profile " + uuid, 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            return;
        }
        VpnStatus.updateStateString("CONNECTING", profile.mServerName, 0, ConnectionStatus.LEVEL_START);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                VpnStatus.setConnectedVPN(uuid);
                VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
            }
        }, CONNECT_DELAY);
    }
}
