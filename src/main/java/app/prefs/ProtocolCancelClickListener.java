/*
 * A dialog click callback bound to one Protocol activity. A click marks that activity as cancelled
 * through its public cancelled field.
 */
package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Protocol;

public class ProtocolCancelClickListener implements DialogInterface.OnClickListener {

    public final Protocol protocol;

    public ProtocolCancelClickListener(Protocol protocol) {

        this.protocol = protocol;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Cancel only raises the cancelled flag on protocol; no work happens here.
        protocol.cancelled = true;
    }
}
