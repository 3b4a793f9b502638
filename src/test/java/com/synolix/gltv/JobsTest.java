/*
 * Checks each job of the VPN screen end to end. Each test boots a Device with either a stored
 * ovpn_url of "no" (manual form) or none (automatic location list), then opens the screen and
 * drives its views. It then calls device.settle so that Volley requests, download tasks and
 * started activities finish before it asserts on views, prefs and the imported profile. Stored
 * secrets are compared through Encrypt.decrypt because the screen keeps them encrypted.
 */
package com.synolix.gltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.javtv.ml.R;
import com.synolix.gltv.encryption.Encrypt;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** One test for each job of the VPN screen, through OpenVPNActivity as the program joins it. */
public class JobsTest extends ScreenCase {
    @Test
    public void opensManualFormWithSavedFieldsDecrypted() throws Exception {
        boot("no", CUSTOMER);
        // Prefs are written before open so the screen reads them while it is created. "Private Key
        // Password" selects the key-password radio, which shows the password row but hides the
        // username row.
        device.prefs.edit().putString("rbg_auth", "Private Key Password").putString("ovpn_auto", "on")
                .putString("ovpn_conf_url", Encrypt.encrypt("http://vpn.example/a.ovpn"))
                .putString("ovpn_password", Encrypt.encrypt("secret")).commit();
        OpenVPNActivity screen = device.open();

        // In manual mode the location picker is hidden, while the URL field and the file picker
        // button are shown.
        assertEquals(View.GONE, screen.locationHolder.getVisibility());
        assertEquals(View.VISIBLE, screen.urlLayout.getVisibility());
        assertEquals(View.VISIBLE, screen.openConfigButton.getVisibility());
        assertEquals(View.VISIBLE, screen.credentialsUppLayout.getVisibility());
        assertTrue(screen.pkpRadio.isChecked());
        // The credential layouts and edit fields are static on the activity, so they are read
        // through the class and not through screen.
        assertEquals(View.GONE, OpenVPNActivity.usernameLayout.getVisibility());
        assertEquals(View.VISIBLE, OpenVPNActivity.passwordLayout.getVisibility());
        assertEquals("http://vpn.example/a.ovpn", OpenVPNActivity.confUrlEdit.getText().toString());
        assertEquals("secret", OpenVPNActivity.passwordEdit.getText().toString());
        assertTrue(screen.onOffSwitch.isChecked());
    }

    @Test
    public void automaticModeFillsTheListFromThePanel() throws Exception {
        // With no ovpn_url stored, the screen fetches the customer's server list from the panel
        // stub and shows the location picker.
        boot(null, CUSTOMER);
        OpenVPNActivity screen = device.open();

        assertEquals(View.VISIBLE, screen.locationHolder.getVisibility());
        assertEquals(View.GONE, screen.urlLayout.getVisibility());
        assertEquals(View.GONE, screen.openConfigButton.getVisibility());
        // The stub's data for this customer holds four entries, and the one at index 2 is the
        // Tokyo entry.
        assertEquals(4, screen.listView.getAdapter().getCount());
        assertEquals("Japan (Tokyo)", ((TextView) screen.listView.getAdapter().getView(2, null, screen.listView)).getText());
        // With no saved selection, the first entry becomes current. Its config URL fills the
        // field, its username fills the credentials, and the URL is saved encrypted under
        // orvpn_config.
        assertEquals("United States (California)", screen.locationButton.getText());
        assertEquals(url("configs/us.ovpn"), OpenVPNActivity.confUrlEdit.getText().toString());
        assertEquals("vpnuser", OpenVPNActivity.usernameEdit.getText().toString());
        assertEquals(url("configs/us.ovpn"), Encrypt.decrypt(device.prefs.getString("orvpn_config", null)));
        // ScreenCase replaces Glide's URL loader, so the flag load is only recorded here and never
        // fetched.
        assertTrue(flagUrls.contains("https://www.countryflags.io/US/flat/64.png"));
    }

