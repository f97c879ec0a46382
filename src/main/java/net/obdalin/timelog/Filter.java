/*
 * Lets the user edit the time-log filter: client, project, activity, tags and a start and end
 * date. Each criterion lives on a button. The tag holds the stored value (an id string, or an
 * epoch-millisecond timestamp as a string), and the text holds the readable label. A paired clear
 * button empties both and disables itself. onCreate fills the buttons from the "row" intent extra
 * or from the private "prefs" store, and list choices come back from Select through
 * onActivityResult. The OK and reset menu items compare the buttons with "prefs", store any change
 * and finish with RESULT_OK or RESULT_CANCELED.
 */
package net.obdalin.timelog;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.TimeLogHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.obdalin.timelog.free.R;

public class Filter extends AppCompatActivity {

    /**
     * Created first in onCreate because theme and language are applied through it before
     * super.onCreate; it also supplies the date pattern and turns stored ids into labels.
     */
    public TimeLogHelper helper;
    /**
     * Reassigned to the private "prefs" store each time it is read or written. On the intent-extra
     * path of onCreate it stays unset until a menu action runs.
     */
    public SharedPreferences preferences;
    /**
     * Captured in onCreateOptionsMenu so onKeyUp can open the overflow item; it is null until the
     * menu has been created.
     */
    public Menu menu;

    /**
     * Built in onCreate before any date label is set, from the helper's pattern and the default
     * locale.
     */
    public SimpleDateFormat dateFormat;

    /**
     * Day, zero-based month and year that preset the start date picker. They are seeded in
     * onCreate from the stored start date or today, then updated by the picker listener and the
     * period menu items.
     */
    public int startDay;
    public int startMonth;
    public int startYear;
    /**
     * The same three values, used for the end date picker.
     */
    public int endDay;
    public int endMonth;
    public int endYear;
    /**
     * Working calendar for start timestamps; the end date listener and the seeding step in
     * onCreate also compute their values in it.
     */
    public Calendar startCalendar;
    /**
     * Written only by the period menu items, which build the end of the chosen range here.
     */
    public Calendar endCalendar;

    /**
     * One clear button per criterion; each is enabled only while its criterion has a non-empty
     * label.
     */
    public ImageButton clientClearButton;
    public ImageButton projectClearButton;
    public ImageButton activityClearButton;
    public ImageButton startDateClearButton;
    public ImageButton endDateClearButton;
    public ImageButton tagsClearButton;

    /**
     * Every tag is set in onCreate, and the getTag().toString() calls in the listeners and menu
     * code rely on that.
     */
    public Button clientButton;
    public Button projectButton;
    public Button activityButton;
    public Button startDateButton;
    public Button endDateButton;
    public Button tagsButton;

    /**
     * Stores the picked day and turns it into that day's midnight, 00:00:00.000 local time, so a
     * range starting on that day covers all of it.
     */
    public DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            startYear = year;
            startMonth = month;
            startDay = day;
            // set() leaves milliseconds unchanged, so the next line zeroes them; otherwise the
            // stored millis would carry the current millisecond.
            startCalendar.set(startYear, startMonth, startDay, 0, 0, 0);
            startCalendar.set(Calendar.MILLISECOND, 0);
            // The tag keeps the millis as a string, which is the form compared with and written to
            // "filter_startdate".
            startDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
            startDateButton.setText(dateFormat.format(startCalendar.getTime()));

