/*
 * Checks the rules the screen's jobs rest on: the order of Start's validation, how the auth type
 * picks the profile's credentials, panel answers with no usable entries, a saved selection winning
 * over the first entry, and the failure paths. Most tests end by checking what was saved or
 * imported, so that a failed path is seen to leave nothing behind.
 */
package com.synolix.gltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.javtv.ml.R;
import com.synolix.gltv.encryption.Encrypt;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error paths that the jobs of the VPN screen rest on. */
public class RulesTest extends ScreenCase {
    @Test
    public void startChecksStopBeforeAnythingIsSaved() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();

        // An empty URL is rejected first, with the error set on the URL field.
        screen.startButton.performClick();
        assertEquals(screen.getString(R.string.openvpn_url_required), OpenVPNActivity.confUrlEdit.getError());

        OpenVPNActivity.confUrlEdit.setText(url("configs/us.ovpn"));
        screen.yesRadio.performClick();
        OpenVPNActivity.passwordEdit.setText("wonder");
        // With Yes chosen, the username is checked before the password.
        screen.startButton.performClick();
        assertEquals(screen.getString(R.string.xc_username_empty), OpenVPNActivity.usernameEdit.getError());
        OpenVPNActivity.usernameEdit.setText("alice");
        OpenVPNActivity.passwordEdit.setText("");
        screen.startButton.performClick();
        assertEquals(screen.getString(R.string.xc_password_empty), OpenVPNActivity.passwordEdit.getError());

        // Clears the old error so the next assertion proves that the key-password check sets it
        // again.
        OpenVPNActivity.passwordEdit.setError(null);
        screen.pkpRadio.performClick();
        OpenVPNActivity.confUrlEdit.setText(url("configs/us.ovpn"));
        screen.startButton.performClick();
        assertEquals(screen.getString(R.string.xc_password_empty), OpenVPNActivity.passwordEdit.getError());

        device.settle();
        // Nothing was stored and nothing was imported, so every failed check returns before saving
        // or downloading.
        assertFalse(device.prefs.contains("ovpn_conf_url"));
        assertNull(launched());
    }

    @Test
    public void authTypeChoosesTheCredentialsThatReachTheProfile() throws Exception {
        boot(null, CUSTOMER);
        // Picking an entry restarts the screen, so later steps use device.screen.get() instead of
        // the first activity.
        device.open().listView.performItemClick(null, 2, 2);
        device.settle();
        OpenVPNActivity.usernameEdit.setText("typed-user");
        OpenVPNActivity.passwordEdit.setText("typed-key");
        device.screen.get().startButton.performClick();
        device.settle();
        VpnProfile keyPassword = launched();
        // The Tokyo entry's auth type passes the typed password only as the key password, and
        // leaves the profile's username and password null.
        assertEquals("typed-key", keyPassword.mKeyPassword);
        assertNull(keyPassword.mUsername);
        assertNull(keyPassword.mPassword);

        // The entry at index 3 is the London entry, which needs no credentials, so all three
        // profile fields stay null.
        device.screen.get().listView.performItemClick(null, 3, 3);
        device.settle();
        device.screen.get().startButton.performClick();
        device.settle();
        VpnProfile none = launched();
        assertTrue(none.mConfig.contains("remote gb.vpn.example.net"));
        assertNull(none.mUsername);
        assertNull(none.mPassword);
        assertNull(none.mKeyPassword);
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void panelAnswerWithoutSuccessOrWithoutEntries() throws Exception {
        // The stub answers customer "999" without success. The screen then shows a single
        // placeholder entry, labelled "VPN Config Not Found!" with state "0".
        boot(null, "999");
        OpenVPNActivity screen = device.open();

        assertEquals(1, screen.listView.getAdapter().getCount());
        assertEquals("VPN Config Not Found! (0)", screen.locationButton.getText());

        // The key is removed first, so the assertFalse below checks only this direct call to
        // handleConfigResponse.
        device.prefs.edit().remove("orvpn_config").commit();
        screen.handleConfigResponse("{\"success\":\"1\",\"vpnconfigs\":[]}");
        // A successful answer with an empty list leaves the adapter empty and saves no selection.
        assertEquals(0, screen.listView.getAdapter().getCount());
        assertFalse(device.prefs.contains("orvpn_config"));
    }

    @Test
    public void savedSelectionWinsOverTheFirstEntry() throws Exception {
        boot(null, CUSTOMER);
        // Saved orvpn_* prefs take the place of the panel's first entry. The "noup" auth type
        // hides the username row.
        device.prefs.edit().putString("orvpn_config", Encrypt.encrypt(url("configs/gb.ovpn")))
                .putString("orvpn_country", "GB").putString("orvpn_state", "London")
                .putString("orvpn_auth_type", "noup").commit();
        OpenVPNActivity screen = device.open();

        assertEquals("United Kingdom (London)", screen.locationButton.getText());
        assertEquals(url("configs/gb.ovpn"), OpenVPNActivity.confUrlEdit.getText().toString());
        assertEquals(View.GONE, OpenVPNActivity.usernameLayout.getVisibility());
        assertTrue(flagUrls.contains("https://www.countryflags.io/GB/flat/64.png"));
    }

    @Test
    public void failedDownloadShowsTheErrorDialog() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();
        // The stub has no file at this path, so the download fails.
        OpenVPNActivity.confUrlEdit.setText(url("configs/missing.ovpn"));

        screen.startButton.performClick();
        device.settle();

        assertErrorDialog(screen);
        assertNull(launched());
    }

    @Test
    public void missingProfileShowsTheErrorDialog() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();

        // connectVpn is called with no profile imported, since ScreenCase cleared the list, and
        // must show the same error dialog.
        screen.connectVpn();

        assertErrorDialog(screen);
        assertFalse(VpnStatus.isVPNActive());
    }

    @Test
    public void missingLocalFileStartsNothing() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();
        // A local path that doesn't exist launches nothing and leaves Start visible. No dialog is
        // asserted here.
        OpenVPNActivity.confUrlEdit.setText("/nonexistent/home.ovpn");

        screen.startButton.performClick();
        device.settle();

        assertNull(launched());
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(View.VISIBLE, screen.startButton.getVisibility());
    }

    @Test
    public void tunnelAlreadyUpShowsConnectedAtOnce() throws Exception {
        boot(null, CUSTOMER);
        // The state is set before open, so the screen must show it as soon as it is created:
        // connected text, Start hidden and the location button disabled.
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        OpenVPNActivity screen = device.open();

        assertEquals(screen.getString(R.string.vpn_connected), screen.statusText.getText());
        assertEquals(View.GONE, screen.startButton.getVisibility());
        assertFalse(screen.locationButton.isEnabled());
    }

    private void assertErrorDialog(OpenVPNActivity screen) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is read from the dialog's own layout through the txt_title_xd id.
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.vpn_unable_to_download_config),
                ((TextView) dialog.findViewById(R.id.txt_title_xd)).getText());
    }
}
