/*
 * Base for the screen tests. boot builds a new Device for each test, stops any tunnel through the
 * service binder and empties the profile list. It also swaps Glide's GlideUrl loader for one that
 * records each requested URL in flagUrls and fetches nothing. After each test the device and its
 * panel stub are closed.
 */
package com.synolix.gltv;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the screen through the start's Device on a fresh process state: no tunnel up, no profile,
 * and the flag loads recorded instead of fetched.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {
    /**
     * The customer for whom the panel stub returns the four server entries. APP is stored as
     * appid.
     */
    static final String CUSTOMER = "1001";
    static final String APP = "7";

    final List<String> flagUrls = new ArrayList<>();
    Device device;

    Device boot(String ovpnUrl, String customerId) throws Exception {
        device = new Device(ovpnUrl, customerId, APP);
        // Resets the tunnel and the profile list so that a test starts with neither.
        IOpenVPNServiceInternal.Stub.asInterface(device.serviceBinder).stopVPN(false);
        ProfileManager.getInstance(device.app).getProfiles().clear();
        Glide.get(device.app).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl url, int width, int height) {
                        flagUrls.add(url.toStringUrl());
                        // A null fetcher means no image data is loaded; only the URL is kept.
                        return null;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
        return device;
    }

    VpnProfile launched() {
        // The screen imports its profile under the name "OTRVPN", so null here means nothing was
        // imported.
        return ProfileManager.getInstance(device.app).getProfileByName("OTRVPN");
    }

    String url(String path) {
        // Gives the stub's address on the port it picked at start, as the screen sees it.
        return "http://localhost:" + device.panel.port() + "/" + path;
    }

    @After
    public void close() {
        // device stays null when a test never called boot or boot threw before assigning it.
        if (device != null) {
            device.close();
        }
    }
}