            startDateClearButton.setEnabled(true);
        }

    };

    /**
     * Builds the last second of the picked day, 23:59:59.000, so an end date on that day includes
     * all of it. The value is computed in startCalendar.
     */
    public DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(DatePicker view, int year, int month, int day) {
            endYear = year;
            endMonth = month;
            endDay = day;
            // Example: whatever hour the calendar held, picking a day yields that day at 23:59:59,
            // and the next line clears the milliseconds.
            startCalendar.set(endYear, endMonth, endDay, 23, 59, 59);
            startCalendar.set(Calendar.MILLISECOND, 0);
            endDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
            endDateButton.setText(dateFormat.format(startCalendar.getTime()));

            endDateClearButton.setEnabled(true);
        }

    };

    /**
     * Every button is found and given its listener before the fill step below, which sets all tags
     * and texts and so assumes the buttons exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        helper = new TimeLogHelper();
        helper.applyTheme(this);
        helper.applyLanguage(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.filter);

        setTitle(R.string.activity_filter);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Must exist before the fill step, which formats the stored date tags into labels.
        dateFormat = new SimpleDateFormat(helper.getDateFormat(this), Locale.getDefault());

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        // buttons clear
        clientClearButton = findViewById(R.id.button_delete1);
        // Empties the tag and label; OK then writes an empty id for this criterion if it differed
        // from the stored one.
        clientClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                clientButton.setTag("");
                clientButton.setText("");
                clientClearButton.setEnabled(false);
            }

        });

        projectClearButton = findViewById(R.id.button_delete2);
        projectClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                projectButton.setTag("");
                projectButton.setText("");
                projectClearButton.setEnabled(false);
            }

        });

        activityClearButton = findViewById(R.id.button_delete3);
        activityClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                activityButton.setTag("");
                activityButton.setText("");
                activityClearButton.setEnabled(false);
            }

        });

        startDateClearButton = findViewById(R.id.button_delete4);
        startDateClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                startDateButton.setTag("");
                startDateButton.setText("");
                startDateClearButton.setEnabled(false);
            }

        });

        endDateClearButton = findViewById(R.id.button_delete5);
        endDateClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                endDateButton.setTag("");
                endDateButton.setText("");
                endDateClearButton.setEnabled(false);
            }

        });

        tagsClearButton = findViewById(R.id.button_delete6);
        tagsClearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                tagsButton.setTag("");
                tagsButton.setText("");
                tagsClearButton.setEnabled(false);
            }

        });

        // buttons
        clientButton = findViewById(R.id.button_client);
        // Opens Select with nine strings. Index 0 names the list (1 client, 2 project, 3 activity,
        // 4 tags) and matches the request code. Index 1 is the constant "3", indices 2–4 are the
        // current labels and indices 5–7 the current ids of client, project and activity. Index 8
        // is for tag ids.
        clientButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(Filter.this, Select.class);
                String[] params = new String[]{"1", "3", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""};
                intent.putExtra("row", params);
                Filter.this.startActivityForResult(intent, 1);
            }

        });
        // Gives the client button initial focus, so keyboard or D-pad navigation starts at the top
        // criterion.
        clientButton.requestFocus();

        projectButton = findViewById(R.id.button_project);
        projectButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(Filter.this, Select.class);
                String[] params = new String[]{"2", "3", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""};
                intent.putExtra("row", params);
                Filter.this.startActivityForResult(intent, 2);
            }

        });

        activityButton = findViewById(R.id.button_activity);
        activityButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(Filter.this, Select.class);
                String[] params = new String[]{"3", "3", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""};
                intent.putExtra("row", params);
                Filter.this.startActivityForResult(intent, 3);
            }

        });

        startDateButton = findViewById(R.id.button_startdate);
        startDateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // Opens on the remembered start day; the month is zero-based, matching Calendar
                // and onDateSet.
                DatePickerDialog dialog = new DatePickerDialog(Filter.this, startDateListener, startYear, startMonth, startDay);
                dialog.updateDate(startYear, startMonth, startDay);
                dialog.show();
            }

        });
        endDateButton = findViewById(R.id.button_enddate);
        endDateButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                DatePickerDialog dialog = new DatePickerDialog(Filter.this, endDateListener, endYear, endMonth, endDay);
                dialog.updateDate(endYear, endMonth, endDay);
                dialog.show();
            }

        });

        tagsButton = findViewById(R.id.button_tags);
        tagsButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                Intent intent = new Intent(Filter.this, Select.class);
                // Only index 8, the current tag ids, is filled; the client, project and activity
                // slots are sent empty.
                String[] params = new String[]{"4", "3", "", "", "", "", "", "", tagsButton.getTag().toString()};
                intent.putExtra("row", params);
                Filter.this.startActivityForResult(intent, 4);
            }

        });

        // A caller may pass a filter row. Indices 0, 2, 4, 6, 7 and 8 are read as client id,
        // project id, activity id, start millis, end millis and tag ids, so the array needs at
        // least nine entries.
        String[] row = getIntent().getStringArrayExtra("row");
        String filterStartDate;
        String filterEndDate;

        // Without a row the stored filter is shown; a missing key yields an empty id or date.
        if (row == null) {
            preferences = getSharedPreferences("prefs", MODE_PRIVATE);

            clientButton.setTag(preferences.getString("filter_client_id", ""));
            // Labels are always derived from the ids through the helper; the stored "_text" keys
            // are not read back here.
            clientButton.setText(helper.getFilterNames(this, "client", "Client", preferences.getString("filter_client_id", ""), 0));

            projectButton.setTag(preferences.getString("filter_project_id", ""));
            projectButton.setText(helper.getFilterNames(this, "project", "Project", preferences.getString("filter_project_id", ""), 0));

            activityButton.setTag(preferences.getString("filter_activity_id", ""));
            activityButton.setText(helper.getFilterNames(this, "activity", "Activity", preferences.getString("filter_activity_id", ""), 0));

            filterStartDate = preferences.getString("filter_startdate", "");
            startDateButton.setTag(filterStartDate);
            // An empty string means no date. Otherwise the tag holds epoch millis that
            // Long.valueOf parses before formatting, so a non-numeric value would throw.
            startDateButton.setText(filterStartDate.length() > 0 ? dateFormat.format(Long.valueOf(filterStartDate)) : "");

            filterEndDate = preferences.getString("filter_enddate", "");
            endDateButton.setTag(filterEndDate);
            endDateButton.setText(filterEndDate.length() > 0 ? dateFormat.format(Long.valueOf(filterEndDate)) : "");

            tagsButton.setTag(preferences.getString("filter_tags_id", ""));
            tagsButton.setText(helper.getFilterNames(this, "tag", "Tag", preferences.getString("filter_tags_id", ""), 0));
        } else {
            clientButton.setTag(row[0]);
            clientButton.setText(helper.getFilterNames(this, "client", "Client", row[0], 0));

            projectButton.setTag(row[2]);
            projectButton.setText(helper.getFilterNames(this, "project", "Project", row[2], 0));

            activityButton.setTag(row[4]);
            activityButton.setText(helper.getFilterNames(this, "activity", "Activity", row[4], 0));

            filterStartDate = row[6];
            startDateButton.setTag(filterStartDate);
            startDateButton.setText(filterStartDate.length() > 0 ? dateFormat.format(Long.valueOf(filterStartDate)) : "");

            filterEndDate = row[7];
            endDateButton.setTag(filterEndDate);
            endDateButton.setText(filterEndDate.length() > 0 ? dateFormat.format(Long.valueOf(filterEndDate)) : "");

            tagsButton.setTag(row[8]);
            tagsButton.setText(helper.getFilterNames(this, "tag", "Tag", row[8], 0));
        }
        
        // A clear button starts disabled when its label came out empty, whichever source filled
        // it.
        if (clientButton.getText().toString().length() == 0) {
            clientClearButton.setEnabled(false);
        }
        if (projectButton.getText().toString().length() == 0) {
            projectClearButton.setEnabled(false);
        }
        if (activityButton.getText().toString().length() == 0) {
            activityClearButton.setEnabled(false);
        }
        if (startDateButton.getText().toString().length() == 0) {
            startDateClearButton.setEnabled(false);
        }
        if (endDateButton.getText().toString().length() == 0) {
            endDateClearButton.setEnabled(false);
        }
        if (tagsButton.getText().toString().length() == 0) {
            tagsClearButton.setEnabled(false);
        }

        // Seeds the picker presets: a stored date opens its picker on that day, otherwise on
        // today.
        long today = new Date().getTime();

        if (filterStartDate.length() > 0) {
            startCalendar.setTimeInMillis(Long.parseLong(filterStartDate));
        } else {
            startCalendar.setTimeInMillis(today);
        }
        startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
        startMonth = startCalendar.get(Calendar.MONTH);
        startYear = startCalendar.get(Calendar.YEAR);

        if (filterEndDate.length() > 0) {
            // The end values are read through startCalendar after startDay, startMonth and
            // startYear have already been copied out, so the start presets keep their values.
            startCalendar.setTimeInMillis(Long.parseLong(filterEndDate));
        } else {
            startCalendar.setTimeInMillis(today);
        }
        endDay = startCalendar.get(Calendar.DAY_OF_MONTH);
        endMonth = startCalendar.get(Calendar.MONTH);
        endYear = startCalendar.get(Calendar.YEAR);
    }

    /**
     * Re-applies the chosen language before the framework processes the change, so the
     * configuration change does not drop the selected locale.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        helper.applyLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // menu
        this.menu = menu;
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filter, menu);
        return true;
    }

    /**
     * The up/home item reaches finish() without setting a result. Every other item returns true,
     * and only OK and reset also close the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu actions
        if (item.getItemId() == android.R.id.home) {
        } else {
            if (item.getItemId() == R.id.item_ok || item.getItemId() == R.id.item_reset) {
                // Reset empties every criterion and disables its clear button, then shares OK's
                // compare-and-save path. Resetting a non-empty filter therefore stores empty
                // values and returns RESULT_OK.
                if (item.getItemId() == R.id.item_reset) {
                    clientButton.setTag("");
                    clientButton.setText("");
                    projectButton.setTag("");
                    projectButton.setText("");
                    activityButton.setTag("");
                    activityButton.setText("");
                    startDateButton.setTag("");
                    startDateButton.setText("");
                    endDateButton.setTag("");
                    endDateButton.setText("");
                    tagsButton.setTag("");
                    tagsButton.setText("");

                    clientClearButton.setEnabled(false);
                    projectClearButton.setEnabled(false);
                    activityClearButton.setEnabled(false);
                    startDateClearButton.setEnabled(false);
                    endDateClearButton.setEnabled(false);
                    tagsClearButton.setEnabled(false);
                }

                preferences = getSharedPreferences("prefs", MODE_PRIVATE);

                // Client, project and activity are compared by id and label, dates and tags by tag
                // only; one difference is enough to save.
                boolean changed = false;
                if (!clientButton.getTag().toString().equals(preferences.getString("filter_client_id", ""))) {
                    changed = true;
                }
                if (!clientButton.getText().toString().equals(preferences.getString("filter_client_text", ""))) {
                    changed = true;
                }

                if (!projectButton.getTag().toString().equals(preferences.getString("filter_project_id", ""))) {
                    changed = true;
                }
                if (!projectButton.getText().toString().equals(preferences.getString("filter_project_text", ""))) {
                    changed = true;
                }

                if (!activityButton.getTag().toString().equals(preferences.getString("filter_activity_id", ""))) {
                    changed = true;
                }
                if (!activityButton.getText().toString().equals(preferences.getString("filter_activity_text", ""))) {
                    changed = true;
                }

                if (!startDateButton.getTag().toString().equals(preferences.getString("filter_startdate", ""))) {
                    changed = true;
                }
                if (!endDateButton.getTag().toString().equals(preferences.getString("filter_enddate", ""))) {
                    changed = true;
                }

                if (!tagsButton.getTag().toString().equals(preferences.getString("filter_tags_id", ""))) {
                    changed = true;
                }

                // On change the helper's saveProtocol runs with an empty string, then all nine
                // keys are written. apply() updates the in-memory prefs at once and writes to disk
                // in the background.
                if (changed) {
                    setResult(RESULT_OK);
                    helper.saveProtocol(this, "");
                    
                    preferences = getSharedPreferences("prefs", MODE_PRIVATE);

                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("filter_client_id", clientButton.getTag().toString());
                    editor.putString("filter_client_text", clientButton.getText().toString());
                    editor.putString("filter_project_id", projectButton.getTag().toString());
                    editor.putString("filter_project_text", projectButton.getText().toString());
                    editor.putString("filter_activity_id", activityButton.getTag().toString());
                    editor.putString("filter_activity_text", activityButton.getText().toString());
                    editor.putString("filter_startdate", startDateButton.getTag().toString());
                    editor.putString("filter_enddate", endDateButton.getTag().toString());
                    editor.putString("filter_tags_id", tagsButton.getTag().toString());
                    editor.apply();
                } else {
                    // Nothing differs from the stored filter, so RESULT_CANCELED tells the caller
                    // there is nothing new to apply.
                    setResult(RESULT_CANCELED);
                }
                finish();
            } else if (item.getItemId() == R.id.item_today || item.getItemId() == R.id.item_week || item.getItemId() == R.id.item_month || item.getItemId() == R.id.item_year) {
                // Both calendars start at now, and each branch rewrites the date and time.
                // Calendar is lenient by default, so a day count outside the month rolls into the
                // neighbouring month.
                long today = new Date().getTime();

                startCalendar.setTimeInMillis(today);
                endCalendar.setTimeInMillis(today);

                if (item.getItemId() == R.id.item_today) {
                    startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                    endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
                } else if (item.getItemId() == R.id.item_week) {
                    // DAY_OF_WEEK runs 1 for Sunday to 7 for Saturday, so todayIndex is 0 for
                    // Sunday up to 6 for Saturday, the scale firstday is compared on.
                    int todayIndex = startCalendar.get(Calendar.DAY_OF_WEEK) - 1;
                    SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    int firstday = Integer.parseInt(defaultPreferences.getString("firstday", getString(R.string.default_firstday)));
                    // When the week starts after today's index, 7 is added so today counts as the
                    // end of the running week. Example with firstday 1: on Sunday, 0 becomes 7, so
                    // the start is 6 days back and the end is today. On Wednesday, index 3 gives a
                    // start 2 days back and an end 4 days ahead.
                    todayIndex = firstday > todayIndex ? 7 + todayIndex : todayIndex;

                    startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), startCalendar.get(Calendar.DAY_OF_MONTH) - (todayIndex - firstday), 0, 0, 0);
                    endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), endCalendar.get(Calendar.DAY_OF_MONTH) - (todayIndex - firstday) + 6, 23, 59, 59);
                } else if (item.getItemId() == R.id.item_month) {
                    // End day is the month's length taken from startCalendar, which now sits on
                    // day 1 of the same month, e.g. 30 for a 30-day month.
                    startCalendar.set(startCalendar.get(Calendar.YEAR), startCalendar.get(Calendar.MONTH), 1, 0, 0, 0);
                    endCalendar.set(endCalendar.get(Calendar.YEAR), endCalendar.get(Calendar.MONTH), startCalendar.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 59);
                } else if (item.getItemId() == R.id.item_year) {
                    // Month 0 is January and month 11 is December, giving 1 January 00:00:00 to 31
                    // December 23:59:59 of the current year.
                    startCalendar.set(startCalendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
                    endCalendar.set(endCalendar.get(Calendar.YEAR), 11, 31, 23, 59, 59);
                }
                startCalendar.set(Calendar.MILLISECOND, 0);
                endCalendar.set(Calendar.MILLISECOND, 0);

                // Copies the new range into the picker presets and both date buttons, and enables
                // both clear buttons. Nothing is stored until OK.
                startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
                startMonth = startCalendar.get(Calendar.MONTH);
                startYear = startCalendar.get(Calendar.YEAR);
                startDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
                startDateButton.setText(dateFormat.format(startCalendar.getTime()));
                startDateClearButton.setEnabled(true);

                endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
                endMonth = endCalendar.get(Calendar.MONTH);
                endYear = endCalendar.get(Calendar.YEAR);
                endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
                endDateButton.setText(dateFormat.format(endCalendar.getTime()));
                endDateClearButton.setEnabled(true);
            } else if (item.getItemId() == R.id.item_help) {
                Intent intent = new Intent(this, Help.class);
                intent.putExtra("site", "filter");
                startActivity(intent);
            }
            return true;
        }
        // Reached only by the up/home item.
        finish();
        return true;
    }

    /**
     * Only RESULT_OK is handled; a cancelled selection leaves the button as it was. The request
     * code says which criterion Select edited, and row[0] carries its new id value. The clear
     * button is enabled only if the helper produced a non-empty label for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String[] row = data.getStringArrayExtra("row");
            switch (requestCode) {
                case 1:
                    clientButton.setTag(row[0]);
                    clientButton.setText(helper.getFilterNames(this, "client", "Client", row[0], 0));
                    clientClearButton.setEnabled(clientButton.getText().toString().length() > 0);
                    break;
                case 2:
                    projectButton.setTag(row[0]);
                    projectButton.setText(helper.getFilterNames(this, "project", "Project", row[0], 0));
                    projectClearButton.setEnabled(projectButton.getText().toString().length() > 0);
                    break;
                case 3:
                    activityButton.setTag(row[0]);
                    activityButton.setText(helper.getFilterNames(this, "activity", "Activity", row[0], 0));
                    activityClearButton.setEnabled(activityButton.getText().toString().length() > 0);
                    break;
                case 4:
                    tagsButton.setTag(row[0]);
                    tagsButton.setText(helper.getFilterNames(this, "tag", "Tag", row[0], 0));
                    tagsClearButton.setEnabled(tagsButton.getText().toString().length() > 0);
                    break;
            }
        }
    }

    /**
     * super.onKeyDown runs first for every key. Back then sets RESULT_CANCELED and consumes the
     * event; for any other key the framework's return value is dropped and false is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(RESULT_CANCELED);
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key triggers the overflow item through the menu captured in
        // onCreateOptionsMenu; other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.performIdentifierAction(R.id.item_more, 0);
        } else {
            return super.onKeyUp(keyCode, event);
        }

        return true;
    }

}
