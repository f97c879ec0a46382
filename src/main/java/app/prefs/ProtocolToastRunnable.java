/*
 * Runnable that, when run, dismisses the Protocol's progress dialog if one is set and then shows
 * the message as a long toast, using the Protocol as the context; an empty message skips the
 * toast.
 */
package app.prefs;

import android.app.ProgressDialog;
import android.widget.Toast;

import net.obdalin.timelog.Protocol;

public class ProtocolToastRunnable implements Runnable {

    public final Protocol protocol;
    public final String message;

    public ProtocolToastRunnable(Protocol protocol, String message) {

        this.protocol = protocol;
        this.message = message;
    }

    @Override
    public void run() {

        ProgressDialog dialog = protocol.progressDialog;
        if (dialog != null) dialog.dismiss();
        if (message.length() > 0)
            Toast.makeText(protocol, message, Toast.LENGTH_LONG).show();
    }
}
