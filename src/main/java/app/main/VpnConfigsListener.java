/*
 * Forwards the raw body of a successful server list request, unchanged, to the screen's
 * handleConfigResponse, once Volley delivers the response.
 */
package app.main;

import com.android.volley.Response;
import com.synolix.gltv.OpenVPNActivity;

/**
 * Hands the panel's server list to the screen.
 */
public class VpnConfigsListener implements Response.Listener<String> {
    /**
     * The screen that receives every response this listener gets.
     */
    private final OpenVPNActivity activity;

    public VpnConfigsListener(OpenVPNActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(String response) {
        activity.handleConfigResponse(response);
    }
}
