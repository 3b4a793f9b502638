/*
 * Builds, but does not show, a list dialog of the .ovpn files lying directly in external storage,
 * sorted by path. The caller must set listener before a row is tapped, because the click handler
 * reads the field only at that moment.
 */
package app.main.picker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import app.main.ConfigPickedListener;

import com.javtv.ml.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Lists the .ovpn files in the device's external storage directory; choosing one hands its
 * absolute path to the listener.
 */
public class ConfigPickerDialog {
    public AlertDialog dialog;
    public ConfigPickedListener listener;

    public ConfigPickerDialog(Activity activity) {
        File[] found = Environment.getExternalStorageDirectory().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ovpn");
            }
        });
        // listFiles gives null when the directory can't be listed, so an empty array lets the
        // dialog still be built, with no rows.
        final File[] files = found == null ? new File[0] : found;
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.open_config)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // which is the tapped row's index, and names was filled in files' order,
                        // so the same index picks the matching file.
                        listener.onConfigPicked(files[which].getAbsolutePath());
                    }
                })
                .create();
    }
}
