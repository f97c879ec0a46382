package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ListPrefValueListener implements Preference.OnPreferenceChangeListener  {
    public final ListPreference preference;

    public ListPrefValueListener(SettingsFragment settingsFragment, ListPreference profile) {
        this.preference = profile;

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // The lookup uses newValue's text form. Returning true lets androidx save the chosen
        // value.
        this.preference.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(newValue.toString())]);
        return true;
    }

}
