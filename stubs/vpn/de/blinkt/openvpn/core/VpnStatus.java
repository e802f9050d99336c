/*
 * Stand-in for the OpenVPN engine's status hub: keeps the last state, hands it to each listener as it
 * is added, and passes later states and the connected profile on to the listeners.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the connected uuid on to listeners without keeping it, unlike the engine's hub, which
 * also records it as the last connected profile.
 */
public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    private static final List<StateListener> sListeners = new ArrayList<>();
    private static String sLastState = "NOPROCESS";
    private static String sLastMessage = "";
    private static int sLastResId = 0;
    private static ConnectionStatus sLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        if (!sListeners.contains(listener)) {
            sListeners.add(listener);
            listener.updateState(sLastState, sLastMessage, sLastResId, sLastLevel, null);
        }
    }

    public static synchronized void removeStateListener(StateListener listener) {
        sListeners.remove(listener);
    }

    public static synchronized void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        sLastState = state;
        sLastMessage = message;
        sLastResId = resId;
        sLastLevel = level;
        for (StateListener listener : new ArrayList<>(sListeners))
            listener.updateState(state, message, resId, level, null);
    }

    public static synchronized void setConnectedVPN(String uuid) {
        for (StateListener listener : new ArrayList<>(sListeners))
            listener.setConnectedVPN(uuid);
    }
}
