/*
 * Exercises Protocol's day-grouped list of entries. setUp creates the tables through TimeLogHelper
 * and inserts two clients, projects and activities plus two tags. entry adds Data rows at fixed
 * March 2024 times from at. Protocol loads its rows in the background, so open, waitLoaded and
 * waitFor poll the main looper with real sleeps until the progress bar is hidden and the totals
 * are visible. Rows are read through the adapter, with day-title rows told apart by their
 * "date_title" key. The CSV tests go through Export and through Protocol's import path with the
 * result Filemanager would return.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Protocol: the list by day, its options, context menu, filter, and the CSV import. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    /**
     * Creates the tables and runs the raw SQL and single-value queries against the app's database.
     */
    private final TimeLogHelper helper = new TimeLogHelper();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Tables must exist before the inserts. Robolectric gives every test a fresh application,
        // so the fixed _ids below do not clash between tests.
        helper.createTables(app);
        sql("INSERT INTO Client (_id, client) VALUES (1, 'Acme'), (2, 'Beta')");
        // Rates are text values. Web's 40 makes client 1's hours earn turnover, and App's 0 earns
        // nothing.
        sql("INSERT INTO Project (_id, project, client, rate) VALUES (1, 'Web', 1, '40'), (2, 'App', 2, '0')");
        sql("INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Code', 1, 1), (2, 'Test', 2, 2)");
        sql("INSERT INTO Tag (_id, tag) VALUES (1, 'urgent'), (2, 'home')");
    }

    @Test
    public void listsEntriesByDayWithTotalsOverlapsAndPages() {
        // On the 15th, 09:00-10:00 and 09:30-10:30 overlap, then comes a 10:30-11:00 pause. The
        // day totals are 1:00 + 1:00 + 0:30 = 2:30, pause 0:30 and net 2:00. Turnover is 2 hours ×
        // 40 = 80.00.
        entry(1, 1, at(15, 9, 0), at(15, 10, 0), "1;2", "first");
        entry(1, 1, at(15, 9, 30), at(15, 10, 30), "", "");
        entry(1, -1, at(15, 10, 30), at(15, 11, 0), "", "");
        // Twenty-eight 10-minute entries start every 30 minutes from 06:00, which is 280 minutes =
        // 4:40. Minutes above 59 roll over in Calendar, so i = 27 gives minute 810, that is 19:30.
        for (int i = 0; i < 28; i++) entry(2, 2, at(14, 6, 30 * i), at(14, 6, 30 * i + 10), "", "");
        Protocol p = open().get();

        // newest first: day 15 with its three entries, then day 14
        assertEquals("15.03.2024", text(p, 0, R.id.textview_date_title));
        assertEquals("2:30", text(p, 0, R.id.textview_date_duration));
        assertEquals("Pause: 0:30", text(p, 0, R.id.textview_pause_duration));
        assertEquals("Net: 2:00", text(p, 0, R.id.textview_netto_duration));
        assertEquals("80.00", text(p, 0, R.id.textview_date_turnover));
        assertEquals("Pause", text(p, 1, R.id.textview_activity));
        assertEquals("09:30", text(p, 2, R.id.textview_starttime));
        assertEquals("home, urgent", text(p, 3, R.id.textview_tags).trim());
        // the day total counts the entry not yet loaded
        assertEquals("14.03.2024", text(p, 4, R.id.textview_date_title));
        assertEquals("4:40", text(p, 4, R.id.textview_date_duration));
        // The grand totals cover all 31 entries even though only 30 are loaded: duration 2:30 +
        // 4:40 = 7:10, and net 7:10 - 0:30 = 6:40.
        assertEquals("31", p.tvTotalCount.getText().toString());
        assertEquals("7:10", p.tvTotalDuration.getText().toString());
        assertEquals("0:30", p.tvTotalPause.getText().toString());
        assertEquals("6:40", p.tvTotalNetto.getText().toString());
        assertEquals("80.00", p.tvTotalTurnover.getText().toString());

        // 09:30 starts before the 09:00 entry ends: both ends of the overlap are marked
        int overlap = app.getResources().getColor(R.color.text_overlap);
        // The later entry's start and the earlier entry's end are colored, while the pause's start
        // is not.
        assertEquals(overlap, textView(p, 2, R.id.textview_starttime).getCurrentTextColor());
        assertEquals(overlap, textView(p, 3, R.id.textview_endtime).getCurrentTextColor());
        assertNotEquals(overlap, textView(p, 1, R.id.textview_starttime).getCurrentTextColor());

        // one page holds 30 entries; scrolling to the end loads the 31st
        assertEquals(30, entryRows(p));
        // Selecting the last row triggers the next page. The 31st entry is the oldest one, the
        // 06:00 entry with i = 0.
        p.lvProtocol.setSelection(p.lvProtocol.getCount() - 1);
        waitFor(() -> entryRows(p) == 31);
        assertEquals("06:00", text(p, p.rows.size() - 1, R.id.textview_starttime));
    }

    @Test
    public void sortRoundingAndDurationFormatChangeWhatIsShown() {
        // 09:07-10:53 is 1:46. It is the newer entry, so it sits in row 1 under the day title.
        entry(1, 1, at(15, 9, 7), at(15, 10, 53), "", "");
        entry(2, 2, at(15, 8, 0), at(15, 8, 30), "", "");
        Protocol p = open().get();
        assertEquals("1:46", text(p, 1, R.id.textview_duration));
        assertEquals(View.GONE, p.tvFilterRounded.getVisibility());

        // Sort option 0 puts the oldest first, so row 1 becomes the 08:00 entry.
        choose(p, R.id.item_sort, 0);
        assertEquals("08:00", text(p, 1, R.id.textview_starttime));

        // Rounding option 3 rounds to whole hours: 09:07 becomes 09:00, 10:53 becomes 11:00 and
        // the duration 2:00. The total becomes 2:00 + 0:30 = 2:30, and the header names the
        // rounding.
        choose(p, R.id.item_rounded, 3);
        assertEquals("09:00", text(p, 2, R.id.textview_starttime));
        assertEquals("11:00", text(p, 2, R.id.textview_endtime));
        assertEquals("2:00", text(p, 2, R.id.textview_duration));
        assertEquals("2:30", p.tvTotalDuration.getText().toString());
        assertEquals(app.getString(R.string.textview_rounded), p.tvFilterRounded.getText().toString());

        // A "duration" setting of "," switches to decimal hours. The new Protocol still shows the
        // rounded entry at row 2, so the sort and rounding choices outlived the first activity:
        // 2:00 shows as 2.00 and 2:30 as 2.50.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("duration", ",").commit();
        Protocol q = open().get();
        assertEquals("2.00", text(q, 2, R.id.textview_duration));
        assertEquals("2.50", q.tvTotalDuration.getText().toString());
    }

    @Test
    public void filterOkStoresTheFilterAndProtocolListsOnlyMatches() {
        entry(1, 1, at(15, 9, 0), at(15, 10, 0), "", "");
        entry(2, 2, at(15, 11, 0), at(15, 12, 0), "", "");
        Protocol p = open().get();
        p.onOptionsItemSelected(p.menu.findItem(R.id.item_filter));
        // Filter is built from the intent Protocol sent, and Select's result is faked with row "1"
        // to choose client Acme.
        Intent toFilter = shadowOf(p).getNextStartedActivityForResult().intent;
        Filter f = Robolectric.buildActivity(Filter.class, toFilter).setup().get();
        f.clientButton.performClick();
        Intent toSelect = shadowOf(f).getNextStartedActivityForResult().intent;
        shadowOf(f).receiveResult(toSelect, Activity.RESULT_OK, new Intent().putExtra("row", new String[]{"1"}));
        assertEquals("Acme", f.clientButton.getText().toString().trim());
        // OK saves the filter into "prefs" before finishing. Delivering Filter's result then makes
        // Protocol reload with only client 1's entry, and the header shows the filter label.
        f.onOptionsItemSelected(f.menu.findItem(R.id.item_ok));
        assertTrue(f.isFinishing());
        assertEquals("1", prefs.getString("filter_client_id", ""));

        shadowOf(p).receiveResult(toFilter, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        waitLoaded(p);
        assertEquals(1, entryRows(p));
        assertEquals("Acme", text(p, 1, R.id.textview_client));
        assertEquals("1:00", p.tvTotalDuration.getText().toString());
        assertEquals(app.getString(R.string.textview_filter), p.tvFilterRounded.getText().toString());
    }

    @Test
    public void contextMenuAdoptsAndContinuesAnEntry() {
        entry(1, 1, at(15, 9, 0), at(15, 10, 0), "1", "first");
        entry(1, -1, at(15, 10, 0), at(15, 10, 30), "", "");
        entry(2, 2, at(15, 11, 0), at(15, 12, 0), "", "");
        Protocol p = open().get();
        // rows: day title, 11:00 Beta, 10:00 pause, 09:00 Acme; a pause can't be continued or adopted
        assertFalse(contextMenu(p, 2).contains(app.getString(R.string.menu_continue)));
        // Adopt on the Beta entry copies its client, project and activity into the selection and
        // finishes Protocol without starting a recording.
        pick(p, 1, R.string.menu_adopt);
        assertTrue(p.isFinishing());
        assertEquals("2", prefs.getString("client_id", ""));
        assertEquals("App", prefs.getString("project_text", ""));
        assertEquals("Test", prefs.getString("activity_text", ""));
        assertEquals("", prefs.getString("start", ""));

        p = open().get();
        // Continue on the 09:00 entry, after Yes, makes it the running recording again. Its start,
        // activity, tags and notes move into "prefs", it leaves Data (3 rows become 2) and the
        // recording notification is posted.
        pick(p, 3, R.string.menu_continue);
        clickYes();
        assertTrue(p.isFinishing());
        assertEquals(String.valueOf(at(15, 9, 0)), prefs.getString("start", ""));
        assertEquals("1", prefs.getString("activity_id", ""));
        assertEquals("1", prefs.getString("tags_id", ""));
        assertEquals("first", prefs.getString("notes", ""));
        assertEquals("2", count(""));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(0));
        // while recording, neither is offered
        assertFalse(contextMenu(open().get(), 1).contains(app.getString(R.string.menu_adopt)));
    }

    @Test
    public void deletesAnEntryAndAllFilteredEntries() {
        entry(1, 1, at(15, 9, 0), at(15, 10, 0), "", "");
        entry(1, -1, at(15, 10, 0), at(15, 10, 30), "", "");
        entry(2, 2, at(15, 11, 0), at(15, 12, 0), "", "");
        entry(2, 2, at(15, 13, 0), at(15, 14, 0), "", "");
        Protocol p = open().get();
        // Row 1 is the newest entry, 13:00. Deleting it after Yes leaves 3 entries.
        pick(p, 1, R.string.menu_delete);
        clickYes();
        waitLoaded(p);
        assertEquals(app.getString(R.string.toast_entry_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("0", count(" WHERE start = " + at(15, 13, 0)));
        assertEquals("3", p.tvTotalCount.getText().toString());

        // The client filter is written straight into "prefs". The menu's delete then removes only
        // the matching rows: client 1's entry and pause go, and client 2's 11:00 entry stays.
        prefs.edit().putString("filter_client_id", "1").commit();
        Protocol q = open().get();
        q.onOptionsItemSelected(q.menu.findItem(R.id.item_delete));
        clickYes();
        waitLoaded(q);
        assertEquals(app.getString(R.string.toast_entries_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("0", count(" WHERE client = 1"));
        assertEquals("1", count(" WHERE client = 2"));
        // The filtered list is now empty, so the empty-list text is shown.
        assertEquals(View.VISIBLE, q.tvListEmpty.getVisibility());
    }

    @Test
    public void csvExportedByExportImportsBackIntoAnEmptyDatabase() {
        entry(1, 1, at(15, 9, 0), at(15, 10, 0), "1;2", "first note");
        entry(1, -1, at(15, 10, 0), at(15, 10, 30), "", "");
        entry(2, 2, at(16, 8, 0), at(16, 9, 15), "", "");
        List<String> before = snapshot();
        // The "data" preference lists the column numbers Export writes. The extras supply the
        // figures Export is given.
        prefs.edit().putString("data", "0,1,2,3,4,5,6,7,8,9,10,11,12").commit();
        Intent toExport = new Intent(app, Export.class).putExtra("net", "2:15").putExtra("pause", "0:30").putExtra("turnover", "40.00");
        ActivityController<Export> ec = Robolectric.buildActivity(Export.class, toExport).setup();
        Export e = ec.get();
        e.onOptionsItemSelected(e.menu.findItem(R.id.item_ok));
        // Export writes in the background, so the test waits for its progress dialog to close
        // before reading outputFile.
        waitFor(() -> !e.progressDialog.isShowing());
        ec.pause().stop().destroy();

        // The database is dropped and the tables recreated, so the import must rebuild clients,
        // projects, activities and tags from the names in the file.
        app.deleteDatabase("MPS-TimeLog");
        helper.createTables(app);
        ActivityController<Protocol> pc = open();
        startImport(pc.get(), e.outputFile);
        waitFor(() -> "3".equals(pc.get().tvTotalCount.getText().toString()));
        assertEquals(app.getString(R.string.toast_csv_import_successful), ShadowToast.getTextOfLatestToast());
        // snapshot compares by names and values rather than _ids, so equality holds even if the
        // import assigns new ids.
        assertEquals(before, snapshot());
        pc.pause().stop().destroy();
    }

    @Test
    public void csvLineWithOneBadTimeIsReported() throws Exception {
        // Only the second data line has a bad end time, 25:99.
        String error = importError("bad.csv", "15.03.2024;09:00;15.03.2024;10:00;1:00;;40.00;40.00;\"Acme\";\"Web\";\"Code\"\r\n"
                + "15.03.2024;10:00;15.03.2024;25:99;;;40.00;;\"Acme\";\"Web\";\"Code\"\r\n"
                + "15.03.2024;11:00;15.03.2024;12:00;1:00;;40.00;40.00;\"Acme\";\"Web\";\"Code\"\r\n");
        // the second line after the title; any reported error stops the whole import
        assertEquals("2" + app.getString(R.string.error_time), error);
        // The import stops at the first error, so no entry is stored, not even the valid first
        // line.
        assertEquals("0", count(""));
    }

    @Test
    public void csvLineShorterThanFourCharactersIsReported() throws Exception {
        // The two-character line after the title is refused for its column count.
        String error = importError("short.csv", "ab\r\n"
                + "15.03.2024;09:00;15.03.2024;10:00;1:00;;40.00;40.00;\"Acme\";\"Web\";\"Code\"\r\n");
        // the short line is the first after the title; it has too few columns
        assertEquals("1" + app.getString(R.string.error_column), error);
        assertEquals("0", count(""));
    }

    // ---------------------------------------------------------------- helpers

    private void sql(String s) {
        helper.execSql(app, s);
    }

    /**
     * Uses the default time zone. Seconds and milliseconds are zeroed so every value is a whole
     * minute, and minutes above 59 roll into later hours.
     */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2024, Calendar.MARCH, day, hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The client id is also used as the project id, so client 1 goes with Web and client 2 with
     * App. Tags and notes are pasted between single quotes, so they must not contain one.
     */
    private void entry(int client, int activity, long start, long end, String tags, String notes) {
        sql("INSERT INTO Data (client, project, activity, start, end, tags, notes) VALUES ("
                + client + ", " + client + ", " + activity + ", " + start + ", " + end + ", '" + tags + "', '" + notes + "')");
    }

    /**
     * where must be empty or start with a space, for example " WHERE client = 1".
     */
    private String count(String where) {
        return helper.querySingleString(app, "SELECT COUNT(*) FROM Data" + where);
    }

    /** Entries by start: names, times, notes, tag names and rate. */
    private List<String> snapshot() {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = app.openOrCreateDatabase("MPS-TimeLog", 0, null);
        // The pause activity (-1) is shown as "-1" instead of a name. Tag ids are turned into
        // names with getFilterNames, and the rate is cast to REAL so it is compared by numeric
        // value rather than as text.
        Cursor c = db.rawQuery("SELECT b.client, c.project, a.activity, d.activity, a.start, a.end, a.notes, a.tags, CAST(c.rate AS REAL)"
                + " FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id)"
                + " JOIN Activity d ON (a.activity = d._id) ORDER BY a.start", null);
        while (c.moveToNext()) {
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + (c.getInt(2) == -1 ? "-1" : c.getString(3)) + "|" + c.getLong(4)
                    + "|" + c.getLong(5) + "|" + c.getString(6) + "|" + helper.getFilterNames(app, "tag", "Tag", c.getString(7), 0)
                    + "|" + c.getDouble(8));
        }
        c.close();
        db.close();
        return out;
    }

    /** What Protocol does with the path Filemanager returns for its import request. */
    // Writes a CSV file with the title line and the given lines, imports it and returns the
    // reported error.
    private String importError(String name, String lines) throws Exception {
        // The file is written in CP1252 with CRLF line ends and the title line first. Import line
        // numbers count from after that title, so the first data line is 1.
        File csv = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/CSV/" + name);
        csv.getParentFile().mkdirs();
        try (OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(csv), "CP1252")) {
            w.write("\"Date\";\"From\";\"Date\";\"To\";\"Duration\";\"Pause\";\"Rate\";\"Turnover\";\"Client\";\"Project\";\"Activity\"\r\n"
                    + lines);
        }
        ActivityController<Protocol> pc = open();
        startImport(pc.get(), csv);
        // The wait ends when the error dialog's text view appears or any toast is shown. Only the
        // error view is then read.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textview_error) != null || ShadowToast.shownToastCount() > 0);
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.textview_error);
        String text = error.getText().toString();
        pc.pause().stop().destroy();
        return text;
    }

    private static void startImport(Protocol p, File csv) {
        // This is the result Filemanager returns for request code 1. Protocol then asks for
        // confirmation, which clickYes accepts.
        p.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("file_path", csv.getPath()));
        clickYes();
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The import or action the button starts is posted, so the looper is idled before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Long-presses a row and returns the titles of its context menu, left open. */
    private static List<String> contextMenu(Protocol p, int position) {
        // Row views are counted from the first visible position. The long press opens a platform
        // AlertDialog whose list items are MenuItems, and it is left open for pick.
        p.lvProtocol.getChildAt(position - p.lvProtocol.getFirstVisiblePosition()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    private static void pick(Protocol p, int position, int title) {
        int i = contextMenu(p, position).indexOf(p.getString(title));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<Protocol> open() {
        ActivityController<Protocol> c = Robolectric.buildActivity(Protocol.class).setup();
        waitLoaded(c.get());
        return c;
    }

    private static void waitLoaded(Protocol p) {
        waitFor(() -> p.pbListLoading.getVisibility() == View.GONE && p.tvTotalCount.getVisibility() == View.VISIBLE
                && p.tvTotalDuration.getVisibility() == View.VISIBLE);
    }

    private static void waitFor(BooleanSupplier done) {
        // Each round advances the looper 20 ms of virtual time and sleeps 10 ms of real time so
        // background loading can progress. After 1500 rounds, about 15 seconds of real sleeping,
        // the final check fails with "timed out".
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static TextView textView(Protocol p, int position, int id) {
        // The view is built fresh through the adapter, so it works for rows that are not laid out
        // on screen.
        return (TextView) p.adapter.getView(position, null, p.lvProtocol).findViewById(id);
    }

    private static String text(Protocol p, int position, int id) {
        return textView(p, position, id).getText().toString();
    }

    private static int entryRows(Protocol p) {
        int n = 0;
        // Day-title rows carry a "date_title" value. Every other row is an entry.
        for (int i = 0; i < p.rows.size(); i++) if (p.rows.get(i).get("date_title") == null) n++;
        return n;
    }

    /** Picks an option in the single-choice dialog a menu item opens, then waits for the reload. */
    private static void choose(Protocol p, int itemId, int which) {
        // The menu item opens a single-choice dialog. Clicking an option changes the list, so the
        // test waits until Protocol has reloaded.
        p.onOptionsItemSelected(p.menu.findItem(itemId));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, which, which);
        waitLoaded(p);
    }
}
