package com.synolix.gltv;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Opens the VPN screen as a device would, with the panel stand-in serving its list, then writes a
 * screenshot to target/ and prints the status line:
 * mvn -B test -Dtest=Start [-Dovpn_url=no] [-Dcustomerid=1001] [-Dappid=7]
 * ovpn_url "no" is manual mode; any other value, or none, is automatic mode.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void open() throws Exception {
        Device device = new Device(System.getProperty("ovpn_url"),
                System.getProperty("customerid", "1001"), System.getProperty("appid", "7"));
        OpenVPNActivity screen = device.open();
        View root = screen.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "openvpn-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        System.out.println("Status: " + screen.statusText.getText() + " | Location: " + screen.locationButton.getText());
        device.close();
    }
}
