/*
 * Stand-in for the OpenVPN engine's service: no tunnel runs here, so stopping one reports
 * "NOPROCESS" through VpnStatus.
 */
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private final IOpenVPNServiceInternal.Stub binder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void stopVPN(boolean replaceConnection) {
            VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
