/*
 * Shows a long toast when the archive setting is tapped while the saved timer "start" value is
 * non-empty, the same condition under which ArchiveCheckListener rejects the change.
 */
package app.prefs;

import android.widget.Toast;

import androidx.preference.Preference;

import net.obdalin.timelog.free.R;

public class ArchiveBlockedClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (fragment.timerPrefs.getString("start", "").length() > 0) {
            Toast.makeText(fragment.requireActivity(), R.string.toast_showarchive_blocked, Toast.LENGTH_LONG).show();
        }

        // Returning false leaves the click to the preference's normal handling.
        return false;
    }

    public ArchiveBlockedClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

}
