/*
 * Stand-in for the OpenVPN engine's service interface: the one call the screen makes, and the
 * local Binder that the stand-in service hands back.
 */
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IOpenVPNServiceInternal {
    void stopVPN(boolean replaceConnection) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            return (IOpenVPNServiceInternal) binder;
        }
    }
}