    @Test
    public void pickingALocationSavesItAndRestartsTheScreen() throws Exception {
        boot(null, CUSTOMER);
        OpenVPNActivity first = device.open();
        // The location button opens listHolder, and the close button hides it again.
        first.locationButton.performClick();
        assertEquals(View.VISIBLE, first.listHolder.getVisibility());
        first.closeListButton.performClick();
        assertEquals(View.GONE, first.listHolder.getVisibility());

        first.locationButton.performClick();
        // Choosing an entry saves its country and password, then makes the screen start a new copy
        // of itself. settle hands that start to Device.start, which destroys the first activity
        // because it finished and moves device.screen to the new one.
        first.listView.performItemClick(null, 2, 2);
        device.settle();

        assertEquals("JP", device.prefs.getString("orvpn_country", null));
        assertEquals("keypass", Encrypt.decrypt(device.prefs.getString("orvpn_password", null)));
        assertTrue(first.isDestroyed());
        OpenVPNActivity restarted = device.screen.get();
        // The restarted screen must be a different instance that shows the saved entry, with its
        // list closed.
        assertNotEquals(first, restarted);
        assertEquals("Japan (Tokyo)", restarted.locationButton.getText());
        assertEquals(url("configs/jp.ovpn"), OpenVPNActivity.confUrlEdit.getText().toString());
        assertEquals(View.GONE, restarted.listHolder.getVisibility());
    }

    @Test
    public void authChoiceIsStoredAndShowsItsFields() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();

