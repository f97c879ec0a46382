/*
 * Drives the Select list screen under Robolectric against real tables from TimeLogHelper and the
 * "prefs" preferences where Select stores the chosen client, project and activity. Each test seeds
 * rows with SQL, opens Select through open() with a nine-field "row" extra, then acts through the
 * search view, the add/edit dialog, the long-press context menu or the options menu. After each
 * action the main looper is idled so posted work and dialogs settle. Results are then read back
 * from the database, the preferences, toasts and the activity result.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Select: search, add/refuse, rename, delete, archive, adopt, check all/none. */
@RunWith(RobolectricTestRunner.class)
public class SelectTest {

    /**
     * The one application context shared by the database helper and the preferences, so both tests
     * and Select see the same storage.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final TimeLogHelper db = new TimeLogHelper();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Runs before every test so the INSERT statements below have tables to write into.
        db.createTables(ctx);
        prefs = ctx.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    /** Starts Select with the nine-field "row" extra that Main, Filter and Edit send. */
    private Select open(String type, String mode, String client, String project, String tags) {
        // Field 0 is the list type (1 client, 2 project, 3 activity, 4 tag, as the tests use it),
        // 1 the mode, 5 the client id, 6 the project id and 8 the preselected tag ids; the other
        // slots stay empty.
        Intent i = new Intent(ctx, Select.class).putExtra("row",
                new String[]{type, mode, "", "", "", client, project, "", tags});
        // setup() takes the activity through create, start and resume; the idle then runs posted
        // work, such as the add dialog an empty list opens by itself.
        Select s = Robolectric.buildActivity(Select.class, i).setup().get();
        idle();
        return s;
    }

    private static void idle() {
        // Robolectric's main looper is paused, so queued tasks and dialog work only run when idled
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        // Takes whichever dialog was shown last, so call it right after the action that opens the
        // wanted dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private String q(String sql) {
        return db.querySingleString(ctx, sql);
    }

    /**
     * Polls up to 200 times, 5 ms apart (about one second), idling each time so results delivered
     * to the main looper land; it then fails if the count is still not n.
     */
    private void waitForRows(ListView list, int n) throws InterruptedException {
        for (int i = 0; i < 200 && list.getCount() != n; i++) {
            Thread.sleep(5);
            idle();
        }
        assertEquals(n, list.getCount());
    }

