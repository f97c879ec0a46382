package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Protocol;

public class ProtocolCancelListener implements DialogInterface.OnCancelListener {

    public final Protocol protocol;

    public ProtocolCancelListener(Protocol protocol) {

        this.protocol = protocol;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // Cancelling the dialog sets the same flag as pressing Cancel.
        protocol.cancelled = true;
    }
}
