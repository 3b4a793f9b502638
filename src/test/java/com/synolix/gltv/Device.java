package com.synolix.gltv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.synolix.gltv.encryption.Encrypt;
import com.synolix.gltv.util.Config;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import panel.PanelServer;

/**
 * The device's part in running the VPN screen under Robolectric, for the start and the tests: the
 * panel stand-in, the values the rest of the app stores at login, the VPN service's binder, and
 * each activity the screen starts, with the lifecycle a device gives the screen beneath it.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = app.getSharedPreferences(Config.packageName, Context.MODE_PRIVATE);
    public final IBinder serviceBinder;
    public final PanelServer panel;
    private final AtomicInteger tasksRunning = new AtomicInteger();
    public ActivityController<OpenVPNActivity> screen;

    /** ovpnUrl null stores none; the other values are stored as the login would store them. */
    public Device(String ovpnUrl, String customerId, String appId) throws IOException {
        panel = new PanelServer(Paths.get("stubs", "panel", "data"), 0);
        Config.apiUrl = "http://localhost:" + panel.port() + "/";
        SharedPreferences.Editor login = prefs.edit().putString("customerid", customerId).putString("appid", appId);
        if (ovpnUrl != null) {
            login.putString("ovpn_url", Encrypt.encrypt(ovpnUrl));
        }
        login.commit();
        new File("/data/data").mkdirs();
        serviceBinder = Robolectric.setupService(OpenVPNService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), serviceBinder);
        // AsyncTasks still run on the pool's threads; this only counts those not yet done.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                tasksRunning.incrementAndGet();
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.run();
                        } finally {
                            tasksRunning.decrementAndGet();
                        }
                    }
                });
            }
        });
    }

    public OpenVPNActivity open() {
        screen = Robolectric.buildActivity(OpenVPNActivity.class).setup();
        settle();
        return screen.get();
    }

    /** Runs the main looper, and starts what the screen asks for, until no background work is left. */
    public void settle() {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                start(started);
            } else if (!busy()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            } else {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        throw new AssertionError("background work did not settle");
    }

    /** Volley requests not yet delivered, or a download task still running. */
    private boolean busy() {
        final int[] pending = {0};
        screen.get().requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                pending[0]++;
                return false;
            }
        });
        return pending[0] > 0 || tasksRunning.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        screen.pause();
        ActivityController<? extends Activity> started;
        try {
            started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).create();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (started.get().isFinishing()) {
            // Finished in onCreate, as LaunchVPN does: the screen beneath was never covered.
            started.destroy();
            screen.resume();
        } else {
            started.start().postCreate(null).resume().visible();
            screen.stop();
            if (screen.get().isFinishing()) {
                screen.destroy();
            }
            screen = (ActivityController<OpenVPNActivity>) started;
        }
    }

    public void close() {
        if (!screen.get().isDestroyed()) {
            screen.pause().stop().destroy();
        }
        panel.stop();
    }
}
