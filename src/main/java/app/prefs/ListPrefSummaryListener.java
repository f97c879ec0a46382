/*
 * Keeps a list preference's summary equal to the label of the value just picked. It finds the
 * value's index among the entry values and reads the entry at that index; true lets the value be
 * stored.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ListPrefSummaryListener implements Preference.OnPreferenceChangeListener {
    public final ListPreference preference;

    public ListPrefSummaryListener(SettingsFragment settingsFragment, ListPreference preference) {
        this.preference = preference;

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        this.preference.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(newValue.toString())]);
        return true;
    }

}
