/*
 * Clears the tags and notes button tags on Main whenever the attached dialog is dismissed,
 * whatever closed it.
 */
package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Main;

public class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Main main;

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.main.tagsButton.setTag("");
        this.main.notesButton.setTag("");

    }

    public DialogDismissListener(Main main) {
        this.main = main;

    }

}
