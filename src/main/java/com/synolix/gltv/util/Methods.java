package com.synolix.gltv.util;

import android.util.Log;

public class Methods {
    /**
     * Logs that a config download is starting or has failed.
     */
    public static void notifyDownload() {
        Log.d("XCIPTV_TAG", "OpenVPNActivity - config download");
    }
}
