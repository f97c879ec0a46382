/*
 * Restarts the settings screen without animation when a different button colour is picked, so the
 * screen is rebuilt with it. RESULT_OK is set first so the caller receives it.
 */
package app.prefs;

import android.app.Activity;
import android.content.Intent;

import androidx.preference.Preference;

public class ButtonColorChangeListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    @Override
    public boolean onPreferenceChange(Preference preference, Object button_color) {
        // Picking the stored colour again skips the restart; true is returned in every case so the
        // value is saved.
        if (!button_color.equals(fragment.defaultPrefs.getString("button_color", ""))) {
            Activity settings_activity = fragment.requireActivity();

            settings_activity.setResult(Activity.RESULT_OK);
            Intent intent = settings_activity.getIntent();
            settings_activity.finish();
            settings_activity.overridePendingTransition(0, 0);
            fragment.startActivity(intent);
        }
        return true;
    }

    public ButtonColorChangeListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

}
