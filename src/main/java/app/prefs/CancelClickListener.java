package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public final Main main;

    public CancelClickListener(Main main) {
        this.main = main;
    }

    /**
     * Cancel only closes the dialog and does nothing more.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
