/*
 * Stand-in for the OpenVPN engine's VPN profile (the engine is not served and cannot run here):
 * a named profile with a fixed UUID that keeps the config text it was imported from.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public final String mName;
    public final String mConfig;
    public String mUsername;
    public String mPassword;
    public String mKeyPassword;
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name, String config) {
        mName = name;
        mConfig = config;
    }

    public UUID getUUID() {
        return mUuid;
    }
}
