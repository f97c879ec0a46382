/*
 * Ends an export on request: it dismisses the export's progress dialog if one exists, then shows
 * the message as a long toast unless the message is empty.
 */
package app.prefs;

import android.widget.Toast;

import net.obdalin.timelog.Export;

public class ExportDoneRunnable implements Runnable {
    public final Export export;
    public final String message;

    @Override
    public void run() {
        if (export.progressDialog != null) {
            export.progressDialog.dismiss();

        }

        if (message.length() > 0) {
            Toast.makeText(export, message, Toast.LENGTH_LONG).show();
        }

    }

    public ExportDoneRunnable(Export export, String message) {
        this.export = export;
        this.message= message;

    }

}
