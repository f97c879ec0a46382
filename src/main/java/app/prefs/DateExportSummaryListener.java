/*
 * Copies the chosen value of a list preference into its summary, as the readable entry at the same
 * position.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class DateExportSummaryListener implements Preference.OnPreferenceChangeListener  {
    public final ListPreference preference;

    public DateExportSummaryListener(SettingsFragment settingsFragment, ListPreference dateExport) {
        this.preference = dateExport;

    }

    /**
     * Called before the new value is saved. It must be one of the entry values, or no entry
     * matches it.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The lookup uses newValue's text form. Returning true lets androidx save the chosen
        // value.
        this.preference.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(newValue.toString())]);
        return true;
    }

}
