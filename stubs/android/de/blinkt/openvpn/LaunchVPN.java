/*
 * Stand-in for the OpenVPN engine's launch screen: no tunnel can be opened here, so it looks up
 * the profile by the UUID it is given and, where found, reports the tunnel up through VpnStatus.
 */
package de.blinkt.openvpn;

import android.app.Activity;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.EXTRA_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VpnProfile profile = ProfileManager.getInstance(this).get(getIntent().getStringExtra(EXTRA_KEY));
        if (profile != null) {
            VpnStatus.updateStateString("CONNECTED", profile.mName, ConnectionStatus.LEVEL_CONNECTED);
        }
        finish();
    }
}
