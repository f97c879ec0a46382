/*
 * Activity screen that edits an existing time entry or adds a new one, taking the entry as a
 * string array in the "row" extra and writing it back to the Data table of the MPS-TimeLog
 * database. Client, project, activity and tags are picked in the Select activity through
 * startActivityForResult. onActivityResult then cascades each choice downward: it prefills the
 * most recent project and activity from earlier entries, and clears or disables the lower buttons
 * when nothing is found. Button tags hold the stored values (row ids, epoch milliseconds, the raw
 * rate), while button texts hold what is shown. The date, time and duration pickers write into
 * shared int fields and the two Calendars, and every picker listener then calls updateDuration and
 * updateTurnover.
 */
package net.obdalin.timelog;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.DecimalTextWatcher;
import app.prefs.EditOkListener;
import app.prefs.EditDismissListener;
import app.prefs.RateClickListener;
import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Extends AppCompatActivity so the support action bar supplies the Up button, which
 * onOptionsItemSelected handles as android.R.id.home.
 */
public class Edit extends AppCompatActivity {
	public TimeLogHelper dbHelper;
	public SimpleDateFormat dateFormat;
	public SimpleDateFormat timeFormat;
	/**
	 * moneyFormat groups thousands for display on buttons. rateFormat has no grouping and is used
	 * both to prefill the rate editor and to compare rates, so "40" and "40.0" both become 40.00
	 * (with the helper's separators) before any equality check.
	 */
	public DecimalFormat moneyFormat;
	public DecimalFormat rateFormat;
	public SharedPreferences preferences;
	public SharedPreferences.Editor preferencesEditor;
	/**
	 * Each button's text is what the user sees, and its tag is what gets saved. The client,
	 * project and activity buttons carry a row id, startDateButton and endDateButton carry the
	 * full start and end timestamps in milliseconds, and rateButton and tagsButton carry the raw
	 * rate and the tag selection; the time buttons have no tag.
	 */
	public Button clientButton, projectButton, activityButton, startDateButton,
			startTimeButton, endDateButton, endTimeButton, durationButton,
			rateButton, turnoverButton, tagsButton;
	public EditText rateEdit, notesEdit;
	/**
	 * is24Hour starts true and is cleared at the end of onCreate when the row's text carries an
	 * AM/PM marker; it chooses the clock mode of the start and end time pickers.
	 */
	public boolean isDarkTheme, is24Hour = true;
	/**
	 * Incoming entry from the "row" extra, kept unchanged so it can be compared with the current
	 * values. The indices read are 0 (non-empty means edit), 1 Data _id, 2/3 client id and name,
	 * 4/5 project, 6/7 activity, 8 start millis, 10 a text checked for AM/PM markers, 11 end
	 * millis, 15 rate, 17 tags and 18 notes.
	 */
	public String[] rowData = new String[]{};
	/**
	 * Working copies of start and end. They are only changed through set(year, month, day, hour,
	 * minute) or add, so the seconds and milliseconds of the initial timestamps stay in place.
	 */
	public Calendar startCalendar = Calendar.getInstance();
	public Calendar endCalendar = Calendar.getInstance();
	/**
	 * Broken-out picker values that every show method reads, so each listener must keep them in
	 * step with the Calendars. durationHour and durationMinute are parsed back from the formatted
	 * duration text in updateDuration.
	 */
	public int startDay, startMonth, startYear, startHour, startMinute, endDay,
			endMonth, endYear, endHour, endMinute, durationHour, durationMinute;
	/**
	 * The dialogs are kept in fields so onConfigurationChanged can tell which one is showing and
	 * reopen it.
	 */
	public DatePickerDialog startDateDialog, endDateDialog;
	public TimePickerDialog startTimeDialog, endTimeDialog, durationDialog;
	/**
	 * Assigned in onCreateOptionsMenu; setSaveEnabled dereferences it, so that method must not run
	 * before the menu has been created.
	 */
	public Menu optionsMenu;

	/* onCreate */

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// apply theme and locale

