package app.prefs;

import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.free.R;

public class CreateConfirmListener implements DialogInterface.OnClickListener {
    public final Main main;
    public final String name;
    public final String description;

    public CreateConfirmListener(Main main, String name, String description) {
        this.main = main;
        this.name = name;
        this.description = description;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Uses the name and description captured when the dialog was built, then confirms success
        // with a toast.
        Main.addEntry(this.main, this.name, this.description);

        Toast.makeText(this.main, R.string.toast_new_successful,
                Toast.LENGTH_LONG).show();
    }

}