    /** Long-presses the row at position and picks the context menu entry at index. */
    private void context(Select s, int position, int index) {
        ListView list = s.listView;
        // Without a measure and layout the ListView has no child views, and getChildAt would
        // return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // getChildAt counts visible children, so position matches the adapter position only
        // because a 1920 px tall list shows every row unscrolled.
        assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
        idle();
        // The context menu shows as an alert dialog; the tests use index 0 to rename, 1 to delete
        // and 2 to archive or reactivate.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    @Test
    public void searchNarrowsTheListAndClosingShowsAllAgain() throws Exception {
        // "ALP" matches Alpha and Alphabet but not Beta, so the search is case-insensitive and
        // leaves 2 rows.
        db.execSql(ctx, "INSERT INTO Client (client) VALUES ('Alpha'), ('Beta'), ('Alphabet');");
        Select s = open("1", "1", "", "", "");
        assertEquals(3, s.listView.getCount());
        s.searchItem.expandActionView();
        s.searchView.setQuery("ALP", false);
        waitForRows(s.listView, 2);
        // Collapsing the search clears the filter, so all 3 clients return.
        s.searchItem.collapseActionView();
        waitForRows(s.listView, 3);
    }

    /** Presses OK in the add dialog with name typed; returns the field's error or null. */
    private String add(Select s, String name, String rate) {
        AlertDialog d = dialog();
        // The inputs live in the dialog, so they are filled before OK is pressed.
        s.nameInput.setText(name);
        if (rate != null) s.rateInput.setText(rate);
        click(d, DialogInterface.BUTTON_POSITIVE);
        return s.nameInput.getError() == null ? null : s.nameInput.getError().toString();
    }

    @Test
    public void addsEachKindAndRefusesEmptyAndDuplicateNames() {
        // An empty list opens the add dialog at once; mode 1 (Main) keeps the new name as the selection.
        Select s = open("1", "1", "", "", "");
        // A single space is refused like an empty name, so the name is trimmed before the check.
        assertEquals(ctx.getString(R.string.toast_client_empty), add(s, " ", null));
        assertNull(add(s, "Acme", null));
        // In mode 1 a new client becomes the selection: the activity finishes and client_id names
        // the new row.
        assertTrue(s.isFinishing());
        String client = prefs.getString("client_id", "");
        assertEquals("Acme", q("SELECT client FROM Client WHERE _id = " + client));

        s = open("2", "1", client, "", "");
        assertEquals(ctx.getString(R.string.toast_project_empty), add(s, "", "12,5"));
        // The rate field keeps one decimal after the comma, so "12,555" becomes "12,5", which is
        // stored with a dot as "12.5".
        s.rateInput.setText("12,555");
        assertEquals("12,5", s.rateInput.getText().toString());
        assertNull(add(s, "Web", null));
        String project = prefs.getString("project_id", "");
        assertEquals("12.5", q("SELECT rate FROM Project WHERE client = " + client + " AND project = 'Web'"));
        assertEquals("12.5", prefs.getString("project_rate", ""));
        // The client now has a project, so no dialog opens by itself and the add item is pressed.
        s = open("2", "1", client, "", "");
        shadowOf(s).clickMenuItem(R.id.item_add);
        // A lone comma saves an empty rate rather than a number.
        assertNull(add(s, "App", ","));
        assertEquals("", q("SELECT rate FROM Project WHERE project = 'App'"));

        s = open("3", "1", client, project, "");
        assertEquals(ctx.getString(R.string.toast_activity_empty), add(s, "", null));
        assertNull(add(s, "Code", null));
        assertEquals("Code", prefs.getString("activity_text", ""));
        assertEquals(project, q("SELECT project FROM Activity WHERE _id = " + prefs.getString("activity_id", "")));

        // A new tag does not finish the activity; it appears in the list instead.
        s = open("4", "1", "", "", "");
        assertEquals(ctx.getString(R.string.toast_tag_empty), add(s, "", null));
        assertNull(add(s, "urgent", null));
        assertFalse(s.isFinishing());
        assertEquals(1, s.listView.getCount());

        // Each row holds the type, an existing name in other letter case, and the client and
        // project; every case must be refused with its own message.
        String[][] dup = {{"1", "acme", client, ""}, {"2", "WEB", client, project}, {"3", "code", client, project}, {"4", "Urgent", "", ""}};
        int[] msg = {R.string.toast_client_exists, R.string.toast_project_exists, R.string.toast_activity_exists, R.string.toast_tag_exists};
        for (int i = 0; i < 4; i++) {
            s = open(dup[i][0], "1", dup[i][2], dup[i][3], "");
            shadowOf(s).clickMenuItem(R.id.item_add);
            assertEquals(ctx.getString(msg[i]), add(s, dup[i][1], null));
        }
        // One tag and one client remain, so none of the refused duplicates was inserted.
        assertEquals("1", q("SELECT COUNT(*) FROM Tag"));
        assertEquals("1", q("SELECT COUNT(*) FROM Client"));
    }

    @Test
    public void renamesDeletesUnlessRecordingArchivesAndReactivates() {
        db.execSql(ctx, "INSERT INTO Client (_id, client) VALUES (1, 'Acme'), (2, 'Beta');");
        // A recorded entry of 60000 ms for client 2, to show that deleting the client removes its
        // Data rows too.
        db.execSql(ctx, "INSERT INTO Data (client, project, activity, start, 'end') VALUES (2, 1, 1, 0, 60000);");
        Select s = open("1", "1", "", "", "");
        // Rename on row 0 opens the same edit dialog, which refuses a name another client already
        // has.
        context(s, 0, 0);
        assertEquals(ctx.getString(R.string.toast_client_exists), add(s, "beta", null));
        assertNull(add(s, "Acme Ltd", null));
        assertEquals("Acme Ltd", q("SELECT client FROM Client WHERE _id = 1"));

        // A non-empty start marks a recording in progress, which blocks the delete.
        prefs.edit().putString("start", "1700000000000").commit();
        context(s, 1, 1);
        assertEquals(ctx.getString(R.string.toast_delete_blocked), ShadowToast.getTextOfLatestToast());
        assertEquals("Beta", q("SELECT client FROM Client WHERE _id = 2"));
        prefs.edit().putString("start", "").commit();
        context(s, 1, 1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.toast_client_deleted), ShadowToast.getTextOfLatestToast());
        assertEquals("0", q("SELECT COUNT(*) FROM Client WHERE _id = 2"));
        assertEquals("0", q("SELECT COUNT(*) FROM Data"));
        assertEquals(1, s.listView.getCount());

        // After archiving the last active client the list is empty, because archived rows are
        // hidden unless showarchive is set.
        context(s, 0, 2);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", q("SELECT archive FROM Client WHERE _id = 1"));
        assertEquals(View.VISIBLE, s.emptyView.getVisibility());
        shadowOf(s).clickMenuItem(R.id.item_add);
        // Adding a name that only an archived client holds gives a message of its own.
        assertEquals(ctx.getString(R.string.toast_client_exists_archive), add(s, "Acme Ltd", null));

        // showarchive lives in the default preferences, not in "prefs"; with it set the archived
        // client is listed, and the same menu entry now reactivates it.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("showarchive", true).commit();
        s = open("1", "1", "", "", "");
        context(s, 0, 2);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.toast_reactivate_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("0", q("SELECT archive FROM Client WHERE _id = 1"));
    }

