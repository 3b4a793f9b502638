/*
 * Handles a failed server list request from Volley by only logging it with the error's stack
 * trace. The activity passed in is not kept.
 */
package app.main;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.synolix.gltv.OpenVPNActivity;

/**
 * Logs a server list request that failed.
 */
public class VpnConfigsErrorListener implements Response.ErrorListener {
    public VpnConfigsErrorListener(OpenVPNActivity activity) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e("XCIPTV_TAG", "OpenVPNActivity - vpn configs: ", error);
    }
}
