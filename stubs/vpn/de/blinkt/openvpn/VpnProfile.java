/*
 * Stand-in for the OpenVPN engine's profile (the engine itself needs a tunnel device and a native
 * OpenVPN binary, and no registry serves it). Holds what ConfigParser reads and what the app sets.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp = true;
    public String mCaFilename;
    public String mUsername;
    public String mPassword;
    public boolean mAllowLocalLAN = true;

    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
