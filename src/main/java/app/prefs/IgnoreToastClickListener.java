/*
 * Dialog button handler that only shows the toast_new_ignore message as a long toast on Main; the
 * dialog itself closes by the default alert button behaviour.
 */
package app.prefs;

import android.content.DialogInterface;
import android.widget.Toast;

import net.obdalin.timelog.Main;
import net.obdalin.timelog.free.R;

public class IgnoreToastClickListener implements DialogInterface.OnClickListener {
    public final Main main;

    public IgnoreToastClickListener(Main main) {
        this.main = main;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Toast.makeText(this.main, R.string.toast_new_ignore,
                Toast.LENGTH_LONG).show();
    }

}
