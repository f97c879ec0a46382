/*
 * Keeps a list preference's summary in step with its selection by showing the entry label for each
 * newly chosen value, then accepts the change.
 */
package app.prefs;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

public class ThemePreferenceListener implements Preference.OnPreferenceChangeListener {
	public final ListPreference preference;

	public ThemePreferenceListener(SettingsFragment settingsFragment, ListPreference listPreference) {
		preference = listPreference;
	}

	// Shows the entry belonging to the newly chosen value as the summary.
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The value's position among the entry values indexes the display entries, so the new
		// value must be one of them; otherwise the index is -1 and the lookup throws.
		this.preference
				.setSummary(this.preference.getEntries()[this.preference.findIndexOfValue(newValue.toString())]);
		return true;
	}
}
