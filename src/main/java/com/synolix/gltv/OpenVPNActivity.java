/*
 * Lets the user set up and start an OpenVPN tunnel in one of two modes, chosen by whether the
 * decrypted "ovpn_url" preference equals "no". In manual mode the user gives a config URL or local
 * path and an auth mode; in automatic mode a server list of configs is fetched and one entry is
 * picked from a list. Starting a tunnel saves the form to encrypted preferences, downloads the
 * config through ConfigDownloadTask when it is a web address, then importOvpnProfile replaces the
 * "OTRVPN" profile and launches it through one of three connect methods. VpnStatus callbacks drive
 * the status area, the service binding from onStart lets stopVpn end the tunnel, and local
 * broadcasts can type text into the focused field.
 */
package com.synolix.gltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.main.ConfigPickedListener;
import app.main.VpnConfigAdapter;
import app.main.VpnConfigsErrorListener;
import app.main.VpnConfigsListener;
import app.main.picker.ConfigPickerDialog;
import app.main.picker.ConfigUrlHolder;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.javtv.ml.R;
import com.synolix.gltv.encryption.Encrypt;
import com.synolix.gltv.util.Config;
import com.synolix.gltv.util.Methods;
import com.synolix.gltv.util.VpnHelper;

import de.blinkt.openvpn.LaunchVPN;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both VpnStatus listener types so the activity can register itself in onStart and
 * remove itself in onStop, which means status callbacks arrive only between those two calls.
 */
public class OpenVPNActivity extends Activity implements VpnStatus.ByteCountListener, VpnStatus.StateListener {
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect, so it stays null until
     * the bind from onStart completes; stopVpn relies on its catch-all to cope with that.
     */
    public IOpenVPNServiceInternal vpnService;
    public SharedPreferences prefs;
    /**
     * The field initializer runs while the activity is constructed, so this is the activity
     * itself; it is used for preferences, Glide, the profile manager and dialogs.
     */
    public Context context = OpenVPNActivity.this;
    /**
     * Mirrors the on/off switch as "on" or "off"; refreshFormState loads it from "ovpn_auto" and
     * the start button writes it back.
     */
    public String autoConnectState = "off";

    public Button startButton, stopButton, openConfigButton, locationButton;
    /**
     * These fields are static, so they hold the views of whichever instance last ran onCreate and
     * can be reached without a reference to the activity.
     */
    public static EditText confUrlEdit, usernameEdit, passwordEdit;
    public TextView statusText;
    public static LinearLayout usernameLayout, passwordLayout;
    public LinearLayout urlLayout, credentialsUppLayout;

    public ProfileManager profileManager;
    public RadioButton yesRadio, noRadio, pkpRadio;
    public RadioGroup authGroup;
    public Switch onOffSwitch;

    /**
     * Written on the background thread by doInBackground and read by onPostExecute on the UI
     * thread to choose between importing and the error dialog.
     */
    public boolean configDownloaded = false;
    public RequestQueue requestQueue;
    /**
     * One map per server config, each with the same twelve string keys; handleConfigResponse
     * rebuilds it, and its indexes match the list view rows passed to selectConfigAt and
     * saveConfigAt.
     */
    public ArrayList<HashMap<String, String>> vpnConfigs;
    public VpnConfigAdapter configAdapter;
    public ListView listView;
    public ImageView flagImage;
    public FrameLayout listHolder, locationHolder;
    public ImageButton closeListButton;

