/*
 * Exercises the Settings screen exactly as Main opens it, taking the intent from Main's settings
 * menu item and starting Settings with it. Each test changes a preference through its dialog or
 * toggle and then checks what the app keeps. It looks at stored values, summaries, toasts, a
 * restart of Settings and the result sent back. Backup and restore work on files in the
 * MPS-TimeLog/Backup folder, and restore takes its file back from Filemanager through a simulated
 * activity result.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import app.prefs.TimeLogHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import net.obdalin.timelog.free.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings as Main opens it: list choices, show archive, restarts, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Locale locale = Locale.getDefault();
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeLogHelper helper = new TimeLogHelper();
    private final SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    /**
     * The folder backups are written to and the restore picker is pointed at.
     */
    private final File backupDir = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/Backup");

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Main's menu item item_settings, then Settings started with the intent Main sent
    private Settings openSettings() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Main's menu is built by hand into a MenuBuilder, because no toolbar inflates it in this
        // test.
        MenuBuilder menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.item_settings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Clears Main's queue of started activities so they don't leak into later checks.
        shadowOf(main).clearNextStartedActivities();
        return Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    private static Preference pref(Settings settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference(key);
    }

    // Opens the list's dialog and taps the entry at index
    private static void choose(Settings settings, String key, int index) {
        pref(settings, key).performClick();
        idle();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // performItemClick needs a view, so one is made from the adapter for the same index.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        idle();
    }

    private static AlertDialog clickForDialog(Settings settings, String key) {
        pref(settings, key).performClick();
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void choosingTwelveHoursStoresItAndMainShowsTwelveHourTimes() {
        Settings settings = openSettings();
        ListPreference time = (ListPreference) pref(settings, "time");
        assertEquals("24 hours", time.getSummary());
        choose(settings, "time", 1);
        assertEquals("12 hours", time.getSummary());
        // Entry 1 reads "12 hours" but is stored as the string "false".
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(context).getString("time", ""));

        // A start of 15:30 today must show as "03:30 PM" once the 12-hour setting is stored.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 15);
        start.set(Calendar.MINUTE, 30);
        prefs.edit().putString("start", String.valueOf(start.getTimeInMillis())).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("03:30 PM", main.startView.getText().toString());
    }

    @Test
    public void showArchiveIsRefusedWhileRecordingAndOtherwiseDropsAnArchivedClient() {
        // A non-empty start means recording, so the toggle is refused, stays off and shows a
        // toast.
        prefs.edit().putString("start", String.valueOf(System.currentTimeMillis())).commit();
        Settings settings = openSettings();
        TwoStatePreference archive = (TwoStatePreference) pref(settings, "showarchive");
        archive.performClick();
        assertFalse(archive.isChecked());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("showarchive", false));
        assertEquals("Cannot change while recording", ShadowToast.getTextOfLatestToast());

        // An archived client, 7, is the current selection when recording stops.
        helper.execSql(settings, "INSERT INTO Client (_id, client, archive) VALUES (7, 'Old', 1)");
        prefs.edit().putString("start", "").putString("client_id", "7").putString("client_text", "Old").commit();
        archive.performClick();
        assertTrue(archive.isChecked());
        // Turning showarchive on clears the client text and returns RESULT_OK with a "reset" extra
        // for Main.
        assertEquals("", prefs.getString("client_text", null));
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().hasExtra("reset"));
    }

    @Test
    public void changedButtonColourOrLanguageRestartsSettingsWithResultOk() {
        Settings settings = openSettings();
        // Entry 1 of button_color is stored as "red" and restarts Settings.
        choose(settings, "button_color", 1);
        assertRestarted(settings);
        assertEquals("red", PreferenceManager.getDefaultSharedPreferences(context).getString("button_color", ""));

        settings = openSettings();
        // Picking the already stored colour again does not restart.
        choose(settings, "button_color", 1);
        assertFalse(settings.isFinishing());

        choose(settings, "language", 2);
        assertRestarted(settings);
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(context).getString("language", ""));
    }

    private static void assertRestarted(Settings settings) {
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(Settings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backupWritesNamedCopyOfDatabaseAndOffersToShareIt() throws Exception {
        Settings settings = openSettings();
        helper.execSql(settings, "INSERT INTO Client (client, archive) VALUES ('Kept', 0)");
        // Read after the insert, so the backup must match the database byte for byte.
        byte[] database = Files.readAllBytes(settings.getDatabasePath("MPS-TimeLog").toPath());

        AlertDialog dialog = clickForDialog(settings, "backup");
        ((EditText) dialog.findViewById(R.id.edittext_edit)).setText(" mine ");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(database, Files.readAllBytes(new File(backupDir, "mine.backup").toPath()));
        assertEquals("Backup written", ShadowToast.getTextOfLatestToast());
        // Without the send box ticked, no share activity is started.
        assertNull(shadowOf(settings).getNextStartedActivity());

        dialog = clickForDialog(settings, "backup");
        ((EditText) dialog.findViewById(R.id.edittext_edit)).setText("sent");
        ((CheckBox) dialog.findViewById(R.id.checkbox_send)).setChecked(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(backupDir, "sent.backup").exists());
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // With send ticked, a chooser wraps a share intent carrying the backup as EXTRA_STREAM.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void restoringChosenBackupReplacesDatabaseAndClearsSelection() throws Exception {
        helper.createTables(context);
        helper.execSql(context, "INSERT INTO Client (client, archive) VALUES ('Saved', 0)");
        backupDir.mkdirs();
        File backup = new File(backupDir, "old.backup");
        // The backup holds only 'Saved'; 'Later' is added after it, so a working restore drops
        // 'Later'.
        Files.copy(context.getDatabasePath("MPS-TimeLog").toPath(), backup.toPath());
        helper.execSql(context, "INSERT INTO Client (client, archive) VALUES ('Later', 0)");
        // Selection values pointing at data the restore removes; all must end up empty.
        prefs.edit().putString("client_id", "2").putString("client_text", "Later")
                .putString("project_id", "3").putString("activity_text", "Work").putString("filter_client_id", "2").commit();

        Settings settings = openSettings();
        pref(settings, "restore").performClick();
        // Restore starts Filemanager for a result, opened at the backup folder and limited to
        // .backup files.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Filemanager.class.getName(), picker.getComponent().getClassName());
        assertEquals(backupDir.getPath(), picker.getStringExtra("file_path"));
        assertTrue(picker.getStringArrayListExtra("accepted_file_extensions").contains(".backup"));

        // Acts as Filemanager returning the chosen file; a confirm dialog follows, and its OK does
        // the restore.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", backup.getPath()));
        idle();
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Saved", helper.querySingleString(context, "SELECT group_concat(client) FROM Client"));
        for (String key : new String[] {"client_id", "client_text", "project_id", "activity_text", "filter_client_id"}) {
            assertEquals(key, "", prefs.getString(key, null));
        }
        assertTrue(shadowOf(settings).getResultIntent().hasExtra("reset"));
    }
}
