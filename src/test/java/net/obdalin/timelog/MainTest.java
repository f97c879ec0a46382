/*
 * Drives Main under Robolectric: choosing client, project and activity through Select, recording,
 * notes, tags, pause and continue, short-recording handling, moving a start with the time picker,
 * the info dialog, back-to-exit and the storage permission. State is read back from the
 * "MPS-TimeLog" database with rows and from the "prefs" file, and settings are written to the
 * default shared preferences. A recording's start is kept in "prefs" as a millisecond string,
 * which startBack shifts so elapsed time can be simulated without waiting.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import net.obdalin.timelog.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Opens the app's database directly and joins each row's columns with "|", for example
     * "3|4;7|draft". try-with-resources closes both the cursor and the database after every query.
     */
    private List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        try (SQLiteDatabase db = app.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
             Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                out.add(row.toString());
            }
        }
        return out;
    }

    /**
     * The private "prefs" file is where Main keeps the current selection and the running
     * recording's "start".
     */
    private SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", 0);
    }

    /**
     * User settings such as "short_rec" and "correction" live in the default shared preferences.
     * commit writes synchronously, so the next click already sees the new value.
     */
    private void setting(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    /** Main with client 1 / project 2 / activity 3 chosen, as Main.onStop leaves them. */
    private Main mainWithSelection() {
        return mainController().get();
    }

    /**
     * The selection is seeded before setup, so Main reads it while it is created. Ids 1, 2 and 3
     * do not need matching rows in the tables for the buttons to show the texts.
     */
    private ActivityController<Main> mainController() {
        prefs().edit().putString("client_id", "1").putString("client_text", "Acme")
                .putString("project_id", "2").putString("project_text", "Web")
                .putString("activity_id", "3").putString("activity_text", "Code").commit();
        return Robolectric.buildActivity(Main.class).setup();
    }

    /** Moves the running recording's start back by whole minutes, as if that time had passed. */
    private long startBack(Main main, int minutes) {
        // A recording must be running, because an empty "start" cannot be parsed. The new start is
        // written through Main's own editor. For example, start 1,000,000 with minutes 10 gives
        // 400,000.
        long start = Long.parseLong(prefs().getString("start", "")) - minutes * 60000L;
        main.prefsEditor.putString("start", String.valueOf(start)).commit();
        return start;
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void startsWithTablesPauseActivityEmptyTimerAndSelectText() {
        // A fresh database gets the five tables and a Pause row with _id -1 in Activity. The timer
        // reads 00:00, and Start stays disabled until all three choices are made.
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        assertEquals("[Activity, Client, Data, Project, Tag]", rows("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('Data', 'Client', 'Project', 'Activity', 'Tag') ORDER BY name").toString());
        assertEquals("[Pause]", rows("SELECT activity FROM Activity WHERE _id = -1").toString());
        assertEquals("00:00", "" + main.hoursView.getText() + main.colonView.getText() + main.minutesView.getText());
        assertEquals(main.getString(R.string.button_select), main.clientButton.getText().toString());
        assertFalse(main.startButton.isEnabled());
    }

    /** Clicks a Main button, runs Select with the intent Main sent, clicks a row and returns its result to Main. */
    private void choose(ActivityController<Main> controller, Button button, int requestCode, int row) {
        // The click must start Select for a result with the expected request code (1 client, 2
        // project, 3 activity). Main is paused and stopped while Select runs and is restarted
        // after the result arrives, so onActivityResult and onResume run in the order the platform
        // would use.
        Main main = controller.get();
        button.performClick();
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, sent.requestCode);
        controller.pause().stop();

        // Select is built from the very intent Main sent, so it lists what Main asked for. Row is
        // a list position, not an _id.
        Select select = Robolectric.buildActivity(Select.class, sent.intent).setup().get();
        shadowOf(select.listView).performItemClick(row);
        assertTrue(select.isFinishing());

        shadowOf(main).receiveResult(sent.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        controller.restart().resume();
    }

    @Test
    public void choosesClientProjectActivityThroughSelectAndKeepsThem() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Client row 1 is Beta. After that, project row 0 is App even though Web has the lower
        // _id, so Select's list is not in _id order.
        main.timeLogHelper.execSql(main, "INSERT INTO Client (_id, client) VALUES (1, 'Acme'), (2, 'Beta');");
        main.timeLogHelper.execSql(main, "INSERT INTO Project (_id, project, client, rate) VALUES (5, 'Web', 2, ''), (6, 'App', 2, '');");
        main.timeLogHelper.execSql(main, "INSERT INTO Activity (_id, activity, project, client) VALUES (8, 'Code', 6, 2);");
        choose(controller, main.clientButton, 1, 1);
        assertEquals("Beta", main.clientButton.getText().toString());
        // Choosing a new client resets the project button to its select text.
        assertEquals(main.getString(R.string.button_select), main.projectButton.getText().toString());
        choose(controller, main.projectButton, 2, 0);
        assertEquals("App", main.projectButton.getText().toString());
        choose(controller, main.activityButton, 3, 0);
        assertEquals("Code", main.activityButton.getText().toString());
        assertTrue(main.startButton.isEnabled());

        // The activity is fully destroyed and a new Main is built. The choices come back from the
        // preferences, and the activity button's tag holds the chosen activity's _id, 8.
        controller.pause().stop().destroy();
        Main again = Robolectric.buildActivity(Main.class).setup().get();
        assertEquals("Beta", again.clientButton.getText().toString());
        assertEquals("App", again.projectButton.getText().toString());
        assertEquals("Code", again.activityButton.getText().toString());
        assertTrue(again.startButton.isEnabled());
        assertEquals("8", again.activityButton.getTag().toString());
    }

    @Test
    public void recordingStoresWholeMinutesWithTypedNoteAndShowsNotification() {
        // Start posts an ongoing notification with id 0. startBack then moves the start 10 minutes
        // into the past.
        Main main = mainWithSelection();
        main.startButton.performClick();
        Notification note = shadowOf(notifications()).getNotification(0);
        assertNotNull(note);
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        long start = startBack(main, 10);

        // The notes dialog's text is kept for the running recording only when its positive button
        // is pressed.
        main.notesButton.performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_edit1)).setText("call with Bob");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());

        // Stop writes one Data row with the selected ids 1, 2 and 3. The end is floored to a whole
        // minute, so end - start is 10 or 11 whole minutes, and the checks allow anything under
        // 12.
        main.stopButton.performClick();
        List<String> data = rows("SELECT client, project, activity, start, end, notes FROM Data");
        assertEquals(1, data.size());
        String[] row = data.get(0).split("\\|");
        assertEquals("1|2|3|" + start, row[0] + "|" + row[1] + "|" + row[2] + "|" + row[3]);
        long end = Long.parseLong(row[4]);
        assertEquals(0, end % 60000);
        assertTrue(end - start >= 600000 && end - start < 720000);
        assertEquals("call with Bob", row[5]);
        // After stopping, the notification is cancelled and "start" is set to an empty string. The
        // "x" default tells an empty value apart from a missing key.
        assertNull(shadowOf(notifications()).getNotification(0));
        assertEquals("", prefs().getString("start", "x"));
    }

    @Test
    public void pauseIsStoredAsActivityMinusOneAndContinueRestoresTagsAndNotes() {
        // Tags come back from the tags screen as a "row" string array. The recording stores them
        // as ";"-joined ids ("4;7").
        ActivityController<Main> controller = mainController();
        Main main = controller.get();
        main.startButton.performClick();
        startBack(main, 20);

        main.tagsButton.performClick();
        ShadowActivity.IntentForResult sent = shadowOf(main).getNextStartedActivityForResult();
        controller.pause().stop();
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("row", new String[]{"4;7"}));
        controller.restart().resume();
        main.notesButton.performClick();
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_edit1)).setText("draft");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Pause ends the activity entry and starts a pause, whose elapsed time is again simulated
        // with startBack.
        main.pauseButton.performClick();
        assertEquals(main.getString(R.string.textview_pause), main.recView.getText().toString());
        startBack(main, 5);
        // Continue saves the pause as activity -1 with no tags or notes, then restarts activity 3
        // carrying the earlier tags and notes. Stop writes that third row.
        main.continueButton.performClick();
        startBack(main, 5);
        main.stopButton.performClick();

        assertEquals("[3|4;7|draft, -1||, 3|4;7|draft]", rows("SELECT activity, tags, notes FROM Data ORDER BY _id").toString());
    }

    @Test
    public void shortRecordingFollowsSetting() {
        // Stopping straight after starting gives a recording under the short-recording limit, and
        // the "short_rec" setting decides what happens to it.
        Main main = mainWithSelection();

        setting("short_rec", "ask");
        main.startButton.performClick();
        main.stopButton.performClick();
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's button handler is posted, so the looper is idled before the table is
        // checked. The negative button discards the recording.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows("SELECT * FROM Data").size());

        main.startButton.performClick();
        main.stopButton.performClick();
        // The positive button keeps the recording and shows the success toast.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows("SELECT * FROM Data WHERE activity = 3").size());
        assertEquals(main.getString(R.string.toast_new_successful), ShadowToast.getTextOfLatestToast());

        // With "enter" the short recording is saved without asking, so the count rises to 2.
        setting("short_rec", "enter");
        main.startButton.performClick();
        main.stopButton.performClick();
        assertEquals(2, rows("SELECT * FROM Data").size());

        // With "ignore" nothing is saved and a toast says so.
        setting("short_rec", "ignore");
        main.startButton.performClick();
        main.stopButton.performClick();
        assertEquals(2, rows("SELECT * FROM Data").size());
        assertEquals(main.getString(R.string.toast_new_ignore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movingStartWithTimePickerAdjustsEndOfLastEntry() {
        // With correction "adjust", moving a start earlier also moves the previous entry's end to
        // the new start. A 30-minute entry is recorded first to be that previous entry.
        setting("correction", "adjust");
        Main main = mainWithSelection();
        main.startButton.performClick();
        startBack(main, 30);
        main.stopButton.performClick();
        main.startButton.performClick();
        long oldStart = Long.parseLong(prefs().getString("start", ""));

        main.fromButton.performClick();
        TimePickerDialog picker = main.timePickerDialog;
        assertTrue(picker.isShowing());
        Calendar moved = Calendar.getInstance();
        // oldStart is minute-floored, so 10 minutes before it is also a whole minute. That lets
        // the picker's hour and minute fields express it exactly.
        moved.setTimeInMillis(oldStart - 10 * 60000L);
        picker.updateTime(moved.get(Calendar.HOUR_OF_DAY), moved.get(Calendar.MINUTE));
        // Starts are floored to the minute, so the timer shows 11 once a minute has begun since.
        long clicked = System.currentTimeMillis();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The new start is stored as moved's milliseconds, and the earlier entry's end is set to
        // the same value. The timer's minutes equal the whole minutes between moved and the click:
        // moved 10:00:00 and a click at 10:11:20 give 11.
        assertEquals(String.valueOf(moved.getTimeInMillis()), prefs().getString("start", ""));
        assertEquals("[" + moved.getTimeInMillis() + "]", rows("SELECT end FROM Data").toString());
        assertEquals(String.valueOf((clicked - moved.getTimeInMillis()) / 60000),
                main.minutesView.getText().toString());
    }

    @Test
    public void infoDialogBackTwiceExitsAndPermissionRefusalOffersAskAgain() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        // Idle first so anything Main posted at startup, such as the permission request, has run
        // before the menu is used.
        shadowOf(Looper.getMainLooper()).idle();
        main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.item_info));
        assertTrue(main.infoDialog.isShowing());
        assertNotNull(main.infoDialog.findViewById(R.id.button_website));
        main.infoDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.infoDialog.isShowing());

        // The first Back only shows the exit toast. A second Back finishes Main.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.toast_end), ShadowToast.getTextOfLatestToast());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());

        // A new Main asks for WRITE_EXTERNAL_STORAGE when it is created. The denial is delivered
        // with request code 1 while the platform reports that a rationale should be shown.
        Main other = Robolectric.buildActivity(Main.class).setup().get();
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        assertEquals(permission, shadowOf(other).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        other.onRequestPermissionsResult(1, new String[]{permission}, new int[]{PackageManager.PERMISSION_DENIED});
        // The refusal is saved as "permission" false. The dialog that follows offers a neutral
        // repeat button, and pressing it issues a new request object for the same permission.
        assertFalse(prefs().getBoolean("permission", true));
        AlertDialog dialog = latestDialog();
        assertEquals(other.getString(R.string.button_repeat), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        ShadowActivity.PermissionsRequest asked = shadowOf(other).getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(asked, shadowOf(other).getLastRequestedPermission());
        assertEquals(permission, shadowOf(other).getLastRequestedPermission().requestedPermissions[0]);
    }
}
