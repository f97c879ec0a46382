/*
 * Seeds the database with two clients and entries in this year and the last, sets the client
 * filter to the first client, opens Statistics and checks its monthly rows, yearly totals and
 * monthly averages, then steps a year back and forth with the buttons. The static helpers at,
 * entry and names build the fixture, and waitLoaded must run after each opening or click because
 * values are read only once the progress bar is gone.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** Job 10: Statistics of a year with the client filter; the year buttons. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeLogHelper helper = new TimeLogHelper();

    /**
     * Months are zero-based, so at(y, 4, 1, 0, 30) is May 1 at 0:30; clear() zeroes seconds and
     * milliseconds, giving exact minutes in the default time zone.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * Values are concatenated into the SQL text, and tags and notes are stored as empty strings.
     */
    static void entry(TimeLogHelper helper, Context context, int client, int project, int activity, long start, long end) {
        helper.execSql(context, "INSERT INTO Data (client, project, activity, start, 'end', tags, notes) VALUES ("
                + client + ", " + project + ", " + activity + ", " + start + ", " + end + ", '', '')");
    }

    /** Two clients, Acme's project at rate 10, Beta's at 0; activity Work. */
    static void names(TimeLogHelper helper, Context context) {
        helper.createTables(context);
        helper.execSql(context, "INSERT INTO Client (_id, client) VALUES (1, 'Acme'), (2, 'Beta')");
        helper.execSql(context, "INSERT INTO Project (_id, project, client, rate) VALUES (1, 'Site', 1, '10'), (2, 'Misc', 2, '0')");
        helper.execSql(context, "INSERT INTO Activity (_id, activity, project, client) VALUES (1, 'Work', 1, 1)");
    }

    private void waitLoaded(Statistics s) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; idling the main looper runs any tasks
        // posted to it so the activity can finish loading.
        for (int i = 0; i < 500 && s.progressBar.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if loading had not ended within the limit.
        assertEquals(View.GONE, s.progressBar.getVisibility());
    }

    private String text(Statistics s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    @Test
    public void yearWithFilterAndYearButtons() throws Exception {
        // Entries use the current year so they fall in the year Statistics opens on, as the year
        // text assertion confirms.
        int y = Calendar.getInstance().get(Calendar.YEAR);
        names(helper, context);
        entry(helper, context, 1, 1, 1, at(y, 0, 10, 9, 0), at(y, 0, 10, 11, 0));
        // Activity -1 matches no Activity row; this half hour is counted as the pause below and
        // earns no turnover.
        entry(helper, context, 1, 1, -1, at(y, 1, 5, 12, 0), at(y, 1, 5, 12, 30));
        // spans the month end: May counts from its start, 0:30
        entry(helper, context, 1, 1, 1, at(y, 3, 30, 23, 0), at(y, 4, 1, 0, 30));
        // Beta's hour on January 12 is excluded by the client filter, so January shows Acme's 2:00
        // only.
        entry(helper, context, 2, 2, 1, at(y, 0, 12, 10, 0), at(y, 0, 12, 11, 0));
        // June 1, 10:00 to 13:00 of the previous year: three hours, checked after the minus
        // button.
        entry(helper, context, 1, 1, 1, at(y - 1, 5, 1, 10, 0), at(y - 1, 5, 1, 13, 0));
        // The filter id is stored as a string in the "prefs" file; commit() writes synchronously,
        // so the activity sees it when created.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("filter_client_id", "1").commit();

        Statistics s = Robolectric.buildActivity(Statistics.class).setup().get();
        waitLoaded(s);
        assertEquals(String.valueOf(y), text(s, R.id.textview_year));
        assertEquals(s.getString(R.string.textview_filter), text(s, R.id.textview_filter_rounded));
        assertEquals("Acme", text(s, R.id.textview_client).trim());
        // April, cut at its end 23:59:59, is left out
        String months = text(s, R.id.textview_duration1);
        assertTrue(months, months.startsWith("2:00\n0:30\n0:00\n") && months.endsWith("\n0:30\n0:00\n0:00\n0:00\n0:00\n0:00\n0:00\n0:00"));
        // The year total counts the spanning entry whole: 2:00 + 0:30 + 1:30 = 4:00.
        assertEquals("4:00", text(s, R.id.textview_duration2));
        // Averages divide by 12 months: 240 / 12 = 20 minutes; pause 30 / 12 = 2.5 shows as 0:02
        // and net 210 / 12 = 17.5 as 0:17.
        assertEquals("0:20", text(s, R.id.textview_duration3));
        assertEquals("0:30", text(s, R.id.textview_pause2));
        assertEquals("0:02", text(s, R.id.textview_pause3));
        // Net is total minus pause: 4:00 − 0:30 = 3:30.
        assertEquals("3:30", text(s, R.id.textview_net2));
        assertEquals("0:17", text(s, R.id.textview_net3));
        // Turnover is hours times the rate 10: January's 2 hours give 20.00, while February holds
        // only the pause entry.
        assertTrue(text(s, R.id.textview_turnover1).startsWith("20.00\n0.00\n0.00\n"));
        // 35.00 is the net 3.5 hours times 10, and its monthly average 35 / 12 = 2.9166… shows as
        // 2.92.
        assertEquals("35.00", text(s, R.id.textview_turnover2));
        assertEquals("2.92", text(s, R.id.textview_turnover3));
        assertEquals(View.VISIBLE, s.findViewById(R.id.textview_pause2).getVisibility());

        // the year before holds one entry of three hours and no pause
        s.findViewById(R.id.button_minus).performClick();
        waitLoaded(s);
        assertEquals(String.valueOf(y - 1), text(s, R.id.textview_year));
        assertEquals("3:00", text(s, R.id.textview_duration2));
        // Index 5 of the twelve month rows is June, holding the whole 3:00.
        assertEquals("0:00\n0:00\n0:00\n0:00\n0:00\n3:00\n0:00\n0:00\n0:00\n0:00\n0:00\n0:00", text(s, R.id.textview_duration1));
        // With no pause in that year the pause and net rows are hidden.
        assertEquals(View.GONE, s.findViewById(R.id.textview_pause2).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.textview_net2).getVisibility());

        s.findViewById(R.id.button_plus).performClick();
        waitLoaded(s);
        assertEquals(String.valueOf(y), text(s, R.id.textview_year));
        assertEquals("4:00", text(s, R.id.textview_duration2));
    }
}