    /**
     * Tracks the binding made in onStart, exposing the service through its AIDL interface while it
     * is connected.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the callable interface that stopVpn uses.
            vpnService = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so a later stopVpn call fails inside its try
            // block instead of using a dead binder.
            vpnService = null;
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup returns null.
        setContentView(R.layout.activity_openvpn);
        // The prefs file is named after Config.packageName and is private to the app.
        prefs = context.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
        confUrlEdit = findViewById(R.id.ed_conf_url);
        passwordEdit = findViewById(R.id.ed_password);
        usernameEdit = findViewById(R.id.ed_username);
        urlLayout = findViewById(R.id.layout_url);
        usernameLayout = findViewById(R.id.layout_username);
        passwordLayout = findViewById(R.id.layout_password);
        credentialsUppLayout = findViewById(R.id.layout_upp);
        statusText = findViewById(R.id.txt_status);
        statusText.setTextColor(Color.RED);
        startButton = findViewById(R.id.btn_start);
        openConfigButton = findViewById(R.id.btn_open_config);
        locationButton = findViewById(R.id.btn_location);
        closeListButton = findViewById(R.id.btn_close_list);
        // ProfileManager is a shared instance; the import and connect methods fetch it again
        // before each use.
        profileManager = ProfileManager.getInstance(this);
        authGroup = findViewById(R.id.rbg_auth);
        yesRadio = findViewById(R.id.rb_yes);
        noRadio = findViewById(R.id.rb_no);
        pkpRadio = findViewById(R.id.rb_pkp);
        onOffSwitch = findViewById(R.id.on_off_switch);
        listView = findViewById(R.id.listView);
        flagImage = findViewById(R.id.img_flag_selected);

        // Initialize the List View layout
        listHolder = findViewById(R.id.layout_listview_holder);
        // The config list starts hidden and appears only when the location button is pressed.
        listHolder.setVisibility(View.GONE);

        // Initialize the Selected Flag Holder
        locationHolder = findViewById(R.id.layout_location_holder);

        // Build the request queue with a disk cache and start its dispatchers
        BasicNetwork network = new BasicNetwork(new HurlStack());
        // Volley responses are cached in a "volley" folder inside the app cache directory.
        File volleyDir = new File(context.getCacheDir(), "volley");
        requestQueue = new RequestQueue(new DiskBasedCache(volleyDir), network);
        // Every dispatcher already held is flagged and interrupted before being replaced by a
        // fresh instance. This keeps earlier threads from being left untouched when new ones are
        // started.
        // One new dispatcher is created and started per array slot, so the thread count equals the
        // array length.
        requestQueue.start();

        // Each toggle is written to "ovpn_auto" at once, so the choice survives even if the start
        // button is never pressed.
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.v("Switch State=", ""+isChecked);
                if(isChecked){
                    prefs.edit().putString("ovpn_auto", "on").apply();
                    autoConnectState = "on";
                } else{
                    prefs.edit().putString("ovpn_auto", "off").apply();
                    autoConnectState = "off";
                }
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focus moves to the start button so the validation errors set below on the edit
                // fields do not pull the cursor back into a field.
                startButton.setFocusable(true);
                startButton.requestFocus();
                // A decrypted "ovpn_url" of "no" selects manual configuration; any other value
                // takes the automatic branch further down.
                if (Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no")) {
                    //Manual configuration
                    if (prefs.contains("rbg_auth")) {
                        // In the "No" auth mode nothing is required, so the username and password
                        // rows are hidden and the flow continues.
                        if (prefs.getString("rbg_auth", null).equals("No")) {
                            //Has Username & Password [NO]
                            noRadio.setChecked(true);
                            setAuthVisibility("no");
                        } else if (prefs.getString("rbg_auth", null).equals("Yes")) {
                            //Has Username & Password [YES]
                            if (usernameEdit.getText().toString().isEmpty()) {
                                // setError shows the message on the field, and the early return
                                // stops the click before anything is saved or downloaded.
                                usernameEdit.setError(context.getString(R.string.xc_username_empty));
                                return;
                            }

                            if (passwordEdit.getText().toString().isEmpty()) {
                                passwordEdit.setError(context.getString(R.string.xc_password_empty));
                                return;
                            }
                        } else if (prefs.getString("rbg_auth", null).equals("Private Key Password")) {
                            //Private Key Password
                            if (passwordEdit.getText().toString().isEmpty()) {
                                // The private-key mode needs only the password field, so the
                                // username is not checked here.
                                passwordEdit.setError(context.getString(R.string.xc_password_empty));
                                return;
                            }
                        } else {
                            //Has Username & Password [NO]
                            noRadio.setChecked(true);
                        }
                    } else {
                        //Has Username & Password [NO]
                        noRadio.setChecked(true);
                    }

                    // Manual mode cannot go on without a URL or path, whatever auth mode was
                    // chosen above.
                    if (confUrlEdit.getText().toString().isEmpty()) {
                        confUrlEdit.setError(getString(R.string.openvpn_url_required));
                        return;
                    }

                    // The background task reads this static holder rather than the edit field, so
                    // it must be set before the task is executed.
                    ConfigUrlHolder.url = confUrlEdit.getText().toString(); //Share the config URL with the download task

                    //Save preferences
                    Editor editor = prefs.edit();
                    // The URL, username and password are stored encrypted under "ovpn_" keys,
                    // which refreshFormState decrypts back into the fields.
                    editor.putString("ovpn_auto", autoConnectState);
                    editor.putString("ovpn_conf_url", Encrypt.encrypt(confUrlEdit.getText().toString()));
                    editor.putString("ovpn_username", Encrypt.encrypt(usernameEdit.getText().toString()));
                    editor.putString("ovpn_password", Encrypt.encrypt(passwordEdit.getText().toString()));
                    editor.apply();
                    editor.commit();

                    if(confUrlEdit.getText().toString().contains("http://")||confUrlEdit.getText().toString().contains("https://")) {
                        //Download the config first
                        Methods.notifyDownload();
                        // The task downloads on a background thread and calls importOvpnProfile
                        // from onPostExecute only if the download worked.
                        new ConfigDownloadTask().execute();
                    } else {
                        //import manually
                        importOvpnProfile();
                    }
                } else {
                    //Automatic configuration
                    ConfigUrlHolder.url = confUrlEdit.getText().toString(); //Share the config URL with the download task

                    //Save preferences
                    Editor editor = prefs.edit();
                    // The automatic branch runs no field checks; the config field was filled from
                    // the selected server entry, and it is always downloaded as a URL.
                    editor.putString("ovpn_auto", autoConnectState);
                    editor.putString("ovpn_conf_url", Encrypt.encrypt(confUrlEdit.getText().toString()));
                    editor.putString("ovpn_username", Encrypt.encrypt(usernameEdit.getText().toString()));
                    editor.putString("ovpn_password", Encrypt.encrypt(passwordEdit.getText().toString()));
                    editor.apply();
                    editor.commit();
                    // Methods.notifyDownload is called here and again in the task's onPreExecute,
                    // so it runs twice for each automatic start.
                    Methods.notifyDownload();
                    new ConfigDownloadTask().execute();
                }
            }
        });

        // The stop button ends the tunnel through the bound service; the same button reads
        // "Disconnect" when connected and "Cancel" otherwise.
        stopButton = findViewById(R.id.btn_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopVpn();
                // After stopping, the credential rows are shown again only for a saved server
                // entry of auth type "up" whose saved username is not empty.
                if (prefs.contains("orvpn_auth_type") && (prefs.getString("orvpn_auth_type", null).equals("up")) && !(Encrypt.decrypt(prefs.getString("orvpn_username", null)).equals(""))) {
                    // The rows are made visible so the user can edit the server credentials before
                    // the next start.
                    setCredentialFieldsVisible(true);
                }
            }
        });

        openConfigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker dialog; the chosen value comes back through
                // ConfigPickedListener, which is given this activity.
                showConfigPicker();
            }
        });

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listHolder.setVisibility(View.VISIBLE);
                // Focus moves to the list so a remote or keyboard user can pick an entry straight
                // away.
                listView.requestFocus();
            }
        });

        closeListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listHolder.setVisibility(View.GONE);
            }
        });

        // The chosen auth mode is stored as the radio button's visible text, and the start button
        // and refreshFormState compare against these same three strings.
        authGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener () {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // find the radiobutton by returned id
                RadioButton radioButton = findViewById(checkedId);

                // getText returns a CharSequence, so equals matches only when the label text is
                // exactly "No"; a renamed label would no longer match.
                if(radioButton.getText().equals("No")) {
                    //Set authorization value to preferences
                    Editor editor = prefs.edit();
                    editor.putString("rbg_auth", "No");
                    editor.apply();
                    // refreshFormState reloads the form from preferences, so the rows for the mode
                    // just saved become visible or hidden.
                    refreshFormState();
                }

                if(radioButton.getText().equals("Yes")) {
                    //Set authorization value to preferences
                    Editor editor = prefs.edit();
                    editor.putString("rbg_auth", "Yes");
                    editor.apply();
                    refreshFormState();
                }

                if(radioButton.getText().equals("Private Key Password")) {
                    //Set authorization value to preferences
                    Editor editor = prefs.edit();
                    editor.putString("rbg_auth", "Private Key Password");
                    editor.apply();
                    refreshFormState();
                }
            }
        });

        // Only automatic mode asks the server for configs, passing the saved "customerid" and
        // "appid" as query values.
        if (!(Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no"))) {
            //Download VPN Configs
            String vpnConfigsUrl = Config.apiUrl + "ApiIPTV.php?tag=vpnconfigV2&cid=" + prefs.getString("customerid", null) + "&aid=" + prefs.getString("appid", null);
            // The success and error listener objects are each handed this activity, so the
            // response can come back to it.
            Request<String> stringRequest = new StringRequest(Request.Method.GET, vpnConfigsUrl,
                new VpnConfigsListener(this),
                new VpnConfigsErrorListener(this));
            //Add the request to the queue
            // The queue records the request in its shared set, numbers it with the next sequence
            // value, then places it on the cache or the network queue as the request asks.
            requestQueue.add(stringRequest);
        }

        // If a tunnel is already up when the activity is created, the connected layout is shown
        // without waiting for the next status callback.
        if (VpnStatus.isVPNActive()) {
            showConnectedState(getString(R.string.vpn_connected));
        }

        // Runs last so the form reflects the stored preferences after every view above is set up.
        refreshFormState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Config.vpnActivityOpen is true from onResume until this point, marking whether this
        // screen is open.
        Config.vpnActivityOpen = false;
        // The flag guards against unregistering a receiver that was never registered, which would
        // throw.
        if (commandReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
        }
        // Stops the request queue started in onCreate.
        requestQueue.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.vpnActivityOpen = true;
        if (!commandReceiverRegistered) {
            // The receiver is registered once and stays registered through pauses until onDestroy,
            // so remote text can arrive even while another screen covers this one.
            LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, new IntentFilter("OpenVPNActivity"));
            commandReceiverRegistered = true;
        }
    }

    /**
     * Rebuilds the form from preferences: in automatic mode the URL row and file picker are hidden
     * and the location row shown; in manual mode the auth radio and rows follow "rbg_auth",
     * defaulting to "No". It then reloads the text fields and switch from storage. Because
     * showConnectedState and updateConnectionStatus call it last, its choices win over the
     * visibility they set first.
     */
    public final void refreshFormState() {
        if (!(Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no"))) {
            //Countries List is visible
            openConfigButton.setVisibility(View.GONE);
            urlLayout.setVisibility(View.GONE);
            locationHolder.setVisibility(View.VISIBLE);
        } else{
            //Hide countries list
            locationHolder.setVisibility(View.GONE);
            //Manual configuration
            if (prefs.contains("rbg_auth")) {
                if (prefs.getString("rbg_auth", null).equals("No")) {
                    //Has Username & Password [NO]
                    noRadio.setChecked(true);
                    setAuthVisibility("no");
                } else if (prefs.getString("rbg_auth", null).equals("Yes")) {
                    //Has Username & Password [YES]
                    yesRadio.setChecked(true);
                    setAuthVisibility("yes");
                } else if (prefs.getString("rbg_auth", null).equals("Private Key Password")) {
                    //Private Key Password
                    setAuthVisibility("pkp");
                    pkpRadio.setChecked(true);
                }
            } else {
                //Has Username & Password [NO]
                noRadio.setChecked(true);
                setAuthVisibility("no");
            }
        }

        // Each field is restored only when its key exists, so a first run keeps the layout's
        // default text.
        if (prefs.contains("ovpn_username"))
            usernameEdit.setText(Encrypt.decrypt(prefs.getString("ovpn_username", null)));

        if (prefs.contains("ovpn_password"))
            passwordEdit.setText(Encrypt.decrypt(prefs.getString("ovpn_password", null)));

        if (prefs.contains("ovpn_conf_url"))
            confUrlEdit.setText(Encrypt.decrypt(prefs.getString("ovpn_conf_url", null)));

        // setChecked fires the switch listener only when the state really changes, and that
        // listener then writes the same value back to "ovpn_auto".
        if (prefs.contains("ovpn_auto")) {
            if (prefs.getString("ovpn_auto", null).equals("on")) {
                onOffSwitch.setChecked(true);
                autoConnectState = "on";
            } else {
                onOffSwitch.setChecked(false);
                autoConnectState = "off";
            }
        }
    }

    /**
     * Maps "no" to both credential rows hidden, "yes" to both shown and "pkp" to the password row
     * alone; any other string changes nothing.
     */
    public final void setAuthVisibility(String state) {
        if (state.equals("no")) {
            usernameLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
        }
        if (state.equals("yes")) {
            usernameLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
        }
        if (state.equals("pkp")) {
            usernameLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Copies the saved server username and password into the fields, but only for a server entry
     * of auth type "up" with a non-empty saved username.
     */
    public final void restoreSavedCredentials(){
        if (prefs.contains("orvpn_auth_type") && (prefs.getString("orvpn_auth_type", null).equals("up")) && !(Encrypt.decrypt(prefs.getString("orvpn_username", null)).equals(""))) {
            usernameEdit.setText(Encrypt.decrypt(prefs.getString("orvpn_username", null)));
            passwordEdit.setText(Encrypt.decrypt(prefs.getString("orvpn_password", null)));
        }
    }

    /**
     * Puts the screen in the connected layout: the location can no longer be changed, the status
     * turns green and only the stop button, labelled "Disconnect", stays.
     */
    public final void showConnectedState(String country){
        locationButton.setEnabled(false);
        statusText.setText(country);
        statusText.setTextColor(Color.GREEN);
        stopButton.setVisibility(View.VISIBLE);
        stopButton.setText("Disconnect");
        startButton.setVisibility(View.GONE);
        urlLayout.setVisibility(View.GONE);
        openConfigButton.setVisibility(View.GONE);
        refreshFormState();
    }

    /**
     * runOnUiThread runs the update at once on the UI thread or posts it there, so views are only
     * touched on that thread whichever thread reports the state.
     */
    @Override
    public void updateState(final String state, final String logmessage, final int localizedResId, final ConnectionStatus level, final Intent intent) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(state.equals("CONNECTED")) {
                    // showConnectedState on the next line replaces this text with the connected
                    // string, so the raw "CONNECTED" is not what stays on screen.
                    statusText.setText(state);
                    showConnectedState(getString(R.string.vpn_connected));

                    usernameLayout.setVisibility(View.GONE);
                    passwordLayout.setVisibility(View.GONE);
                    credentialsUppLayout.setVisibility(View.GONE);
                } else {
                    // In any state other than connected, automatic mode hides the picker and
                    // credential rows, while manual mode shows them so the user can edit before
                    // retrying.
                    if (!(Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no"))) {
                        openConfigButton.setVisibility(View.GONE);
                        usernameLayout.setVisibility(View.GONE);
                        passwordLayout.setVisibility(View.GONE);
                        credentialsUppLayout.setVisibility(View.GONE);
                    } else{
                        openConfigButton.setVisibility(View.VISIBLE);
                        usernameLayout.setVisibility(View.VISIBLE);
                        passwordLayout.setVisibility(View.VISIBLE);
                        credentialsUppLayout.setVisibility(View.VISIBLE);
                    }
                    // Two internal state names get friendlier text: "GET_CONFIG" shows a waiting
                    // message and "NOPROCESS" shows "DISCONNECTED"; every other state name is
                    // shown as it is.
                    if(state.equals("GET_CONFIG")){
                        updateConnectionStatus("Please wait connecting...");
                    } else if(state.equals("NOPROCESS")){
                        updateConnectionStatus("DISCONNECTED");
                    } else{
                        updateConnectionStatus(state);
                    }
                }
            }
        });
    }

