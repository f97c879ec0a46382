/*
 * Shows the label of the chosen value as the summary of a list preference, by finding the value's
 * position among the entry values.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class CorrectionSummaryListener implements Preference.OnPreferenceChangeListener {
    public final ListPreference preference;

    public CorrectionSummaryListener(SettingsFragment settingsFragment, ListPreference correction) {
        this.preference = correction;

    }

    /**
     * Runs before the value is saved. Value i in the entry values picks entries[i], so the new
     * value must be one of the entry values.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object new_value) {
        // new_value is looked up as text. Returning true accepts it, so the preference stores the
        // value.
        this.preference.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(new_value.toString())]);
        return true;
    }

}
