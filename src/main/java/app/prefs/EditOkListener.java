/*
 * A dialog click callback tied to the Edit activity given at construction. Its onClick takes no
 * action.
 */
package app.prefs;

import android.content.DialogInterface;

import net.obdalin.timelog.Edit;

public class EditOkListener implements DialogInterface.OnClickListener {
    public final Edit editActivity;

    public EditOkListener(Edit editActivity) {
        this.editActivity = editActivity;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
