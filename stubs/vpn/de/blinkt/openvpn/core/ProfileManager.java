/*
 * Stand-in for the OpenVPN engine's profile store: keeps the profiles of this process by uuid.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps profiles in memory only; the engine's store loads saved ones through the context.
 */
public class ProfileManager {
    private static ProfileManager sInstance;

    private final Map<String, VpnProfile> mProfiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new ProfileManager();
        return sInstance;
    }

    public synchronized void addProfile(VpnProfile profile) {
        mProfiles.put(profile.getUUIDString(), profile);
    }

    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        synchronized (manager) {
            return manager.mProfiles.get(uuid);
        }
    }
}
