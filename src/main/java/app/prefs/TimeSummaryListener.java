/*
 * Replaces the summary of the list preference passed in with the label that belongs to the value
 * just chosen.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class TimeSummaryListener implements Preference.OnPreferenceChangeListener {

    public final ListPreference preference;

    public TimeSummaryListener(SettingsFragment context, ListPreference pref) {

        this.preference = pref;
    }

    /**
     * The lookup is by position, so the entry values and the entries must be parallel arrays for
     * the right label to appear.
     */
    @Override
    public boolean onPreferenceChange(Preference document, Object value) {

        // The context argument is unused. Returning true accepts the change, so the new value is
        // stored.
        preference.setSummary(preference.getEntries()[preference.findIndexOfValue(value.toString())]);
        return true;
    }
}
