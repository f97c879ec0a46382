/*
 * A dialog click callback that keeps the Main activity given to its constructor in a public final
 * field.
 */
package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

public class PermissionOkListener implements DialogInterface.OnClickListener {
    public final Main main;

    public PermissionOkListener(Main main) {
        this.main = main;
    }

    /**
     * OK only closes the dialog and does nothing more.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