		dbHelper = new TimeLogHelper();
		// The theme is applied before super.onCreate and setContentView, because a theme set after
		// inflation does not restyle views that already exist.
		isDarkTheme = dbHelper.applyTheme(this);
		dbHelper.applyLanguage(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		// set formats

		dateFormat = new SimpleDateFormat(dbHelper.getDateFormat(this), Locale.getDefault());
		timeFormat = new SimpleDateFormat(dbHelper.getTimeFormat(this), Locale.getDefault());
		// Both number formats take their separators from the helper's symbols, so a rate of 1234.5
		// shows as 1,234.50 on buttons but 1234.50 in the editor.
		moneyFormat = new DecimalFormat("#,###,##0.00", dbHelper.getDecimalFormatSymbols(this));
		rateFormat = new DecimalFormat("###0.00", dbHelper.getDecimalFormatSymbols(this));

		// get row data and set title

		rowData = getIntent().getStringArrayExtra("row");
		// A non-empty rowData[0] marks an existing entry to edit; otherwise the screen adds a new
		// one.
		setTitle(rowData[0].length() > 0 ? R.string.activity_edit : R.string.activity_add);

		// add home button

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// get shared preferences

		preferences = getSharedPreferences("prefs", Context.MODE_PRIVATE);

		// get references to edits and buttons and set listeners

		clientButton = findViewById(R.id.button_client);
		clientButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Edit.this, Select.class);
				// Select receives the request kind first (1 client, 2 project, 3 activity, 4 tags,
				// matching the request code handled in onActivityResult), then a constant "2", the
				// current names at 2–4, the current ids at 5–7 and the tag selection at 8.
				intent.putExtra("row", new String[]{"1", "2", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""});
				startActivityForResult(intent, 1);
			}

		});

		clientButton.requestFocus();

		projectButton = findViewById(R.id.button_project);
		projectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Edit.this, Select.class);
				intent.putExtra("row", new String[]{"2", "2", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""});
				startActivityForResult(intent, 2);
			}

		});

		activityButton = findViewById(R.id.button_activity);
		activityButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Edit.this, Select.class);
				intent.putExtra("row", new String[]{"3", "2", clientButton.getText().toString(), projectButton.getText().toString(), activityButton.getText().toString(), clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), ""});
				startActivityForResult(intent, 3);
			}

		});

		startDateButton = findViewById(R.id.button_startdate);
		startDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startDateClick(Edit.this);
			}

		});

		startTimeButton = findViewById(R.id.button_starttime);
		startTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startTimeClick(Edit.this);
			}

		});

		endDateButton = findViewById(R.id.button_enddate);
		endDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				endDateClick(Edit.this);
			}

		});

		endTimeButton = findViewById(R.id.button_endtime);
		endTimeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				endTimeClick(Edit.this);
			}

		});

		durationButton = findViewById(R.id.button_duration);
		durationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				durationClick(Edit.this);
			}

		});

		rateButton = findViewById(R.id.button_rate);
		rateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showRateDialog(Edit.this);
			}

		});

		turnoverButton = findViewById(R.id.button_turnover);

		tagsButton = findViewById(R.id.button_tags);
		tagsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Edit.this, Select.class);
				// For the tags request only the tag slot is filled; the name and id slots stay
				// empty.
				intent.putExtra("row", new String[]{"4", "2", "", "", "", "", "", "", tagsButton.getTag().toString()});
				startActivityForResult(intent, 4);
			}

		});

		ScrollView mainScrollView = findViewById(R.id.scrollview_main);
		mainScrollView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the scroll view allows interception again, undoing what the notes
				// field's listener set, so a drag outside the notes scrolls the page once more.
				findViewById(R.id.edittext_notes).getParent().requestDisallowInterceptTouchEvent(false);
				v.performClick();
				return false;
			}

		});

		notesEdit = findViewById(R.id.edittext_notes);
		notesEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the notes field is touched, the parent may not intercept, so a drag
				// scrolls the text inside the field instead of the surrounding ScrollView.
				// Returning false keeps normal touch handling.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				v.performClick();
				return false;
			}

		});

		// attach calendars to row dates

		startCalendar.setTimeInMillis(Long.parseLong(rowData[8]));
		// Start and end arrive as epoch milliseconds in rowData[8] and rowData[11]; a non-numeric
		// value throws NumberFormatException here.
		endCalendar.setTimeInMillis(Long.parseLong(rowData[11]));
		// These fields seed the pickers. For example, a start at 09:30 gives startHour 9 and
		// startMinute 30, and a January date gives startMonth 0, because Calendar months count
		// from zero.
		startDay = startCalendar.get(Calendar.DAY_OF_MONTH);
		startMonth = startCalendar.get(Calendar.MONTH);
		startYear = startCalendar.get(Calendar.YEAR);
		startHour = startCalendar.get(Calendar.HOUR_OF_DAY);
		startMinute = startCalendar.get(Calendar.MINUTE);
		endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
		endMonth = endCalendar.get(Calendar.MONTH);
		endYear = endCalendar.get(Calendar.YEAR);
		endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
		endMinute = endCalendar.get(Calendar.MINUTE);

		// set tags and text from row data

		clientButton.setTag(rowData[2]);
		clientButton.setText(rowData[3]);
		projectButton.setTag(rowData[4]);
		projectButton.setText(rowData[5]);
		activityButton.setTag(rowData[6]);
		activityButton.setText(rowData[7]);

		// check if empty text fields

		if (rowData[3].length() == 0 || rowData[3].equals(getString(R.string.button_select))) {
			clientButton.setTag("");
			clientButton.setText(R.string.button_select);
			projectButton.setTag("");
			projectButton.setText("");
			activityButton.setTag("");
			activityButton.setText("");

			// disable lower buttons

			clientButton.setEnabled(true);
			projectButton.setEnabled(false);
			activityButton.setEnabled(false);
			rateButton.setEnabled(false);
		} else if (rowData[5].length() == 0 || rowData[5].equals(getString(R.string.button_select))) {
			projectButton.setTag("");
			projectButton.setText(R.string.button_select);
			activityButton.setTag("");
			activityButton.setText("");

			// disable lower buttons

			projectButton.setEnabled(true);
			activityButton.setEnabled(false);
			rateButton.setEnabled(false);
		} else if (rowData[7].length() == 0 || rowData[7].equals(getString(R.string.button_select))) {
			activityButton.setTag("");
			activityButton.setText(R.string.button_select);
			activityButton.setEnabled(true);
		}

		// write formatted dates and times to buttons

		startDateButton.setTag(rowData[8]);
		// Every later duration and turnover calculation reads the start and end timestamps from
		// these two date-button tags.
		startDateButton.setText(dateFormat.format(Long.valueOf(rowData[8])));
		startTimeButton.setText(timeFormat.format(Long.valueOf(rowData[8])));
		endDateButton.setTag(rowData[11]);
		endDateButton.setText(dateFormat.format(Long.valueOf(rowData[11])));
		endTimeButton.setText(timeFormat.format(Long.valueOf(rowData[11])));
		// updateDuration must run before updateTurnover, since turnover reads the duration in
		// milliseconds from durationButton's tag.
		updateDuration();
		rateButton.setTag(rowData[15]);
		// The tag keeps the raw stored rate and the text shows it through moneyFormat; an empty
		// rate leaves both empty.
		rateButton.setText(rowData[15].length() > 0 ? moneyFormat.format(Float.valueOf(rowData[15])) : "");
		updateTurnover();

		// write tags to button

		tagsButton.setTag(rowData[17]);
		// The tag keeps the stored tag selection, and the helper turns it into the names shown on
		// the button.
		tagsButton.setText(dbHelper.getFilterNames(this, "tag", "Tag", rowData[17], 0));

		// write notes to edit

		notesEdit.setText(rowData[18].trim());
		notesEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
		notesEdit.addTextChangedListener(dbHelper.quoteFilter);

		// check if 24-hour

		if (rowData[10].contains("AM") || rowData[10].contains("PM") || rowData[10].contains("vorm.") || rowData[10].contains("nachm.")) {
			is24Hour = false;
		}

	}

	/* onCreateOptionsMenu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is kept so setSaveEnabled can toggle the save item later.
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.menu_edit, menu);
		return true;
	}

	/* onKeyDown */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super.onKeyDown runs first so the default back handling is kept; this override only
		// chooses the result code the caller receives.
		super.onKeyDown(keyCode, event);

		// intercept back button

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_CANCELED is reported when the client, project and activity names and the rate
			// match the incoming row. Rates are compared through rateFormat, so a stored "40"
			// equals a tag of "40.00". Dates, tags and notes are not part of this comparison.
			if (rowData[3].equals(clientButton.getText().toString()) && rowData[5].equals(projectButton.getText().toString()) && rowData[7].equals(activityButton.getText().toString())
					&& (rowData[15].length() > 0 ? rateFormat.format(Float.valueOf(rowData[15])) : "").equals((rateButton.getTag().toString().length() > 0 ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : ""))) {
				setResult(RESULT_CANCELED);
			} else {
				setResult(RESULT_OK);
			}
			return true;
		} else {
			// For any other key this returns false, whatever super.onKeyDown returned.
			return false;
		}

	}

	/* onConfigurationChanged */

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// apply locale and show open dialogs again

		dbHelper.applyLanguage(this);

		// Each open picker is dismissed and rebuilt from the int fields after the language is
		// reapplied. It reopens at the last confirmed values, not at a choice still unconfirmed in
		// the dialog.
		if (startDateDialog != null && startDateDialog.isShowing()) {
			startDateDialog.dismiss();
			showStartDatePicker();
		}

		if (startTimeDialog != null && startTimeDialog.isShowing()) {
			startTimeDialog.dismiss();
			showStartTimePicker();
		}

		if (endDateDialog != null && endDateDialog.isShowing()) {
			endDateDialog.dismiss();
			showEndDatePicker();
		}

		if (endTimeDialog != null && endTimeDialog.isShowing()) {
			endTimeDialog.dismiss();
			showEndTimePicker();
		}

		if (durationDialog != null && durationDialog.isShowing()) {
			durationDialog.dismiss();
			showDurationDialog();
		}

		super.onConfigurationChanged(newConfig);

	}

	/* onActivityResult */

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent results) {
		super.onActivityResult(requestCode, resultCode, results);

		// This local rowData shadows the field, so inside this method rowData is the returned
		// selection: [0] the id (or the tag selection for tags), [1] the name and, for a project,
		// [2] its rate.
		String[] rowData = new String[]{};
		String query;

		// process results

		if (resultCode == RESULT_OK) {
			if (results != null) {
				rowData = results.getStringArrayExtra("row");
			}
			switch (requestCode) {
			// Choosing a client prefills from history: the project of that client's newest Data
			// entry by start, that project's name and rate, and the client's newest non-pause
			// activity (activity -1 is excluded). Save is enabled only if both a project and an
			// activity are found.
			case 1: // client

				// write new values and select project

				clientButton.setTag(rowData[0]);
				clientButton.setText(rowData[1]);

				// check if client has projects

				query = "SELECT project FROM Data WHERE client = " + DatabaseUtils.sqlEscapeString(rowData[0]) + " ORDER BY start DESC LIMIT 0, 1";
				String recentProject = dbHelper.querySingleString(this, query);

				// enable next button

				projectButton.setEnabled(true);

				if (recentProject.length() <= 0) {
					projectButton.setTag("");
					projectButton.setText(R.string.button_select);

					// disable lower buttons

					activityButton.setEnabled(false);
					activityButton.setTag("");
					activityButton.setText("");
					rateButton.setTag("");
					rateButton.setText("");
					rateButton.setEnabled(false);

					setSaveEnabled(false);
				} else {
					query = "SELECT project FROM Project WHERE _id = " + DatabaseUtils.sqlEscapeString(recentProject) + " LIMIT 0, 1";
					String projectName = dbHelper.querySingleString(this, query);
					query = "SELECT rate FROM Project WHERE _id = " + DatabaseUtils.sqlEscapeString(recentProject) + " LIMIT 0, 1";
					String projectRate = dbHelper.querySingleString(this, query);
					// The activity is looked up by client, not by the found project, so it can
					// come from an entry with a different project.
					query = "SELECT activity FROM Data WHERE client = " + DatabaseUtils.sqlEscapeString(rowData[0]) + " AND activity != -1 ORDER BY start DESC LIMIT 0, 1";
					String recentActivity = dbHelper.querySingleString(this, query);

					projectButton.setTag(recentProject);
					projectButton.setText(projectName);

					// enable lower buttons

					rateButton.setEnabled(true);
					activityButton.setEnabled(true);

					// write project rate

					if (projectRate.length() > 0) {
						rateButton.setTag(projectRate);
						rateButton.setText(moneyFormat.format(Float.valueOf(projectRate)));
					} else {
						rateButton.setTag("");
						rateButton.setText("");
					}

					// check if project has activities

					if (recentActivity.length() <= 0) {
						activityButton.setTag("");
						activityButton.setText(R.string.button_select);

						setSaveEnabled(false);
					} else {
						query = "SELECT activity FROM Activity WHERE _id = " + DatabaseUtils.sqlEscapeString(recentActivity) + " LIMIT 0, 1";
						String activityName = dbHelper.querySingleString(this, query);

						// write recent activity

						activityButton.setTag(recentActivity);
						activityButton.setText(activityName);

						setSaveEnabled(true);
					}

				}

				break;
			// A chosen project fills the project button and looks up the newest non-pause activity
			// recorded for that project. The rate comes directly from rowData[2], so no Project
			// query is needed here.
			case 2: // project

				// write new values

				projectButton.setTag(rowData[0]);
				projectButton.setText(rowData[1]);

				// check if project has activities

				query = "SELECT activity FROM Data WHERE project = " + DatabaseUtils.sqlEscapeString(rowData[0]) + " AND activity != -1 ORDER BY start DESC LIMIT 0, 1";
				String recentActivity = dbHelper.querySingleString(this, query);

				// enable lower buttons

				activityButton.setEnabled(true);
				rateButton.setEnabled(true);

				if (recentActivity.length() <= 0) {
					activityButton.setTag("");
					activityButton.setText(R.string.button_select);

					setSaveEnabled(false);
				} else {
					query = "SELECT activity FROM Activity WHERE _id = " + DatabaseUtils.sqlEscapeString(recentActivity) + " LIMIT 0, 1";
					String activityName = dbHelper.querySingleString(this, query);

					// write recent activity

					activityButton.setTag(recentActivity);
					activityButton.setText(activityName);

					setSaveEnabled(true);
				}

				// An empty rate from Select clears the rate button, and updateTurnover at the end
				// then blanks the turnover.
				if (rowData[2].length() > 0) {
					rateButton.setTag(rowData[2]);
					rateButton.setText(moneyFormat.format(Float.valueOf(rowData[2])));
				} else {
					rateButton.setTag("");
					rateButton.setText("");
				}

				break;
			case 3: // activity

				// write new values

				activityButton.setTag(rowData[0]);
				activityButton.setText(rowData[1]);

				// Save is enabled without rechecking client and project. In this code the activity
				// button is only enabled after a project is set.
				setSaveEnabled(true);

				break;
			case 4: // tags

				// write new values

				tagsButton.setTag(rowData[0]);
				tagsButton.setText(dbHelper.getFilterNames(this, "tag", "Tag", rowData[0], 0));

				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			case 1: // client

				// check if client already set

				if (clientButton.getTag().toString().length() > 0) {
					clientButton.setText(dbHelper.querySingleString(this, "SELECT client FROM Client WHERE _id = " + DatabaseUtils.sqlEscapeString(clientButton.getTag().toString()) + " LIMIT 0, 1"));
				}

				if (clientButton.getTag().toString().length() == 0 || clientButton.getText().toString().length() == 0) {
					clientButton.setTag("");
					clientButton.setText(R.string.button_select);
					projectButton.setEnabled(false);
					projectButton.setTag("");
					projectButton.setText("");
					activityButton.setEnabled(false);
					activityButton.setTag("");
					activityButton.setText("");
					rateButton.setEnabled(false);
					rateButton.setTag("");
					rateButton.setText("");

					setSaveEnabled(false);
				}

				break;
			case 2: // project

				// check if project already set

				if (projectButton.getTag().toString().length() > 0) {
					projectButton.setText(dbHelper.querySingleString(this, "SELECT project FROM Project WHERE _id = " + DatabaseUtils.sqlEscapeString(projectButton.getTag().toString()) + " LIMIT 0, 1"));
				}

				if (projectButton.getTag().toString().length() == 0 || projectButton.getText().toString().length() == 0) {
					projectButton.setTag("");
					projectButton.setText(R.string.button_select);
					activityButton.setEnabled(false);
					activityButton.setTag("");
					activityButton.setText("");
					rateButton.setEnabled(false);
					rateButton.setTag("");
					rateButton.setText("");

					setSaveEnabled(false);
				}

				// The rate is re-read from Project even when the project was just reset, in which
				// case the id in the query is empty.
				String projectRate = dbHelper.querySingleString(this, "SELECT rate FROM Project WHERE _id = " + DatabaseUtils.sqlEscapeString(projectButton.getTag().toString()) + " LIMIT 0, 1");

				if (projectRate.length() > 0) {
					rateButton.setTag(projectRate);
					rateButton.setText(moneyFormat.format(Float.valueOf(projectRate)));
				} else {
					rateButton.setTag("");
					rateButton.setText("");
				}

				break;
			case 3: // activity

				// check if activity already set

				if (activityButton.getTag().toString().length() > 0) {
					// Activity id -1 is the pause, which is shown with the textview_pause string
					// instead of an Activity lookup.
					activityButton.setText(activityButton.getTag().toString().equals("-1") ? getString(R.string.textview_pause)
							: dbHelper.querySingleString(this, "SELECT activity FROM Activity WHERE _id = " + DatabaseUtils.sqlEscapeString(activityButton.getTag().toString()) + " LIMIT 0, 1"));
				}

				if (activityButton.getTag().toString().length() == 0 || activityButton.getText().toString().length() == 0) {
					activityButton.setTag("");
					activityButton.setText(R.string.button_select);

					setSaveEnabled(false);
				}

				break;
			case 4: // tags

				// write old values if any

				tagsButton.setText(dbHelper.getFilterNames(this, "tag", "Tag", tagsButton.getTag().toString(), 0));

				break;
			}
		}
		// Requests 1 to 3 can change the rate or switch to or from the pause activity, so turnover
		// is recomputed; the tags request (4) cannot affect it.
		if (requestCode < 4) {
			updateTurnover();
		}

	}

	/* onPrepareOptionsMenu */

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// check required fields

		if (clientButton.getTag().toString().length() == 0 || projectButton.getTag().toString().length() == 0 || activityButton.getTag().toString().length() == 0) {
			setSaveEnabled(false);
		} else {
			setSaveEnabled(true);
		}

		return true;
	}

	/* onOptionsItemSelected */

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int failureMessage;

		// process menu item

		switch (menuItem.getItemId()) {
		case android.R.id.home:

			// return to main activity

			if (rowData[3].equals(clientButton.getText().toString()) && rowData[5].equals(projectButton.getText().toString()) && rowData[7].equals(activityButton.getText().toString())
					&& (rowData[15].length() > 0 ? rateFormat.format(Float.valueOf(rowData[15])) : "").equals((rateButton.getTag().toString().length() > 0 ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : ""))) {
				setResult(RESULT_CANCELED);
			} else {
				setResult(RESULT_OK);
			}
			finish();
			return true;
		case R.id.item_ok:

			// write values to the database

			if (rowData[0].length() > 0) {
				// An unchanged edit closes with a toast and RESULT_CANCELED without touching the
				// database. Unlike the back key, this check compares every saved field, including
				// start, end, tags and notes.
				if (rowData[2].equals(clientButton.getTag().toString()) && rowData[4].equals(projectButton.getTag().toString()) && rowData[6].equals(activityButton.getTag().toString())
						&& rowData[8].equals(startDateButton.getTag().toString()) && rowData[11].equals(endDateButton.getTag().toString())
						&& (rowData[15].length() > 0 ? rateFormat.format(Float.valueOf(rowData[15])) : "").equals((rateButton.getTag().toString().length() > 0 ? rateFormat.format(Float.valueOf(rateButton.getTag().toString())) : ""))
						&& rowData[17].equals(tagsButton.getTag().toString()) && rowData[18].equals(notesEdit.getText().toString().trim())) {
					Toast.makeText(this, R.string.toast_change_none, Toast.LENGTH_SHORT).show();
					setResult(RESULT_CANCELED);
					finish();
					return true;
				} else {
					failureMessage = R.string.toast_change_unsuccessful;
					try {
						SQLiteDatabase db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

						String query = "SELECT * FROM Data WHERE _id = " + DatabaseUtils.sqlEscapeString(rowData[1]) + " LIMIT 0, 1";

						// If the Data row with id rowData[1] still exists, it is updated;
						// otherwise the entry is inserted as a new row and recorded with
						// saveProtocol.
						if (dbHelper.hasRows(this, query)) {
							String newValues = "client = ?, ";
							newValues += "project = ?, ";
							newValues += "activity = ?, ";
							newValues += "start = ?, ";
							newValues += "end = ?, ";
							newValues += "tags = ?, ";
							newValues += "notes = ?";
							// Values are bound to ? placeholders in the order the SET list names
							// them, with the row id last for the WHERE clause.
							db.execSQL("UPDATE Data SET " + newValues + " WHERE _id = ?;", new Object[]{clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), startDateButton.getTag().toString(), endDateButton.getTag().toString(), tagsButton.getTag().toString(), notesEdit.getText().toString().trim(), rowData[1]});
						} else {
							db.execSQL("INSERT INTO Data (client, project, activity, start, end, tags, notes) VALUES (?, ?, ?, ?, ?, ?, ?);", new Object[]{clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), startDateButton.getTag().toString(), endDateButton.getTag().toString(), tagsButton.getTag().toString(), notesEdit.getText().toString()});

							// save protocol

							dbHelper.saveProtocol(this, dbHelper.querySingleString(this, "SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));
						}

						db.close();

						Toast.makeText(this, R.string.toast_change_successful, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					} catch (NullPointerException npe) {
						npe.printStackTrace();
						Toast.makeText(this, failureMessage, Toast.LENGTH_SHORT).show();
					} catch (SQLException sqle) {
						sqle.printStackTrace();
						Toast.makeText(this, failureMessage, Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				// With no rowData[0], the entry is always inserted as new, and its id is recorded
				// the same way as above.
				failureMessage = R.string.toast_new_unsuccessful;
				try {
					SQLiteDatabase db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

					db.execSQL("INSERT INTO Data (client, project, activity, start, end, tags, notes) VALUES (?, ?, ?, ?, ?, ?, ?);", new Object[]{clientButton.getTag().toString(), projectButton.getTag().toString(), activityButton.getTag().toString(), startDateButton.getTag().toString(), endDateButton.getTag().toString(), tagsButton.getTag().toString(), notesEdit.getText().toString()});

					// save protocol

					dbHelper.saveProtocol(this, dbHelper.querySingleString(this, "SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));

					db.close();

					Toast.makeText(this, R.string.toast_new_successful, Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
				} catch (NullPointerException npe) {
					npe.printStackTrace();
					Toast.makeText(this, failureMessage, Toast.LENGTH_SHORT).show();
				} catch (SQLException sqle) {
					sqle.printStackTrace();
					Toast.makeText(this, failureMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return true;
		case R.id.item_help:

			// show help screen

			Intent intent = new Intent(this, Help.class);
			// The "site" extra tells Help which page to show for this screen.
			intent.putExtra("site", "add_edit");
			startActivity(intent);
			return true;
		}
		return true;
	}

	/* showStartDatePicker */

	public final void showStartDatePicker() {
		// The dialog is built from the int fields rather than the Calendar, so those fields must
		// be current before this is called.
		startDateDialog = new DatePickerDialog(this, startDateListener, startYear,
				startMonth, startDay);
		startDateDialog.updateDate(startYear, startMonth, startDay);
		startDateDialog.show();
	}

	/* startDateListener */

	public DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
		                      int dayOfMonth) {
			startYear = year;
			startMonth = monthOfYear;
			startDay = dayOfMonth;

			// write new dates and times to buttons

			startCalendar.set(year, monthOfYear, dayOfMonth, startHour,
					startMinute);
			// The end moves with the start and keeps the old length, taken from the two
			// date-button tags before they are overwritten. For example, a start at 09:00 and an
			// end at 10:30 differ by 5,400,000 ms, so moving the start to 13:00 puts the end at
			// 14:30, which can fall on a later day.
			endCalendar.setTimeInMillis(startCalendar.getTimeInMillis()
					+ (Long.parseLong(endDateButton.getTag().toString()) - Long
					.parseLong(startDateButton.getTag().toString())));
			endYear = endCalendar.get(Calendar.YEAR);
			endMonth = endCalendar.get(Calendar.MONTH);
			endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
			endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
			endMinute = endCalendar.get(Calendar.MINUTE);
			endDateButton.setText(dateFormat.format(endCalendar.getTime()));
			endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			startDateButton.setText(dateFormat.format(startCalendar.getTime()));
			// The start tag is updated only after the end has been computed from the old
			// difference; reversing this order would make the shift zero.
			startDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
			updateDuration();
			updateTurnover();
		}

	};

	/* showStartTimePicker */

	public final void showStartTimePicker() {
		startTimeDialog = new TimePickerDialog(this, startTimeListener, startHour,
				startMinute, is24Hour);
		startTimeDialog.updateTime(startHour, startMinute);
		startTimeDialog.show();
	}

	/* startTimeListener */

	public TimePickerDialog.OnTimeSetListener startTimeListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			startHour = hourOfDay;
			startMinute = minute;

			// write new dates and times to buttons

			startCalendar.set(startYear, startMonth, startDay, startHour,
					startMinute);
			// This is the same shift as a start-date change: the old length is kept and the end
			// follows the new start time.
			endCalendar.setTimeInMillis(startCalendar.getTimeInMillis()
					+ (Long.parseLong(endDateButton.getTag().toString()) - Long
					.parseLong(startDateButton.getTag().toString())));
			endYear = endCalendar.get(Calendar.YEAR);
			endMonth = endCalendar.get(Calendar.MONTH);
			endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
			endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
			endMinute = endCalendar.get(Calendar.MINUTE);
			endDateButton.setText(dateFormat.format(endCalendar.getTime()));
			endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			startTimeButton.setText(timeFormat.format(startCalendar.getTime()));
			startDateButton.setTag(String.valueOf(startCalendar.getTimeInMillis()));
			updateDuration();
			updateTurnover();
		}

	};

	/* showEndDatePicker */

	public final void showEndDatePicker() {
		endDateDialog = new DatePickerDialog(this, endDateListener, endYear,
				endMonth, endDay);
		endDateDialog.updateDate(endYear, endMonth, endDay);
		endDateDialog.show();
	}

	/* endDateListener */

	public DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
		                      int dayOfMonth) {

			endYear = year;
			endMonth = monthOfYear;
			endDay = dayOfMonth;
			// The start Calendar is rebuilt from the fields first, so the comparison below uses
			// the current start.
			startCalendar.set(startYear, startMonth, startDay, startHour,
					startMinute);
			endCalendar.set(endYear, endMonth, endDay, endHour, endMinute);

			// change end time if date is before start date

			if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
				endYear = startYear;
				endMonth = startMonth;
				endDay = startDay;
				endHour = startHour;
				endMinute = startMinute;
				endCalendar.set(endYear, endMonth, endDay, endHour, endMinute);
				endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
			}

			endDateButton
					.setText(dateFormat.format(endCalendar.getTime()));
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			updateDuration();
			updateTurnover();
		}

	};

	/* showEndTimePicker */

	public final void showEndTimePicker() {
		endTimeDialog = new TimePickerDialog(this, endTimeListener, endHour,
				endMinute, is24Hour);

		// set selected time

		endTimeDialog.updateTime(endHour, endMinute);

		endTimeDialog.show();
	}

	/* endTimeListener */

	public TimePickerDialog.OnTimeSetListener endTimeListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			endHour = hourOfDay;
			endMinute = minute;

			startCalendar.set(startYear, startMonth, startDay, startHour,
					startMinute);
			endCalendar.set(endYear, endMonth, endDay, endHour, endMinute);

			// reset end time to start time if end is before start

			if (endCalendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
				// An end before the start takes the start's hour and minute while keeping the end
				// date.
				endHour = startHour;
				endMinute = startMinute;
				endCalendar.set(endYear, endMonth, endDay, endHour, endMinute);
			}

			endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
			// Only the end tag and the time text change; the end date text stays as it was.
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			updateDuration();
			updateTurnover();
		}

	};

	/* showDurationDialog */

	public final void showDurationDialog() {

		// show duration dialog

		durationDialog = new TimePickerDialog(this, durationListener, durationHour, durationMinute, true);
		durationDialog.setTitle(R.string.dialog_duration);

		// set selected time

		durationDialog.updateTime(durationHour, durationMinute);

		durationDialog.show();
	}

	/* durationListener */

	public TimePickerDialog.OnTimeSetListener durationListener = new TimePickerDialog.OnTimeSetListener() {

		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

			// set new duration

			durationHour = hourOfDay;
			durationMinute = minute;

			// The end becomes the start plus the chosen length. From 09:00, a duration of 2:45
			// gives 11:45, and a sum past midnight rolls the end into the next day.
			endCalendar.set(startYear, startMonth, startDay, startHour,
					startMinute);
			endCalendar.add(Calendar.HOUR_OF_DAY, durationHour);
			endCalendar.add(Calendar.MINUTE, durationMinute);
			endYear = endCalendar.get(Calendar.YEAR);
			endMonth = endCalendar.get(Calendar.MONTH);
			endDay = endCalendar.get(Calendar.DAY_OF_MONTH);
			endHour = endCalendar.get(Calendar.HOUR_OF_DAY);
			endMinute = endCalendar.get(Calendar.MINUTE);

			endTimeButton.setText(timeFormat.format(endCalendar.getTime()));
			endDateButton.setText(dateFormat.format(endCalendar.getTime()));
			endDateButton.setTag(String.valueOf(endCalendar.getTimeInMillis()));
			updateDuration();
			updateTurnover();
		}

	};

	/* updateDuration */

	public final void updateDuration() {

		// update duration button

		long duration = ((Long.parseLong(endDateButton.getTag().toString()) / 60000) - (Long.parseLong(startDateButton.getTag().toString()) / 60000)) * 60000;
		durationButton.setText(dbHelper.formatDuration(duration));
		// The tag keeps the duration in milliseconds as a Long; updateTurnover parses it back from
		// its string form.
		durationButton.setTag(duration);

		// The pickers are seeded from these two parts, so formatDuration's text must contain hours
		// and minutes separated by a colon.
		String[] durationParts = durationButton.getText().toString().split(":");
		durationHour = Integer.parseInt(durationParts[0]);
		durationMinute = Integer.parseInt(durationParts[1]);

		// check duration button

		if ((duration / 1000 / 60 / 60) >= 24) {
			durationButton.setEnabled(false);
		} else {
			durationButton.setEnabled(true);
		}

	}

	/* updateTurnover */

	public final void updateTurnover() {

		// write turnover

		if (rateButton.getText().toString().length() > 0 && !activityButton.getTag().toString().equals("-1")) {
			float precisionValue = 10000;
			// The duration is turned into hours rounded to four decimals, then rate × hours is
			// rounded to cents. For example, 20 minutes is 1,200,000 ms → 0.3333 h, and at a rate
			// of 30 that gives 9.999 → 10.00.
			float durationValue = Math.round(Float.parseFloat(durationButton.getTag().toString()) / 3600000 * precisionValue) / precisionValue;
			float turnoverValue = Math.round(Float.parseFloat(rateButton.getTag().toString()) * durationValue * 100) / 100f;
			turnoverButton.setText(moneyFormat.format(turnoverValue));
			turnoverButton.setTag(String.valueOf(turnoverValue));
		} else {
			turnoverButton.setText("");
			turnoverButton.setTag("");
		}

	}

	/* setSaveEnabled */

	public final void setSaveEnabled(boolean enable) {

		// toggle menu item

		optionsMenu.findItem(R.id.item_ok).setEnabled(enable);
		optionsMenu.findItem(R.id.item_ok).getIcon().setAlpha(enable ? 255 : 96);

	}

	/* showRateDialog */

	public static void showRateDialog(Edit context) {

		// inflate dialog

		LayoutInflater layoutInflater = context.getLayoutInflater();
		View layout = layoutInflater.inflate(R.layout.dialog_rate, null);

		TextView rateTextView = layout.findViewById(R.id.textview_rate);
		rateTextView.setText(context.getString(R.string.message_rate, context.projectButton.getText().toString()));

		// initialise controls

		context.rateEdit = layout.findViewById(R.id.edittext_edit);
		context.rateEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
		context.rateEdit.setText(context.rateButton.getTag().toString().length() > 0 ? context.rateFormat.format(Float.valueOf(context.rateButton.getTag().toString())) : "");
		context.rateEdit.setFocusableInTouchMode(true);
		context.rateEdit.requestFocus();
		// The decimal watcher is given the activity itself rather than the edit field.
		context.rateEdit.addTextChangedListener(new DecimalTextWatcher(context));

		// create dialog

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(context.isDarkTheme ? R.drawable.ic_action_warning_dark
				: R.drawable.ic_action_warning_light);
		builder.setTitle(R.string.dialog_rate);
		builder.setView(layout);
		builder.setNegativeButton(R.string.button_cancel, new EditDismissListener(context));
		builder.setPositiveButton(R.string.button_ok, new EditOkListener(context));

		/* create */

		AlertDialog dialog = builder.create();
		if (dialog.getWindow() != null) {
			// The soft keyboard is requested as visible, so the rate can be typed at once.
			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
		dialog.show();

		// set onclick listener after dialog is shown

		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new RateClickListener(context, dialog));

	}

	/* startDateClick */

	public static void startDateClick(Edit context) {
		context.showStartDatePicker();
	}

	/* startTimeClick */

	public static void startTimeClick(Edit context) {
		context.showStartTimePicker();
	}

	/* endDateClick */

	public static void endDateClick(Edit context) {
		context.showEndDatePicker();
	}

	/* endTimeClick */

	public static void endTimeClick(Edit context) {
		context.showEndTimePicker();
	}

	/* durationClick */

	public static void durationClick(Edit context) {
		context.showDurationDialog();
	}

}
