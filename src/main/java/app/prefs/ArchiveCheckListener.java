/*
 * Accepts a change to the archive setting only while no timer runs, meaning the saved "start" is
 * empty. On acceptance it clears the saved selection if the saved client or project is archived.
 */
package app.prefs;

import androidx.preference.Preference;

public class ArchiveCheckListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;

    @Override
    public boolean onPreferenceChange(Preference preference, Object new_value) {
        if (fragment.timerPrefs.getString("start", "").length() == 0) {

            // Both lookups use the ids saved in "prefs"; a stored archive value of "1" marks an
            // archived row.
            String client_archive = fragment.helper.querySingleString(fragment.requireActivity(), "SELECT archive FROM Client WHERE _id = '" + fragment.timerPrefs.getString("client_id", "") + "' LIMIT 0, 1");
            String project_archive = fragment.helper.querySingleString(fragment.requireActivity(), "SELECT archive FROM Project WHERE _id = '" + fragment.timerPrefs.getString("project_id", "") + "' LIMIT 0, 1");

            // The saved selection must not point to an archived client or project
            if (client_archive.equals("1")) {
                // An archived client clears client, project and activity; otherwise an archived
                // project clears only project and activity.
                SettingsFragment.clearSavedSelection(fragment, true);
            } else if (project_archive.equals("1")) {
                SettingsFragment.clearSavedSelection(fragment, false);
            }

            return true;
        }

        // Returning false rejects the new value, so the setting stays unchanged while a timer
        // runs.
        return false;
    }

    public ArchiveCheckListener(SettingsFragment fragment) {
        this.fragment = fragment;

    }

}