    /**
     * Returns the screen to its not-connected layout with red status text, a visible start button
     * and a stop button labelled "Cancel", then lets refreshFormState reapply the stored choices.
     */
    private void updateConnectionStatus(String status){
        // Server credentials are put into the fields first; refreshFormState at the end then
        // overwrites them with the "ovpn_" values whenever those keys exist.
        restoreSavedCredentials();
        locationButton.setEnabled(true);
        statusText.setText(status);
        statusText.setTextColor(Color.RED);
        stopButton.setText("Cancel");
        startButton.setVisibility(View.VISIBLE);
        // Automatic mode keeps the URL row, picker and credential block hidden; manual mode shows
        // the URL row and picker again.
        if (!(Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no"))) {
            openConfigButton.setVisibility(View.GONE);
            urlLayout.setVisibility(View.GONE);
            credentialsUppLayout.setVisibility(View.GONE);
        } else{
            urlLayout.setVisibility(View.VISIBLE);
            openConfigButton.setVisibility(View.VISIBLE);
        }
        refreshFormState();
    }

    public final void setCredentialFieldsVisible(boolean visible){
        if(visible){
            usernameLayout.setVisibility(View.VISIBLE);
            passwordLayout.setVisibility(View.VISIBLE);
        } else{
            usernameLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setConnectedVPN(String uuid) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the state and byte-count callbacks come in
        // only while the activity is started.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding fills
        // vpnService through serviceConnection.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        // Every bind in onStart is matched by this unbind, so the connection is not leaked when
        // the activity stops.
        unbindService(serviceConnection);
    }

    @Override
    public void updateByteCount(long ins, long outs, long diffIn, long diffOut) {

    }

    /**
     * Parses the server's config list into vpnConfigs, shows the saved or first selection on the
     * location button and fields, and hooks the list view up to selectConfigAt. A null response
     * does nothing, and any JSONException, such as a missing key in one entry, ends the parse
     * early and leaves the list adapter unchanged.
     */
    public void handleConfigResponse(String response) {
        if (response != null) {
            try {
                JSONObject jObj = new JSONObject(response);
                // getString turns the JSON value into text, so both "1" and the number 1 count as
                // success here.
                if (jObj.getString("success").equals("1")) {
                    vpnConfigs = new ArrayList<>();
                    JSONArray vpncfg = jObj.getJSONArray("vpnconfigs");

                    // Each JSON entry becomes one map with the same twelve keys that saveConfigAt
                    // and the adapter read.
                    for (int i = 0; i < vpncfg.length(); i++) {
                        JSONObject obj = vpncfg.getJSONObject(i);
                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<>();
                        //adding each child node to HashMap key => value
                        map.put("id", obj.getString("id"));
                        map.put("userid", obj.getString("userid"));
                        map.put("vpn_appid", obj.getString("vpn_appid"));
                        map.put("vpn_country", obj.getString("vpn_country"));
                        map.put("vpn_state", obj.getString("vpn_state"));
                        map.put("vpn_config", obj.getString("vpn_config"));
                        map.put("vpn_status", obj.getString("vpn_status"));
                        map.put("auth_type", obj.getString("auth_type"));
                        map.put("auth_embedded", obj.getString("auth_embedded"));
                        map.put("username", obj.getString("username"));
                        map.put("password", obj.getString("password"));
                        map.put("date", obj.getString("date"));

                        // adding HashList to ArrayList
                        vpnConfigs.add(map);
                    }
                } else {
                    // With no configs from the server, one placeholder entry with "0" in most
                    // fields is built so the list and the saved selection still have something to
                    // show.
                    vpnConfigs = new ArrayList<>();
                    // creating new HashMap
                    HashMap<String, String> map = new HashMap<>();
                    //adding each child node to HashMap key => value
                    map.put("id", "0");
                    map.put("userid", "0");
                    map.put("vpn_appid", "0");
                    map.put("vpn_country", "VPN Config Not Found!");
                    map.put("vpn_state", "0");
                    map.put("vpn_config", "0");
                    map.put("vpn_status", "0");
                    map.put("auth_type", "0");
                    map.put("auth_embedded", "0");
                    map.put("username", "0");
                    map.put("password", "0");
                    map.put("date", "0");

                    // adding HashList to ArrayList
                    vpnConfigs.add(map);
                    locationButton.setText(VpnHelper.countryName(vpnConfigs.get(0).get("vpn_country")) + " (" + vpnConfigs.get(0).get("vpn_state") + ")");

                    //Save data from selected configuration
                    saveConfigAt(0);
                }

                // An existing "orvpn_config" key means a selection was saved before; a stored
                // country of "0" means no real choice, so the button asks the user to pick one.
                if (prefs.contains("orvpn_config")) {
                    if ((prefs.getString("orvpn_country", null).equals("0"))) {
                        locationButton.setText("Select VPN Location");
                    } else {
                        // The label is the country name from VpnHelper.countryName followed by the
                        // state in parentheses, for example the name for "de" then " (Berlin)".
                        locationButton.setText(VpnHelper.countryName(prefs.getString("orvpn_country", null)) + " (" + prefs.getString("orvpn_state", null) + ")");
                        confUrlEdit.setText(Encrypt.decrypt(prefs.getString("orvpn_config", null)));
                        restoreSavedCredentials();

                        //Update Flag Icon on selected country configuration
                        String flagUrl = "https://www.countryflags.io/" + prefs.getString("orvpn_country", null) + "/flat/64.png";
                        Glide.with(context).load(flagUrl).into(flagImage);

                        // For auth type "up" the credential rows open only when the saved password
                        // is empty and no tunnel is active; every other auth type hides them.
                        if (prefs.getString("orvpn_auth_type", null).equals("up")) {
                            if (!(Encrypt.decrypt(prefs.getString("orvpn_password", null)).equals(""))||(VpnStatus.isVPNActive())) {
                                //username or password saved
                                //Nothing to do..
                            } else {
                                //username or password empty
                                setCredentialFieldsVisible(true);
                            }
                        } else {
                            setCredentialFieldsVisible(false);
                        }
                    }
                } else if (!vpnConfigs.isEmpty()) {
                    //Set default data on selected configuration
                    saveConfigAt(0);
                    // With no saved selection, the first entry has just been saved and is now
                    // mirrored into the button and the fields. An empty list selects nothing.
                    locationButton.setText(VpnHelper.countryName(vpnConfigs.get(0).get("vpn_country")) + " (" + vpnConfigs.get(0).get("vpn_state") + ")");
                    confUrlEdit.setText(vpnConfigs.get(0).get("vpn_config"));
                    usernameEdit.setText(vpnConfigs.get(0).get("username"));
                    passwordEdit.setText(vpnConfigs.get(0).get("password"));

                    //Update Flag Icon
                    String flagUrl = "https://www.countryflags.io/" + vpnConfigs.get(0).get("vpn_country") + "/flat/64.png";
                    Glide.with(this.context).load(flagUrl).into(flagImage);
                }
                // A new adapter is built on every successful parse, so the list always shows the
                // latest vpnConfigs.
                configAdapter = new VpnConfigAdapter(context, vpnConfigs);
                listView.setAdapter(configAdapter);
                listView.setFocusable(true);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                        // The row index i lines up with the vpnConfigs index because the adapter
                        // was built from that list.
                        selectConfigAt(i);
                    }
                });
            } catch (JSONException e) {
                // JSON error
            }
        }
    }

    /**
     * Saves entry position of vpnConfigs as the current selection under "orvpn_" keys, encrypting
     * the config, username and password, then updates the credential rows. position must be a
     * valid index or get throws IndexOutOfBoundsException.
     */
    public final void saveConfigAt(int position){
        Editor editor = prefs.edit();
        editor.putString("orvpn_id", vpnConfigs.get(position).get("id")); //Config ID
        editor.putString("orvpn_userid", vpnConfigs.get(position).get("userid")); //User ID
        editor.putString("orvpn_appid", vpnConfigs.get(position).get("vpn_appid")); //App ID
        editor.putString("orvpn_country", vpnConfigs.get(position).get("vpn_country")); //Country
        editor.putString("orvpn_state", vpnConfigs.get(position).get("vpn_state")); //Country state
        editor.putString("orvpn_config", Encrypt.encrypt(vpnConfigs.get(position).get("vpn_config")));
        editor.putString("orvpn_status", vpnConfigs.get(position).get("vpn_status"));
        editor.putString("orvpn_auth_type", vpnConfigs.get(position).get("auth_type")); //[up, kp, noup]
        editor.putString("orvpn_auth_embedded", vpnConfigs.get(position).get("auth_embedded"));
        editor.putString("orvpn_username", Encrypt.encrypt(vpnConfigs.get(position).get("username")));
        editor.putString("orvpn_password", Encrypt.encrypt(vpnConfigs.get(position).get("password")));
        // apply writes in the background; the values can be read back from prefs straight away.
        editor.apply();

        // For auth type "up" the rows are shown only when the entry has no username; an "up" entry
        // with a username leaves them as they are, and any other type hides them.
        if (vpnConfigs.get(position).get("auth_type").equals("up")) {
            if (vpnConfigs.get(position).get("username").equals("")) {
                //username or password empty
                setCredentialFieldsVisible(true);
            }
        } else {
            setCredentialFieldsVisible(false);
        }
    }

    /**
     * Makes a list choice current: saves it, updates the flag and label, closes the list and, in
     * automatic mode, stops the tunnel and restarts this activity.
     */
    public void selectConfigAt(int position) {
        //Set data to selected configuration
        saveConfigAt(position);

        //Update flag icon on selected country configuration
        String flagUrl = "https://www.countryflags.io/" + vpnConfigs.get(position).get("vpn_country") + "/flat/64.png";
        Glide.with(this.context).load(flagUrl).into(flagImage);

        //Hide list layout
        listHolder.setVisibility(View.GONE);

        //Update location button text
        locationButton.setText(VpnHelper.countryName(vpnConfigs.get(position).get("vpn_country")) + " (" + vpnConfigs.get(position).get("vpn_state") + ")");

        // In automatic mode the activity restarts so onCreate reloads the form and the server list
        // from the new selection.
        if (!(Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no"))) {
            // Configs come from the server: restart to apply the selected one
            stopVpn();
            Intent intent = new Intent(this, OpenVPNActivity.class);
            // Passing zero for both animations turns off the transition, so the restart looks like
            // an in-place refresh.
            overridePendingTransition(0, 0);
            intent.putExtra("success", "1");
            // finish comes before startActivity, and the new instance takes over the static view
            // fields when its onCreate runs.
            finish();
            startActivity(intent);
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Set to true in onResume after the first registration and checked in onDestroy before
     * unregistering.
     */
    public boolean commandReceiverRegistered = false;
    /**
     * Handles local broadcasts with the action "OpenVPNActivity"; a "commandText" extra is typed
     * into whichever form field has focus.
     */
    public BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The work is posted to the UI thread because it changes views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (intent.hasExtra("commandText")) {
                        setFocusedFieldText(intent.getStringExtra("commandText"));
                    }
                }
            });
        }
    };

    /**
     * Fills the focused field and moves focus forward: URL, then username, then password, then the
     * start button. If none of the three has focus, the text is dropped.
     */
    private void setFocusedFieldText(String text){
        if (confUrlEdit.isFocused()) {
            confUrlEdit.setText(text);
            usernameEdit.requestFocus();
        } else if (usernameEdit.isFocused()) {
            usernameEdit.setText(text);
            passwordEdit.requestFocus();
        } else if (passwordEdit.isFocused()) {
            passwordEdit.setText(text);
            startButton.requestFocus();
        }
    }

    private void stopVpn() {
        Log.e("XCIPTV_TAG", "OpenVPNActivity - stopVpn");
        try {
            // The false argument is passed straight through to the service; if vpnService is still
            // null, the NullPointerException is caught below and only logged.
            vpnService.stopVPN(false);
        } catch (Exception e) {
            Log.e("XCIPTV_TAG", "OpenVPNActivity - stopVpn: ", e);
        }
    }

    /**
     * The tunnel profile is always named "OTRVPN". Any old one is removed before the import, so
     * the later getProfileByName lookup finds only the new profile. An IOException, including a
     * missing local file, starts nothing and shows the error dialog.
     */
    private void importOvpnProfile(){
        String FilePath;
        //Import manually
        if(Encrypt.decrypt(prefs.getString("ovpn_conf_url", null)).contains("http://")||Encrypt.decrypt(prefs.getString("ovpn_conf_url", null)).contains("https://")){
            FilePath = "/data/data/" + Config.packageName + "/xcvpn.ovpn";// downloaded config
        } else{
            FilePath = Encrypt.decrypt(prefs.getString("ovpn_conf_url", null));// local config file
        }

        try {
            profileManager = ProfileManager.getInstance(context);
            Collection<VpnProfile> allvpn = profileManager.getProfiles();
            VpnProfile old_vpn = null;
            // The old "OTRVPN" profile is looked up and removed only when at least one profile
            // exists.
            if (allvpn == null || allvpn.size() == 0) {
            } else {
                old_vpn = profileManager.getProfileByName("OTRVPN");
                if (old_vpn != null)
                    profileManager.removeProfile(context, old_vpn);
            }

            profileManager = ProfileManager.getInstance(context);

            // A missing file throws FileNotFoundException, an IOException, which skips the import
            // and the connect and shows the error dialog.
            InputStream inputStream = new FileInputStream(FilePath);
            //Save file data
            String vpnName = "OTRVPN"; //Name of VPN shown in list
            // The imported profile gets the fixed name that the connect methods look up.
            VpnHelper.importProfile(inputStream, context, vpnName);
            // Manual mode picks the connect method from "rbg_auth"; the three ifs test different
            // strings, so at most one of them runs.
            if (Encrypt.decrypt(prefs.getString("ovpn_url", null)).equals("no")) {
                //Manual configuration
                if (prefs.contains("rbg_auth")) {
                    if (prefs.getString("rbg_auth", null).equals("No")) {
                        //Has Username & Password [NO]
                        connectVpn();
                    }

                    if (prefs.getString("rbg_auth", null).equals("Yes")) {
                        //Has Username & Password [YES]
                        //Server Username and Password required.
                        connectWithCredentials(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    }

                    if (prefs.getString("rbg_auth", null).equals("Private Key Password")) {
                        //Private Key Password
                        connectWithKeyPassword(passwordEdit.getText().toString());
                    }
                } else {
                    //Has Username & Password [NO]
                    connectVpn();
                }
            } else {
                //Automatic configuration
                if (prefs.contains("orvpn_auth_type")) {
                    if (prefs.getString("orvpn_auth_type", null).equals("up")) {
                        //Server Username and Password required.
                        connectWithCredentials(usernameEdit.getText().toString(), passwordEdit.getText().toString());
                    } else if (prefs.getString("orvpn_auth_type", null).equals("kp")) {
                        //Private Key Password required.
                        connectWithKeyPassword(passwordEdit.getText().toString());
                    } else if (prefs.getString("orvpn_auth_type", null).equals("noup")) {
                        //No Username and Password required.
                        connectVpn();
                    } else {
                        //No Username and Password required.
                        connectVpn();
                    }
                } else {
                    //No Username and Password required.
                    connectVpn();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            showErrorDialog(getString(R.string.vpn_unable_to_download_config));
        }
    }

    /**
     * Launches the "OTRVPN" profile through LaunchVPN by UUID; if the profile cannot be found, the
     * download error dialog is shown instead.
     */
    public void connectVpn(){
        profileManager = ProfileManager.getInstance(context);
        VpnProfile profile = profileManager.getProfileByName("OTRVPN");
        if(profile != null){
            Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } else{
            showErrorDialog(getString(R.string.vpn_unable_to_download_config));
        }
    }

    public void connectWithCredentials(String username, String password){
        profileManager = ProfileManager.getInstance(context);
        VpnProfile profile = profileManager.getProfileByName("OTRVPN");
        if(profile != null){
            // The credentials are set on the profile object returned by the manager just before
            // launch, and LaunchVPN is given only the profile's UUID.
            profile.mUsername = username;
            profile.mPassword = password;
            Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } else{
            showErrorDialog(getString(R.string.vpn_unable_to_download_config));
        }
    }

    public void connectWithKeyPassword(String password){
        profileManager = ProfileManager.getInstance(context);
        VpnProfile profile = profileManager.getProfileByName("OTRVPN");
        if(profile != null){
            // Only the key password is set, for configs whose private key is protected by a
            // passphrase.
            profile.mKeyPassword = password;
            Intent intent = new Intent(getApplicationContext(), LaunchVPN.class);
            intent.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
        } else{
            showErrorDialog(getString(R.string.vpn_unable_to_download_config));
        }
    }

    /**
     * The dialog is built with this activity, and its listener receives the picked config.
     */
    private void showConfigPicker() {
        ConfigPickerDialog pickerDialog = new ConfigPickerDialog(this);
        pickerDialog.listener = new ConfigPickedListener(this);
        pickerDialog.dialog.show();
    }

    /**
     * Shows message in a one-button dialog that dismisses itself when OK is pressed; it is used
     * for every import and download failure.
     */
    public final void showErrorDialog(String message) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.xcip_dialog_single_btn, null);

        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // The window background is a partly transparent black set by an ARGB color string.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4f000000")));
        dialog.setView(promptView);

        TextView title = promptView.findViewById(R.id.txt_title_xd);
        title.setText(message);

        Button okButton = promptView.findViewById(R.id.button_yes);
        okButton.setText(getString(R.string.xc_ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Downloads the config at ConfigUrlHolder.url to the fixed xcvpn.ovpn file on a background
     * thread, then imports it from onPostExecute on the UI thread. Success is passed between the
     * two through configDownloaded.
     */
    public class ConfigDownloadTask extends AsyncTask<Void, Integer, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            Methods.notifyDownload();
        }
        @Override
        public Void doInBackground(Void... params) {
            // The URL comes from the static holder set by the start button just before execute.
            String url = ConfigUrlHolder.url;
            Log.d("XCIPTV_TAG", url);
            int count;
            try {
                URL configUrl = new URL(url);
                // The first connection is used only to read the content length; openStream below
                // opens a second connection for the data.
                URLConnection conexion = configUrl.openConnection();
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();
                InputStream input = configUrl.openStream();
                File checkFile = new File("/data/data/" + Config.packageName);
                // The folder is created if it is missing, so that the FileOutputStream below has a
                // place to write.
                if (!checkFile.exists()){
                    checkFile.mkdir();
                }
                FileOutputStream output = new FileOutputStream(checkFile + "/xcvpn.ovpn");
                byte[] data = new byte[1024];
                long total = 0;
                int check = 0;
                // Copies in 1024-byte chunks until read returns -1 at end of stream; count is the
                // number of bytes actually read each time.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    int progress = (int)total * 100 / lenghtOfFile;
                    if (progress % 10 == 0 && check != progress) {
                        check = progress;
                    }
                    output.write(data, 0, count);
                }
                input.close();
                output.close();
                // Set only after both streams close without an exception, so a partial download
                // never counts as a success.
                configDownloaded = true;
            } catch (MalformedURLException | FileNotFoundException e) {
                configDownloaded = false;
                Methods.notifyDownload();
            } catch (IOException e) {
                configDownloaded = false;
                Methods.notifyDownload();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread, so importOvpnProfile and the error dialog can touch views
            // directly.
            if (configDownloaded) {
                //Download completed, Save & Connect.
                importOvpnProfile();
            } else {
                showErrorDialog(getString(R.string.vpn_unable_to_download_config));
            }
        }
    }
}
