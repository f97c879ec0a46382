/*
 * Sets a list preference's summary to the display entry that belongs to the newly selected value.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class DateSeparatorSummaryListener implements Preference.OnPreferenceChangeListener {

    public final ListPreference preference;

    public DateSeparatorSummaryListener(SettingsFragment context, ListPreference pref) {

        this.preference = pref;
    }

    /**
     * The entry is found by position: the value at index 1 of the entry values shows entries[1].
     * Values outside that array match nothing.
     */
    @Override
    public boolean onPreferenceChange(Preference document, Object value) {

        // The context argument is unused. Returning true lets the preference store the newly
        // chosen value.
        preference.setSummary(preference.getEntries()[preference.findIndexOfValue(value.toString())]);
        return true;
    }
}
