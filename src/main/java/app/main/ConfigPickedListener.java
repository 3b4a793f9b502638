package app.main;

import com.synolix.gltv.OpenVPNActivity;

/**
 * Puts the path picked in the config picker into the screen's URL field.
 */
public class ConfigPickedListener {
    public ConfigPickedListener(OpenVPNActivity activity) {
    }

    public void onConfigPicked(String path) {
        OpenVPNActivity.confUrlEdit.setText(path);
    }
}
