/*
 * Shows a yearly time-log summary: total time, pause time, net time and turnover for one year,
 * plus each month and a monthly average. reload reads the filter and rounding preferences, builds
 * SQL fragments and formatters into fields, and starts loadRunnable on a new thread. loadRunnable
 * runs one aggregate query per period, stores formatted strings in the text arrays, and posts
 * updateRunnable to the UI thread. updateRunnable copies those strings into the views and hides
 * rows that are empty or zero. The ready flag keeps the year buttons from starting a new load
 * while one is running.
 */
package net.obdalin.timelog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import java.text.DecimalFormat;
import java.util.Calendar;

public class Statistics extends AppCompatActivity {
    /**
     * Set false when loadRunnable starts and back to true at the end of updateRunnable; the year
     * buttons only act while it is true.
     */
    public boolean ready = true;
    public int year = 0;
    /**
     * roundingMillis and whereClause are pasted straight into the SQL text by loadRunnable.
     * durationMode ":" means values are shown as formatted durations; any other value means
     * decimal hours.
     */
    public String roundingMillis = "", whereClause = "", durationMode;
    /**
     * Each array has three slots: 0 holds twelve monthly values joined by newlines, 1 the yearly
     * total, 2 the yearly total divided by 12.
     */
    public String[] durationTexts = new String[3], pauseTexts = new String[3], netTexts = new String[3], turnoverTexts = new String[3];
    public Calendar startCalendar, endCalendar;
    public TimeLogHelper helper;
    public DecimalFormat decimalFormat;
    public SharedPreferences preferences, defaultPreferences;
    /**
     * durationViews has three entries, while the other rows have four. updateRunnable fills text
     * only into indices 0 to 2, and uses index 3 only when it shows or hides a row.
     */
    public TextView[] durationViews = new TextView[3], pauseViews = new TextView[4], netViews = new TextView[4], turnoverViews = new TextView[4];
    /**
     * Divider views that are shown and hidden together with their pause, net or turnover row.
     */
    public View[] pauseLines = new View[2], netLines = new View[2], turnoverLines = new View[2];
    public ProgressBar progressBar;
    public ScrollView scrollViewContent;
    public LinearLayout filterRoundedLayout, clientLayout, projectLayout, activityLayout, tagsLayout;
    public TextView textViewFilterRounded, textViewClient, textViewProject, textViewActivity, textViewTags, textViewYear;
    public Runnable loadRunnable = new Runnable() {
        // Runs on a background thread. Because the method is synchronized on the runnable, two
        // loads started by quick reload calls run one after the other instead of at the same time.
        public synchronized void run() {
            ready = false;

            // The slot-0 texts grow with +=, so all texts must be cleared first or the months of
            // the last load would remain.
            for (int i = 0; i <= 2; i++) {
                durationTexts[i] = "";
                pauseTexts[i] = "";
                netTexts[i] = "";
                turnoverTexts[i] = "";
            }

            SQLiteDatabase db = null;
            Cursor cursor = null;

            try {
                db = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);

                // i == 0 covers the whole year, 1 to 12 the single months
                for (int i = 0; i <= 12; i++) {
                    // i == 0 selects the whole year starting on 1 January; otherwise i - 1 is the
                    // zero-based Calendar month, so i = 3 gives month 2, March.
                    startCalendar.set(year, (i == 0 ? Calendar.JANUARY : i - 1), 1, 0, 0, 0);
                    startCalendar.set(Calendar.MILLISECOND, 0);

                    // startCalendar must be set first, because its actual maximum gives the last
                    // day of the month. For example, i = 2 in a leap year gives 29, and the end is
                    // then 29 February 23:59:59.
                    endCalendar.set(year, (i == 0 ? Calendar.DECEMBER : i - 1), (i == 0 ? 31 : startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)), 23, 59, 59);
                    endCalendar.set(Calendar.MILLISECOND, 0);

                    // Clips each entry's start to the period: a start inside the period is used as
                    // it is, and an entry that began earlier but runs past the period start uses
                    // the period start. Any other entry gives NULL, so SUM skips it. The value is
                    // then snapped to a multiple of roundingMillis.
                    String roundStart = "(ROUND((CASE WHEN a.start >= '" + startCalendar.getTimeInMillis() + "' THEN a.start ELSE (CASE WHEN a.start < '" + startCalendar.getTimeInMillis() + "' AND a.end > '" + startCalendar.getTimeInMillis() + "' THEN '" + startCalendar.getTimeInMillis() + "' END) END) / " + roundingMillis + ") * " + roundingMillis + ")";
                    // Mirror of roundStart for the end side: an end inside the period is kept, an
                    // entry that runs past the period end is cut at the period end, and anything
                    // else gives NULL.
                    String roundEnd = "(ROUND((CASE WHEN a.end <= '" + endCalendar.getTimeInMillis() + "' THEN a.end ELSE (CASE WHEN a.start < '" + endCalendar.getTimeInMillis() + "' AND a.end > '" + endCalendar.getTimeInMillis() + "' THEN '" + endCalendar.getTimeInMillis() + "' END) END) / " + roundingMillis + ") * " + roundingMillis + ")";
                    String durationExpr = "(" + roundEnd + " - " + roundStart + ")";
                    // Converts milliseconds to hours with four decimals; for example, 5400000 ms
                    // becomes 1.5.
                    String hoursExpr = "(ROUND((" + roundEnd + " - " + roundStart + ") / 3600000 * 10000) / 10000)";

                    // Columns: 0 is all time, 1 is pause time (activity -1), 2 is time of all
                    // other activities, and 3 is turnover. Turnover is hours times the project
                    // rate, rounded to cents, for non-pause entries with a positive rate; a rate
                    // of 0 counts as 0.
                    cursor = db.rawQuery("SELECT SUM(" + (durationMode.equals(":") ? durationExpr : hoursExpr) + ")," +
                            " SUM(CASE WHEN a.activity == -1 THEN " + (durationMode.equals(":") ? durationExpr : hoursExpr) + " END)," +
                            " SUM(CASE WHEN a.activity != -1 THEN " + (durationMode.equals(":") ? durationExpr : hoursExpr) + " END)," +
                            " SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN (ROUND(" + hoursExpr + " * c.rate * 100) / 100)" +
                            " WHEN c.rate == 0 THEN 0 ELSE null END)" +
                            " FROM Data a" +
                            " JOIN Client b ON (a.client = b._id)" +
                            " JOIN Project c ON (a.project = c._id)" +
                            " JOIN Activity d ON (a.activity = d._id)" +
                            whereClause, null);
                    // The query has aggregates and no GROUP BY, so it returns one row.
                    cursor.moveToFirst();

                    if (i != 0) {
                        // Months 1 to 11 end with a newline and December does not, which gives
                        // twelve lines that line up with the month labels.
                        durationTexts[0] += (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(0)) : decimalFormat.format(cursor.getFloat(0))) + (i != 12 ? "\n" : "");
                        pauseTexts[0] += (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(1)) : decimalFormat.format(cursor.getFloat(1))) + (i != 12 ? "\n" : "");
                        netTexts[0] += (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2)) : decimalFormat.format(cursor.getFloat(2))) + (i != 12 ? "\n" : "");
                        turnoverTexts[0] += decimalFormat.format(cursor.getFloat(3)) + (i != 12 ? "\n" : "");
                    } else {
                        // Pass i == 0 runs first and fills the yearly total slots.
                        durationTexts[1] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(0)) : decimalFormat.format(cursor.getFloat(0));
                        pauseTexts[1] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(1)) : decimalFormat.format(cursor.getFloat(1));
                        netTexts[1] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2)) : decimalFormat.format(cursor.getFloat(2));
                        turnoverTexts[1] = decimalFormat.format(cursor.getFloat(3));

                        // The average always divides by 12, whatever part of the year has passed.
                        // For example, 120 hours in the year shows 10 per month.
                        durationTexts[2] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(0) / 12L) : decimalFormat.format(cursor.getFloat(0) / 12.0);
                        pauseTexts[2] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(1) / 12L) : decimalFormat.format(cursor.getFloat(1) / 12.0);
                        netTexts[2] = durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2) / 12L) : decimalFormat.format(cursor.getFloat(2) / 12.0);
                        turnoverTexts[2] = decimalFormat.format(cursor.getFloat(3) / 12.0);
                    }

                    // Closed on every pass because the next month reassigns cursor; the finally
                    // block covers a cursor left open when an exception breaks the loop.
                    cursor.close();
                }

            } catch (Exception ex) {
                // After an exception the loop stops, and the texts built so far are still handed
                // to updateRunnable.
                Log.e(null, ex.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                if (db != null) {
                    db.close();
                }
            }

            // Views may only be touched on the UI thread, so the update is posted there.
            runOnUiThread(updateRunnable);
        }
    };
    public Runnable updateRunnable = new Runnable() {
        // Runs on the UI thread after each load and also switches from the progress bar to the
        // content.
        public void run() {
            for (int i = 0; i <= 2; i++) {
                durationViews[i].setText(durationTexts[i]);
                pauseViews[i].setText(pauseTexts[i]);
                netViews[i].setText(netTexts[i]);
                turnoverViews[i].setText(turnoverTexts[i]);
            }

            // A pause total counts as zero if it matches the empty text, the duration format of 0
            // or the decimal format of 0, which covers both display modes. With no pauses, the net
            // row is hidden as well.
            if (pauseTexts[1].equals("") || pauseTexts[1].equals(helper.formatDuration(0)) || pauseTexts[1].equals(decimalFormat.format(0))) {
                for (int i = 0; i <= 3; i++) {
                    pauseViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i <= 1; i++) {
                    pauseLines[i].setVisibility(View.GONE);
                }

                for (int i = 0; i <= 3; i++) {
                    netViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i <= 1; i++) {
                    netLines[i].setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i <= 3; i++) {
                    pauseViews[i].setVisibility(View.VISIBLE);
                }

                for (int i = 0; i <= 1; i++) {
                    pauseLines[i].setVisibility(View.VISIBLE);
                }

                // When pauses exist, the net row is still hidden if the net total is empty or
                // zero.
                if (netTexts[1].equals("") || netTexts[1].equals(helper.formatDuration(0)) || netTexts[1].equals(decimalFormat.format(0))) {
                    for (int i = 0; i <= 3; i++) {
                        netViews[i].setVisibility(View.GONE);
                    }

                    for (int i = 0; i <= 1; i++) {
                        netLines[i].setVisibility(View.GONE);
                    }
                } else {
                    for (int i = 0; i <= 3; i++) {
                        netViews[i].setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i <= 1; i++) {
                        netLines[i].setVisibility(View.VISIBLE);
                    }
                }
            }

            // Turnover is always in decimal format, so only the decimal form of zero is checked.
            if (turnoverTexts[1].equals("") || turnoverTexts[1].equals(decimalFormat.format(0))) {
                for (int i = 0; i <= 3; i++) {
                    turnoverViews[i].setVisibility(View.GONE);
                }

                for (int i = 0; i <= 1; i++) {
                    turnoverLines[i].setVisibility(View.GONE);
                }
            } else {
                for (int i = 0; i <= 3; i++) {
                    turnoverViews[i].setVisibility(View.VISIBLE);
                }

                for (int i = 0; i <= 1; i++) {
                    turnoverLines[i].setVisibility(View.VISIBLE);
                }
            }

            progressBar.setVisibility(View.GONE);
            scrollViewContent.setVisibility(View.VISIBLE);

            // Re-enables the year buttons once the new numbers are on screen.
            ready = true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 belongs to the filter screen started from the menu. On RESULT_OK, the
        // result is passed on to this activity's caller and the statistics are reloaded with the
        // new filter.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                reload();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Language is applied again before the superclass handles the change.
        helper.applyLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // helper is created first because theme and language are applied before super.onCreate and
        // setContentView inflate the layout.
        helper = new TimeLogHelper();
        helper.applyTheme(this);
        helper.applyLanguage(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.statistics);
        setTitle(R.string.activity_statistics);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        progressBar = findViewById(R.id.progressbar);
        scrollViewContent = findViewById(R.id.scrollview_content);

        filterRoundedLayout = findViewById(R.id.linearlayout_filter_rounded);

        clientLayout = findViewById(R.id.linearlayout_client);
        projectLayout = findViewById(R.id.linearlayout_project);
        activityLayout = findViewById(R.id.linearlayout_activity);
        tagsLayout = findViewById(R.id.linearlayout_tags);

        textViewFilterRounded = findViewById(R.id.textview_filter_rounded);

        textViewClient = findViewById(R.id.textview_client);
        textViewProject = findViewById(R.id.textview_project);
        textViewActivity = findViewById(R.id.textview_activity);
        textViewTags = findViewById(R.id.textview_tags);

        for (int i = 1; i <= 3; i++) {
            // Views are looked up by resource name, so textview_duration1 to textview_duration3
            // fill indices 0 to 2. The same pattern is used below for the four-column rows and the
            // two dividers.
            durationViews[i - 1] = findViewById(getResources().getIdentifier("textview_duration" + i, "id", getPackageName()));
        }

        for (int i = 1; i <= 4; i++) {
            pauseViews[i - 1] = findViewById(getResources().getIdentifier("textview_pause" + i, "id", getPackageName()));
            netViews[i - 1] = findViewById(getResources().getIdentifier("textview_net" + i, "id", getPackageName()));
            turnoverViews[i - 1] = findViewById(getResources().getIdentifier("textview_turnover" + i, "id", getPackageName()));
        }

        for (int i = 1; i <= 2; i++) {
            pauseLines[i - 1] = findViewById(getResources().getIdentifier("view_pause" + i, "id", getPackageName()));
            netLines[i - 1] = findViewById(getResources().getIdentifier("view_net" + i, "id", getPackageName()));
            turnoverLines[i - 1] = findViewById(getResources().getIdentifier("view_turnover" + i, "id", getPackageName()));
        }

        textViewYear = findViewById(R.id.textview_year);

        // preferences holds the filter ids and the rounding value; defaultPreferences holds the
        // duration display mode.
        preferences = getSharedPreferences("prefs", MODE_PRIVATE);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // year is still 0 here, so this first reload picks the current year.
        reload();

        ImageButton buttonPlus = findViewById(R.id.button_plus);
        buttonPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while a load is running, so year cannot change under the
                // running queries.
                if (ready) {
                    year++;
                    textViewYear.setText(String.valueOf(year));

                    reload();
                }
            }
        });

        ImageButton buttonMinus = findViewById(R.id.button_minus);
        buttonMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ready) {
                    year--;
                    textViewYear.setText(String.valueOf(year));

                    reload();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_statistics, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.item_filter) {
            // Request code 1 is matched in onActivityResult.
            startActivityForResult(new Intent(this, Filter.class), 1);
        } else if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "statistics");
            startActivity(intent);
        }

        // Returns true for every item, including ones that match no branch.
        return true;
    }

    /**
     * Must run on the UI thread because it updates views before starting the background load. Each
     * call starts a new thread that reads the fields set here.
     */
    public final void reload() {
        String clientNames = helper.getFilterNames(this, "client", "Client", preferences.getString("filter_client_id", ""), 0);
        String projectNames = helper.getFilterNames(this, "project", "Project", preferences.getString("filter_project_id", ""), 0);
        String activityNames = helper.getFilterNames(this, "activity", "Activity", preferences.getString("filter_activity_id", ""), 0);
        String tagNames = preferences.getString("filter_tags_id", "");

        // The rounding interval in minutes, stored as a string; 0 means no rounding.
        float rounded = Float.parseFloat(preferences.getString("rounded", getString(R.string.default_rounded)));

        // The filter header appears if any filter is set or rounding is on. Its text says
        // "filter", "rounded" or both, depending on which of these apply.
        if (clientNames.length() > 0 || projectNames.length() > 0 || activityNames.length() > 0 || tagNames.length() > 0 || rounded != 0) {
            filterRoundedLayout.setVisibility(View.VISIBLE);

            if (clientNames.length() > 0 || projectNames.length() > 0 || activityNames.length() > 0 || tagNames.length() > 0) {
                textViewFilterRounded.setText(rounded == 0 ? R.string.textview_filter : R.string.textview_filter_rounded);
            } else if (rounded != 0) {
                textViewFilterRounded.setText(R.string.textview_rounded);
            }
        } else {
            filterRoundedLayout.setVisibility(View.GONE);
        }

        if (clientNames.length() > 0) {
            clientLayout.setVisibility(View.VISIBLE);
            textViewClient.setText(clientNames);
        } else {
            clientLayout.setVisibility(View.GONE);
        }

        if (projectNames.length() > 0) {
            projectLayout.setVisibility(View.VISIBLE);
            textViewProject.setText(projectNames);
        } else {
            projectLayout.setVisibility(View.GONE);
        }

        if (activityNames.length() > 0) {
            activityLayout.setVisibility(View.VISIBLE);
            textViewActivity.setText(activityNames);
        } else {
            activityLayout.setVisibility(View.GONE);
        }

        if (tagNames.length() > 0) {
            tagsLayout.setVisibility(View.VISIBLE);
            // Tag ids are turned into names only when the tag row is shown.
            textViewTags.setText(helper.getFilterNames(this, "tag", "Tag", tagNames, 0));
        } else {
            tagsLayout.setVisibility(View.GONE);
        }

        // Two fixed decimals with grouping, using the symbols the helper supplies, for example
        // 1,234.50.
        decimalFormat = new DecimalFormat("#,###,##0.00", helper.getDecimalFormatSymbols(this));
        durationMode = defaultPreferences.getString("duration", getString(R.string.default_duration));

        // New calendars are made on each reload; loadRunnable later sets them to each period.
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        // 0 marks that no year has been chosen yet. After that, the plus and minus buttons keep
        // their own value across reloads.
        if (year == 0) {
            year = startCalendar.get(Calendar.YEAR);
        }

        textViewYear.setText(String.valueOf(year));

        // With rounding off, the query still snaps to whole minutes (60000 ms). Otherwise minutes
        // are converted to milliseconds as a float string, so 15 gives "900000.0".
        roundingMillis = rounded == 0 ? "60000" : String.valueOf(rounded * 60000.0);
        whereClause = helper.buildFilterWhere(this, false, true, true);

        progressBar.setVisibility(View.VISIBLE);
        scrollViewContent.setVisibility(View.GONE);

        // A new thread is started on each call; the synchronized run method keeps overlapping
        // loads in order.
        new Thread(loadRunnable).start();
    }
}
