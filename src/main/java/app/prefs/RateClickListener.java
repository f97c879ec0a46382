/*
 * Saves the rate typed in the edit screen's rate dialog to the selected project and mirrors it
 * into the "prefs" store as project_rate. It then updates the rate button and turnover and closes
 * the dialog.
 */
package app.prefs;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import net.obdalin.timelog.Edit;

public class RateClickListener implements View.OnClickListener {
    public final AlertDialog dialog;
    public final Edit editActivity;

    @Override
    public void onClick(View v) {
        // A comma becomes a dot, so "12,50" is stored and parsed as 12.5. A lone separator is no
        // number and clears the rate.
        String new_rate = editActivity.rateEdit.getText().toString().replace(",", ".");
        if (new_rate.equals(".")) {
            new_rate = "";
        }

        // The project id comes from the project button's tag; if no project row has that id
        // nothing is written, but the dialog still closes.
        if (editActivity.dbHelper.hasRows(editActivity, "SELECT * FROM Project WHERE _id = '" + editActivity.projectButton.getTag().toString() + "' LIMIT 0, 1")) {
            // Single quotes are doubled so the rate text fits inside the SQL string literal.
            editActivity.dbHelper.execSql(editActivity, "UPDATE Project SET rate = '" + new_rate.replace("'", "''") +"' WHERE _id = " +
                    editActivity.projectButton.getTag().toString() + ";");

            // The store is fetched again here so the edit screen's fields hold a fresh editor for
            // this write.
            editActivity.preferences = editActivity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
            editActivity.preferencesEditor = editActivity.preferences.edit();
            editActivity.preferencesEditor.putString("project_rate", new_rate);
            editActivity.preferencesEditor.apply();

            // A non-empty rate is shown through moneyFormat while the tag keeps the raw text such
            // as "12.5"; an empty rate clears both.
            if (new_rate.length() > 0) {
                editActivity.rateButton.setText(editActivity.moneyFormat.format(Float.valueOf(new_rate)));
                editActivity.rateButton.setTag(new_rate);
            } else {
                editActivity.rateButton.setText("");
                editActivity.rateButton.setTag("");
            }

            editActivity.updateTurnover();
        }

        dialog.dismiss();
    }

    public RateClickListener(Edit editActivity, AlertDialog dialog) {
        this.editActivity = editActivity;
        this.dialog = dialog;
    }

}
