package com.synolix.gltv.util;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class VpnHelper {
    /**
     * The country's name for a two-letter ISO code, otherwise the value as it is.
     */
    public static String countryName(String country) {
        if (country.length() == 2) {
            return new Locale("", country).getDisplayCountry();
        }
        return country;
    }

    /**
     * Imports the OpenVPN config read from the stream as a profile named name.
     */
    public static void importProfile(InputStream inputStream, Context context, String name) throws IOException {
        ByteArrayOutputStream config = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                config.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        ProfileManager.getInstance(context).addProfile(new VpnProfile(name, config.toString(StandardCharsets.UTF_8.name())));
    }
}
