/*
 * Dialog button handler that, on Android 6.0 (API 23) and later, requests the runtime permission
 * for writing external storage with request code 1. Older versions grant it at install.
 */
package app.prefs;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;

import net.obdalin.timelog.Main;

public class PermissionRequestListener implements DialogInterface.OnClickListener {
    public final Main main;

    public PermissionRequestListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            main.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

}
