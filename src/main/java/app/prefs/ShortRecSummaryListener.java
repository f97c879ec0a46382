/*
 * Sets the summary of a list preference to the display text of the option the user just picked.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ShortRecSummaryListener implements Preference.OnPreferenceChangeListener {
    public final  ListPreference preference;

    public ShortRecSummaryListener(SettingsFragment settingsFragment, ListPreference shortRec) {
        this.preference = shortRec;

    }

    /**
     * Runs before the value is saved. The chosen value's index in the entry values selects the
     * label at that index in the entries.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The new value's string form selects the position. Returning true keeps the change, so it
        // gets saved.
        this.preference.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(newValue.toString())]);
        return true;
    }

}
