/*
 * Limits the rate field of an Edit activity to numbers with at most one separator and two
 * decimals. If an edit breaks that rule, the last accepted text is put back.
 */
package app.prefs;

import android.text.Editable;
import android.text.TextWatcher;

import net.obdalin.timelog.Edit;

public class DecimalTextWatcher implements TextWatcher {
    public final Edit editActivity;
    /**
     * The last text that passed the check. A rejected edit is replaced with this text.
     */
    public String previous;

    public DecimalTextWatcher(Edit editActivity) {
        this.editActivity = editActivity;
        // Taken after the rate field was prefilled, so the starting rate can come back.
        this.previous = editActivity.rateEdit.getText().toString();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // One '.' or ',' with at most two decimals, else the previous text comes back.
        String input = s.toString();
        // "1,2.5" keeps two separator characters, so it fails. "12,555" fails because ",555",
        // taken from the comma on, is four characters long.
        if (input.replaceAll("[^.,]", "").length() > 1 || (input.contains(".") && input.substring(input.indexOf(".")).length() > 3)
                || (input.contains(",") && input.substring(input.indexOf(",")).length() > 3)) {
            // setText runs this watcher again with the previous text. That text passes and leaves
            // previous unchanged.
            editActivity.rateEdit.setText(previous);
        } else {
            previous = input;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