    @Test
    public void adoptsANameFromAnotherClient() {
        db.execSql(ctx, "INSERT INTO Client (_id, client) VALUES (1, 'Acme'), (2, 'Beta');");
        // Web belongs to client 1; client 2 has no projects, so the add dialog opens at once and
        // adopt lists names from other clients.
        db.execSql(ctx, "INSERT INTO Project (project, client, rate) VALUES ('Web', 1, '');");
        Select s = open("2", "1", "2", "", "");
        AlertDialog edit = dialog();
        edit.findViewById(R.id.button_adopt).performClick();
        idle();
        AlertDialog names = dialog();
        assertEquals(1, names.getListView().getCount());
        names.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("Web", s.nameInput.getText().toString());
        // OK is pressed on the first dialog, which stayed open behind the list of names.
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Web", q("SELECT project FROM Project WHERE client = 2"));
    }

    @Test
    public void checksAllAndNoneTags() {
        db.execSql(ctx, "INSERT INTO Tag (_id, tag) VALUES (1, 'a'), (2, 'b');");
        // Tag 1 starts checked; checking all then disables "check all" and enables "uncheck all",
        // and unchecking all does the reverse.
        Select s = open("4", "1", "", "", "1");
        s.onOptionsItemSelected(s.optionsMenu.findItem(R.id.item_check));
        assertFalse(s.optionsMenu.findItem(R.id.item_check).isEnabled());
        assertTrue(s.optionsMenu.findItem(R.id.item_uncheck).isEnabled());
        s.onOptionsItemSelected(s.optionsMenu.findItem(R.id.item_uncheck));
        assertTrue(s.optionsMenu.findItem(R.id.item_check).isEnabled());
        assertFalse(s.optionsMenu.findItem(R.id.item_uncheck).isEnabled());
        s.onOptionsItemSelected(s.optionsMenu.findItem(R.id.item_check));
        s.onOptionsItemSelected(s.optionsMenu.findItem(R.id.item_ok));
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        // After checking all again, OK returns the checked tag ids joined by ";" in the first
        // field of the row.
        assertEquals("1;2", shadowOf(s).getResultIntent().getStringArrayExtra("row")[0]);
    }
}
