/*
 * Stand-in for the OpenVPN engine's status hub: the last state, handed to every listener, and to
 * a listener added later at once.
 */
package de.blinkt.openvpn.core;

import android.content.Intent;

import java.util.ArrayList;

public class VpnStatus {
    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, Intent intent);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final ArrayList<StateListener> stateListeners = new ArrayList<>();
    private static final ArrayList<ByteCountListener> byteCountListeners = new ArrayList<>();
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        listener.updateState(lastState, lastMessage, 0, lastLevel, null);
    }

    public static synchronized void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.add(listener);
    }

    public static synchronized void removeByteCountListener(ByteCountListener listener) {
        byteCountListeners.remove(listener);
    }

    public static synchronized boolean isVPNActive() {
        return lastLevel == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static synchronized void updateStateString(String state, String message, ConnectionStatus level) {
        lastState = state;
        lastMessage = message;
        lastLevel = level;
        for (StateListener listener : new ArrayList<>(stateListeners)) {
            listener.updateState(state, message, 0, level, null);
        }
    }
}
