/*
 * Stand-in for the OpenVPN engine's profile store: the imported profiles, in memory, one store
 * per process.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.Collection;

public class ProfileManager {
    private static ProfileManager instance;
    private final ArrayList<VpnProfile> profiles = new ArrayList<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles;
    }

    public void addProfile(VpnProfile profile) {
        profiles.add(profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile);
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles) {
            if (profile.mName.equals(name)) {
                return profile;
            }
        }
        return null;
    }

    public VpnProfile get(String uuid) {
        for (VpnProfile profile : profiles) {
            if (profile.getUUID().toString().equals(uuid)) {
                return profile;
            }
        }
        return null;
    }
}
