/*
 * Applies a newly chosen app language. It sets the default locale and, if the activity's resources
 * use another locale, updates them and restarts the settings screen without animation. Otherwise
 * it only refreshes the list summary.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.util.Locale;

import net.obdalin.timelog.free.R;

public class LanguageChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    public final ListPreference preference;

    public LanguageChangeListener(SettingsFragment settingsFragment, ListPreference language) {
        this.fragment = settingsFragment;
        this.preference = language;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object language) {
        Locale locale = null;

        // An empty value means follow the device: the system configuration's language is used, so
        // a device set to German gives new Locale("de").
        if (language.toString().length() > 0) {
            locale = new Locale(language.toString());
        } else {
            locale = new Locale(Resources.getSystem().getConfiguration().locale.getLanguage());
        }

        Locale.setDefault(locale);
        Configuration config = fragment.requireActivity().getResources().getConfiguration();
        // Comparing first avoids a restart when the chosen language already matches the resources.
        if (!config.locale.equals(locale)) {
            config.locale = locale;

            fragment.requireActivity().getResources().updateConfiguration(config, null);

            Activity settings_activity = fragment.requireActivity();

            // RESULT_OK is set before finishing so the calling screen learns that a setting
            // changed.
            settings_activity.setResult(Activity.RESULT_OK);
            Intent intent = settings_activity.getIntent();
            settings_activity.finish();
            settings_activity.overridePendingTransition(0, 0);
            fragment.startActivity(intent);
        } else {
            // Without a restart the summary comes from the entry_language array, at the index of
            // the chosen value among the list's values.
            String[] language_entries = fragment.getResources().getStringArray(R.array.entry_language);

            this.preference.setSummary(language_entries[this.preference.findIndexOfValue(language.toString())]);
        }

        return true;
    }
}