        // Each radio click writes its label to rbg_auth at once. Yes shows both credential rows,
        // the key-password choice shows only the password row, and No hides the password row.
        screen.yesRadio.performClick();
        assertEquals("Yes", device.prefs.getString("rbg_auth", null));
        assertEquals(View.VISIBLE, OpenVPNActivity.usernameLayout.getVisibility());
        assertEquals(View.VISIBLE, OpenVPNActivity.passwordLayout.getVisibility());
        screen.pkpRadio.performClick();
        assertEquals("Private Key Password", device.prefs.getString("rbg_auth", null));
        assertEquals(View.GONE, OpenVPNActivity.usernameLayout.getVisibility());
        assertEquals(View.VISIBLE, OpenVPNActivity.passwordLayout.getVisibility());
        screen.noRadio.performClick();
        assertEquals("No", device.prefs.getString("rbg_auth", null));
        assertEquals(View.GONE, OpenVPNActivity.passwordLayout.getVisibility());
    }

    @Test
    public void autoConnectSwitchIsStored() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();

        // The switch stores "on" or "off" as soon as it changes, without Start being pressed.
        screen.onOffSwitch.setChecked(true);
        assertEquals("on", device.prefs.getString("ovpn_auto", null));
        screen.onOffSwitch.setChecked(false);
        assertEquals("off", device.prefs.getString("ovpn_auto", null));
    }

    @Test
    public void startWithAConfigUrlSavesDownloadsAndLaunches() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();
        screen.yesRadio.performClick();
        OpenVPNActivity.confUrlEdit.setText(url("configs/de.ovpn"));
        OpenVPNActivity.usernameEdit.setText("alice");
        OpenVPNActivity.passwordEdit.setText("wonder");

        // Start saves the URL and credentials encrypted, downloads the config from the stub and
        // imports it as the profile that launched() finds. The typed username and password reach
        // that profile.
        screen.startButton.performClick();
        device.settle();

        String stored = device.prefs.getString("ovpn_username", null);
        // Checks that the stored username is not the plain text before it checks that it decrypts
        // back.
        assertNotEquals("alice", stored);
        assertEquals("alice", Encrypt.decrypt(stored));
        assertEquals(url("configs/de.ovpn"), Encrypt.decrypt(device.prefs.getString("ovpn_conf_url", null)));
        VpnProfile profile = launched();
        assertTrue(profile.mConfig.contains("remote de.vpn.example.net"));
        assertEquals("alice", profile.mUsername);
        assertEquals("wonder", profile.mPassword);
        // The screen shows the connected string once the launch activity has run during settle.
        assertEquals(screen.getString(R.string.vpn_connected), screen.statusText.getText());
    }

    @Test
    public void startWithALocalFileImportsIt() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();
        File config = File.createTempFile("local", ".ovpn");
        Files.write(config.toPath(), "client\nremote local.vpn.example.net 1194\n".getBytes());
        // A path to an existing local file is imported from disk without a download, so the
        // profile's config must equal the file's bytes exactly.
        OpenVPNActivity.confUrlEdit.setText(config.getPath());

        screen.startButton.performClick();
        device.settle();

        assertEquals("client\nremote local.vpn.example.net 1194\n", launched().mConfig);
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void automaticStartLaunchesTheSelectedEntryWithItsCredentials() throws Exception {
        boot(null, CUSTOMER);
        OpenVPNActivity screen = device.open();

        // In automatic mode Start ignores the empty fields and uses the selected entry's
        // credentials from the panel data.
        screen.startButton.performClick();
        device.settle();

        VpnProfile profile = launched();
        assertTrue(profile.mConfig.contains("remote us.vpn.example.net"));
        assertEquals("vpnuser", profile.mUsername);
        assertEquals("vpnpass", profile.mPassword);
        assertTrue(VpnStatus.isVPNActive());
    }

    @Test
    public void openConfigPutsThePickedFileIntoTheUrlField() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        File config = new File(storage, "home.ovpn");
        Files.write(config.toPath(), "client\n".getBytes());
        // notes.txt must be filtered out, so the picker lists only home.ovpn.
        Files.write(new File(storage, "notes.txt").toPath(), "x".getBytes());

        screen.openConfigButton.performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(1, shadowOf(picker).getItems().length);
        // Tapping the row goes through ConfigPickedListener and writes the file's absolute path
        // into the URL field.
        shadowOf(picker).clickOnItem(0);

        assertEquals(config.getAbsolutePath(), OpenVPNActivity.confUrlEdit.getText().toString());
    }

    @Test
    public void stopDisconnectsThroughTheBoundService() throws Exception {
        boot(null, CUSTOMER);
        OpenVPNActivity screen = device.open();
        screen.startButton.performClick();
        device.settle();
        // While connected the screen hides the credential rows, and Stop must bring them back.
        assertEquals(View.GONE, OpenVPNActivity.usernameLayout.getVisibility());

        // Stop reaches the VPN service through the binder that Device registered for bindService.
        screen.stopButton.performClick();

        assertEquals("DISCONNECTED", screen.statusText.getText());
        assertFalse(VpnStatus.isVPNActive());
        assertEquals(View.VISIBLE, OpenVPNActivity.usernameLayout.getVisibility());
    }

    @Test
    public void stateDisplayFollowsTheTunnel() throws Exception {
        boot("no", CUSTOMER);
        OpenVPNActivity screen = device.open();

        // Calling VpnStatus directly drives the screen's state display with no real tunnel.
        // CONNECTED gives green text, a Disconnect label and a hidden Start button.
        VpnStatus.updateStateString("CONNECTED", "", ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(screen.getString(R.string.vpn_connected), screen.statusText.getText());
        assertEquals(Color.GREEN, screen.statusText.getCurrentTextColor());
        assertEquals("Disconnect", screen.stopButton.getText());
        assertEquals(View.GONE, screen.startButton.getVisibility());
        assertEquals(View.GONE, OpenVPNActivity.usernameLayout.getVisibility());

        // GET_CONFIG means a connection is under way: the text turns red, the stop button reads
        // Cancel and Start shows again.
        VpnStatus.updateStateString("GET_CONFIG", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("Please wait connecting...", screen.statusText.getText());
        assertEquals(Color.RED, screen.statusText.getCurrentTextColor());
        assertEquals("Cancel", screen.stopButton.getText());
        assertEquals(View.VISIBLE, screen.startButton.getVisibility());
        // NOPROCESS is shown as DISCONNECTED, and RECONNECTING is shown by its own name.
        VpnStatus.updateStateString("NOPROCESS", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("DISCONNECTED", screen.statusText.getText());
        VpnStatus.updateStateString("RECONNECTING", "", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertEquals("RECONNECTING", screen.statusText.getText());
    }

    @Test
    public void commandTextFillsTheFocusedFieldAndMovesOn() throws Exception {
        boot("no", CUSTOMER);
        device.open();
        device.screen.pause().resume();
        OpenVPNActivity.confUrlEdit.requestFocus();

        // setPackage limits the broadcast to this app's receivers. The screen puts commandText
        // into the focused field and then moves focus to the next one, username, which stays
        // empty.
        device.app.sendBroadcast(new Intent("OpenVPNActivity").putExtra("commandText", "http://vpn.example/b.ovpn")
                .setPackage(device.app.getPackageName()));
        device.settle();

        assertEquals("http://vpn.example/b.ovpn", OpenVPNActivity.confUrlEdit.getText().toString());
        assertEquals("", OpenVPNActivity.usernameEdit.getText().toString());
        assertTrue(OpenVPNActivity.usernameEdit.isFocused());
    }
}
