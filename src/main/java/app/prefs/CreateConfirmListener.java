package app.prefs;

import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.free.R;

public class CreateConfirmListener implements DialogInterface.OnClickListener {
    public final Main main;
    public final String start;
    public final String end;

    public CreateConfirmListener(Main main, String start, String end) {
        this.main = main;
        this.start = start;
        this.end = end;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the start and end captured when the dialog was built, then confirms success
        // with a toast.
        Main.addEntry(this.main, this.start, this.end);

        Toast.makeText(this.main, R.string.toast_new_successful,
                Toast.LENGTH_LONG).show();
    }

}
