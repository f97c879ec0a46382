/*
 * Robolectric tests that open Protocol, take the intent it sends to Edit, and build Edit from that
 * intent. They then drive Edit's pickers, rate dialog and OK menu item, and check buttons, toasts
 * and the rows in the Project and Data tables. setUp seeds one client, one project with an empty
 * rate and two activities, and writes the same choice into the "prefs" shared preferences that
 * Edit starts from. idle() follows each step that posts work to the main looper.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.prefs.TimeLogHelper;
import net.obdalin.timelog.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Edit, opened from Protocol: the rate dialog, adding an entry and changing one. */
@RunWith(RobolectricTestRunner.class)
public class EditTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TimeLogHelper db = new TimeLogHelper();

    @Before
    public void setUp() {
        // The project rate is the empty string, so the rate starts unset and the first test sets
        // it from scratch.
        db.createTables(ctx);
        db.execSql(ctx, "INSERT INTO Client (_id, client) VALUES (1, 'Acme');");
        db.execSql(ctx, "INSERT INTO Project (_id, project, client, rate) VALUES (1, 'Web', 1, '');");
        db.execSql(ctx, "INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Code', 1, 1), (2, 'Test', 1, 1);");
        ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("client_id", "1").putString("client_text", "Acme")
                .putString("project_id", "1").putString("project_text", "Web").putString("project_rate", "")
                .putString("activity_id", "1").putString("activity_text", "Code").commit();
    }

    private static void idle() {
        // Runs everything queued on the main looper, which Robolectric holds until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String q(String sql) {
        return db.querySingleString(ctx, sql);
    }

    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so the local time returned can match stored
        // values exactly.
        c.clear();
        c.set(2024, Calendar.MARCH, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** Starts Edit with the intent Protocol sends: from its add menu item, or from a click on the first entry. */
    private Edit fromProtocol(boolean add) throws InterruptedException {
        Protocol p = Robolectric.buildActivity(Protocol.class).setup().get();
        idle();
        if (add) {
            shadowOf(p).clickMenuItem(R.id.item_add);
        } else {
            ListView list = p.findViewById(R.id.listview_protocol);
            // The adapter may still be empty at first. This polls up to 200 times, sleeping 5 ms
            // and idling each round, until a row exists.
            for (int i = 0; i < 200 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(5);
                idle();
            }
            list.performItemClick(null, 1, 1); // row 0 is the day header
        }
        // Protocol starts Edit for a result. The recorded intent, with whatever extras Protocol
        // added, is what Edit is built from.
        Intent intent = shadowOf(p).getNextStartedActivityForResult().intent;
        Edit e = Robolectric.buildActivity(Edit.class, intent).setup().get();
        idle();
        return e;
    }

    private static void pickDate(View button, int day) {
        button.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Year and month stay fixed and only the day varies, matching at().
        d.updateDate(2024, Calendar.MARCH, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickTime(View button, int hour, int minute) {
        button.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void rateDialogSavesTheRateToTheProject() throws Exception {
        Edit e = fromProtocol(true);
        e.rateButton.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        e.rateEdit.setText("12,5");
        // The watcher rejects each bad text: "12,555" and "1.234" have three decimals, and "1,2.5"
        // has two separators. Each time the field falls back to "12,5".
        for (String bad : new String[]{"12,555", "1,2.5", "1.234"}) {
            e.rateEdit.setText(bad);
            assertEquals("12,5", e.rateEdit.getText().toString());
        }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(d.isShowing());
        // The typed comma is stored as a dot, both in the project row and in project_rate.
        assertEquals("12.5", q("SELECT rate FROM Project WHERE _id = 1"));
        assertEquals("12.5", ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("project_rate", ""));
        assertEquals(e.moneyFormat.format(12.5f), e.rateButton.getText().toString());
        assertEquals(e.moneyFormat.format(0f), e.turnoverButton.getText().toString());

        // A lone separator is no number: it clears the rate.
        e.rateButton.performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // "," passes the watcher because it has one separator and no decimals.
        e.rateEdit.setText(",");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("", q("SELECT rate FROM Project WHERE _id = 1"));
        assertEquals("", e.rateButton.getText().toString());
    }

    @Test
    public void addsAnEntryWithChosenDatesTimesAndNotes() throws Exception {
        Edit e = fromProtocol(true);
        pickDate(e.startDateButton, 5);
        pickTime(e.startTimeButton, 9, 0);
        pickTime(e.endTimeButton, 17, 30);
        // The duration is hours:minutes, so 17:30 minus 9:00 gives 8:30.
        assertEquals("8:30", e.durationButton.getText().toString());
        e.notesEdit.setText("first");
        shadowOf(e).clickMenuItem(R.id.item_ok);
        assertEquals(ctx.getString(R.string.toast_new_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
        // Only the start date was picked, yet the end is stored on the same day. The ids of 1 come
        // from the seeded prefs.
        assertEquals(at(5, 9, 0) + "|" + at(5, 17, 30) + "|1|1|1|first",
                q("SELECT start || '|' || \"end\" || '|' || client || '|' || project || '|' || activity || '|' || notes FROM Data"));
    }

    @Test
    public void changesAnEntryAndKeepsTheEndFromGoingBeforeTheStart() throws Exception {
        // end is an SQL keyword. SQLite accepts the quoted string in a column list as the column
        // name.
        db.execSql(ctx, "INSERT INTO Data (client, project, activity, start, 'end', tags, notes) VALUES (1, 1, 1, "
                + at(5, 9, 0) + ", " + at(5, 10, 0) + ", '', 'old');");
        Edit e = fromProtocol(false);
        assertEquals("old", e.notesEdit.getText().toString());
        pickTime(e.startTimeButton, 8, 0);
        // Moving the start from 9:00 to 8:00 keeps the one-hour length, so the end moves to 9:00
        // as well.
        assertEquals("1:00", e.durationButton.getText().toString());
        pickTime(e.endTimeButton, 7, 0);
        // An end of 7:00 lies before the 8:00 start, so the end is set to the start and the
        // duration becomes 0:00.
        assertEquals(e.startTimeButton.getText(), e.endTimeButton.getText());
        assertEquals("0:00", e.durationButton.getText().toString());
        pickTime(e.endTimeButton, 10, 15);
        assertEquals("2:15", e.durationButton.getText().toString());
        // An end date before the start date brings the duration back to 0:00 in the same way.
        pickDate(e.endDateButton, 4);
        assertEquals("0:00", e.durationButton.getText().toString());
        pickDate(e.endDateButton, 6);
        pickTime(e.endTimeButton, 10, 15);
        // Day 5 at 8:00 to day 6 at 10:15 is 26 h 15 min. Hours count past 24 rather than rolling
        // over into days.
        assertEquals("26:15", e.durationButton.getText().toString());

        // The activity is picked in Select (mode 2) and handed back as Edit's result.
        e.activityButton.performClick();
        Intent toSelect = shadowOf(e).getNextStartedActivityForResult().intent;
        Select s = Robolectric.buildActivity(Select.class, toSelect).setup().get();
        idle();
        // Position 2 picks the activity Test, which is saved below as activity id 2.
        s.listView.performItemClick(null, 2, 0);
        // Each activity is built on its own, so Select's result is handed to Edit by hand.
        shadowOf(e).receiveResult(toSelect, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        assertEquals("Test", e.activityButton.getText().toString());

        e.notesEdit.setText("new");
        shadowOf(e).clickMenuItem(R.id.item_ok);
        assertEquals(ctx.getString(R.string.toast_change_successful), ShadowToast.getTextOfLatestToast());
        assertEquals(at(5, 8, 0) + "|" + at(6, 10, 15) + "|2|new",
                q("SELECT start || '|' || \"end\" || '|' || activity || '|' || notes FROM Data"));
    }
}
