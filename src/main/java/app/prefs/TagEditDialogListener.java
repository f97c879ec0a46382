/*
 * Click handler for a tag-editing dialog's button. It reads the trimmed text from the input field,
 * stores it as the tag object of the Main activity's notesButton, and closes the dialog.
 * notesButton must already carry a non-null tag, because the comparison calls toString on it.
 */
package app.prefs;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.obdalin.timelog.Main;

public class TagEditDialogListener implements View.OnClickListener {

    public final Main activity;
    public final AlertDialog dialog;
    public final EditText input;

    public TagEditDialogListener(Main activity, EditText input, AlertDialog dialog) {

        this.activity = activity;
        this.input = input;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {

        // Blank input or an unchanged tag leaves notesButton alone. The dialog is dismissed either
        // way.
        String s = input.getText().toString().trim();
        if (s.length() > 0 && !s.equals(activity.notesButton.getTag().toString()))
            activity.notesButton.setTag(s);
        dialog.dismiss();
    }
}
