/*
 * Dialog button handler with an empty body, so pressing the button only closes the dialog, as
 * alert dialogs do by default.
 */
package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

public class DismissClickListener implements DialogInterface.OnClickListener {
    public final Main main;

    public DismissClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
