/*
 * Lists logged time entries from the app's SQLite database in pages of 30, inserting a header row
 * with daily totals whenever the day changes, and shows overall count, duration, pause, net and
 * turnover in a footer. reloadList resets the shared state, builds SQL rounding and filter
 * fragments from preferences, then starts countLoader, rowLoader and totalsLoader on background
 * threads; each one posts an updater to the UI thread. Scrolling to the list end runs rowLoader
 * again with a higher offset. CSV import runs as a chain, csvReader then csvValidator then
 * csvImporter then importFinisher, sharing csvLines, the detected format indices, cancelled and
 * progressIndex, which progressPoller copies into the dialog. Context and options menus open the
 * editor or filter, delete entries, or copy an entry into preferences to continue or adopt it.
 */
package net.obdalin.timelog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import app.prefs.AdManager;
import app.prefs.ProtocolCancelListener;
import app.prefs.ProtocolCancelClickListener;
import app.prefs.ProtocolToastRunnable;
import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// ###########################################
// ###             Protocol class          ###
// ###########################################

public class Protocol extends AppCompatActivity {

	// Member variables

	public boolean destroyed;
	/**
	 * Import cancel flag: set false when an import starts, and set true by onStop and
	 * importFinisher; the import loops and progressPoller stop once it is true.
	 */
	public boolean cancelled = false;

	/**
	 * Value of the "start" preference; when it is empty no recording is running, which is the only
	 * case where continue and adopt appear in the context menu.
	 */
	public String recordingStart;

	public ListView lvProtocol;
	public ProgressBar pbListLoading;
	public TextView tvListEmpty;
	public Button btnResetFilter;
	public View listFooter;

	/**
	 * Filter WHERE text used only to pick the filter label and to show the reset button;
	 * filterClause is spliced after the joins of every list, count, totals and delete query, and
	 * dayFilterClause is placed in front of the per-day date condition.
	 */
	public String activeFilter = "";
	public String filterClause = "";
	public String dayFilterClause = "";

	public RowAdapter adapter;

	public boolean darkTheme;
	public SimpleDateFormat dateFormat;
	public SimpleDateFormat timeFormat;
	public DecimalFormat decimalFormat;
	public SharedPreferences prefs;

	public Menu menu;

	/**
	 * loadedCount counts only entry rows, never day headers, so it can serve directly as the LIMIT
	 * offset of the next page query.
	 */
	public int totalCount;
	public int loadedCount;
	/**
	 * SQL fragments built by reloadList from the rounding preference and pasted into the row, day
	 * and totals queries, so all three round in the same way.
	 */
	public String roundedStartExpression;
	public String roundedEndExpression;
	public String durationExpression;
	public String roundedDurationExpression;
	/**
	 * Rounded millis of the row being read; the day header query uses startRounded to choose the
	 * calendar day.
	 */
	public Long startRounded;
	public Long endRounded;

	/**
	 * Formatted date of the last emitted header; reloadList sets it to "" so the first row always
	 * gets a header, and it is kept across pages so a day split over two pages gets only one
	 * header.
	 */
	public String currentDate;
	public String sortOrder;
	/**
	 * ":" shows durations through helper.formatDuration on millis, "," shows decimal hours through
	 * decimalFormat; other values leave duration_text unset.
	 */
	public String durationFormat;

	public LinearLayout llProtocolFooter1;
	public LinearLayout llProtocolFooter2;
	public TextView tvFilterRounded;
	public TextView tvTotalCount;
	public ProgressBar pbTotalCount;

	/**
	 * Long fields are filled in ":" mode and Float fields in "," mode; reloadList sets both to
	 * zero so the one that is not used still compares as 0.
	 */
	public Long durationTotal;
	public Long durationTotalPause;
	public Long durationTotalNetto;
	public Float decimalDurationTotal;
	public Float decimalDurationTotalPause;
	public Float decimalDurationTotalNetto;
	public TextView tvTotalDuration;
	public ProgressBar pbTotalDuration;

	public View vTotalTurnover;
	public LinearLayout llTotalTurnover;
	public Float totalTurnover;
	public TextView tvTotalTurnover;
	public ProgressBar pbTotalTurnover;

	public TextView tvTotalPause;
	public ProgressBar pbTotalPause;

	public TextView tvTotalNetto;
	public ProgressBar pbTotalNetto;

	public ImageView ivGoto;

	/**
	 * rows backs the adapter and changes only on the UI thread; rowLoader fills newRows on a
	 * worker thread and listUpdater appends it to rows.
	 */
	public ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
	public ArrayList<HashMap<String, String>> newRows = new ArrayList<HashMap<String, String>>();

	public ProgressDialog progressDialog;

	public TimeLogHelper helper;

	public String importPath;
	public ArrayList<String> csvLines = new ArrayList<String>();
	/**
	 * Indices into dateFormats detected by csvReader; altDateFormatIndex is set when a second
	 * pattern also fits the same line, which makes the date column ambiguous.
	 */
	public int dateFormatIndex = -1;
	public int altDateFormatIndex = -1;
	public int timeFormatIndex = -1;
	/**
	 * Set by csvValidator when any valid line already exists in the database; only then does
	 * csvImporter check every line again before inserting it.
	 */
	public boolean duplicateFound;
	/**
	 * Count of lines csvReader skipped; error messages report lineOffset + i as the line number.
	 */
	public int lineOffset;

	/**
	 * Candidate patterns for the CSV date column; onCreate makes them non-lenient, so an
	 * impossible date such as 32.01.2021 fails instead of rolling into February.
	 */
	public SimpleDateFormat[] dateFormats = {new SimpleDateFormat("MM.dd.yyyy", Locale.getDefault()),
			new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()),
			new SimpleDateFormat("yyyy.MM.dd", Locale.getDefault()),
			new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()),
			new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
			new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()),
			new SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()),
			new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()),
			new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())};

	/**
	 * Index 0 is 24-hour time and index 1 is 12-hour time with an AM/PM marker.
	 */
	public SimpleDateFormat[] timeFormats = {new SimpleDateFormat("HH:mm", Locale.getDefault()),
			new SimpleDateFormat("hh:mm a", Locale.getDefault())};

	/**
	 * Written by the import worker threads and read by progressPoller every 100 ms.
	 */
	public int progressIndex;

	/**
	 * Guards the scroll listener: set false when a page load starts, true again by rowLoader, and
	 * false for good by listUpdater once every entry is loaded.
	 */
	public boolean canLoadMore;

	public SharedPreferences.Editor prefsEditor;
	public NotificationManager notificationManager;

	public boolean showTags;
	public boolean showNotes;
	public boolean markOverlaps;
	public String storageDir;

	public SharedPreferences defaultPrefs;
	public boolean showArchive;
	/**
	 * List position of the last visible item when the first extra page was requested since the
	 * last reload; 0 means none was requested.
	 */
	public int scrollAnchor;
	/**
	 * _id of the entry to highlight, read from the "protocol_selected" preference.
	 */
	public String selectedId = "";

	/**
	 * Counts the entries that match the filter, using the same inner joins as the row query so
	 * both agree on which entries exist. On an exception totalCount keeps the 0 set by reloadList,
	 * and countUpdater is posted in either case.
	 */
	public Runnable countLoader = new Runnable() {
		public void run() {
			SQLiteDatabase db = null;
			Cursor c = null;

			try {
				db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
				c = db.rawQuery("SELECT COUNT(a._id) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + filterClause, null);

				c.moveToFirst();
				totalCount = c.getInt(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}

			runOnUiThread(countUpdater);
		}
	};

	public Runnable countUpdater = new Runnable() {
		public void run() {
			tvTotalCount.setVisibility(View.VISIBLE);
			pbTotalCount.setVisibility(View.GONE);

			tvTotalCount.setText(String.valueOf(totalCount));
		}
	};

	/**
	 * Loads the next page of up to 30 entries and adds day header rows. The inner query takes 30
	 * rows from offset loadedCount ordered by start, and the outer query orders them again by
	 * start and then end in the same direction. Result columns: 0 id, 1-2 client, 3-4 project, 5-6
	 * activity, 7 start, 8 rounded start, 9 end, 10 rounded end, 11 duration in millis, 12 decimal
	 * hours, 13 rate, 14 turnover, 15 tags, 16 notes, 17 archive flag.
	 */
	public Runnable rowLoader = new Runnable() {
		public void run() {
			SQLiteDatabase db = null;
			Cursor c = null;
			Cursor dayCursor = null;

			// Cleared before every page, so listUpdater only appends the rows of this page.
			newRows.clear();

			try {
				db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

				// Turnover is rounded hours times rate rounded to cents; it is 0 for a zero rate
				// and the empty string for pause rows (activity -1) or a negative rate. The
				// archive column is 1 when the client or the project is archived.
				c = db.rawQuery("SELECT * FROM (SELECT a._id" + ", a.client, b.client" + ", a.project, c.project"
						+ ", a.activity, d.activity" + ", a.start AS start, " + roundedStartExpression
						+ ", a.end AS end, " + roundedEndExpression + ", " + durationExpression + ", "
						+ roundedDurationExpression + ", c.rate, (CASE WHEN d._id != -1 AND c.rate > 0 THEN (ROUND("
						+ roundedDurationExpression + " * c.rate * 100) / 100) WHEN d._id != -1 AND c.rate == 0 THEN 0 ELSE '' END)"
						+ ", a.tags, a.notes, (CASE WHEN b.archive > 0 THEN 1 WHEN c.archive > 0 THEN 1 ELSE '0' END) "
						+ "FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)"
						+ filterClause + " " + "ORDER BY start " + sortOrder + " LIMIT " + loadedCount + ", 30) AS e ORDER BY e.start "
						+ sortOrder + ", e.end " + sortOrder, null);

				if (c != null) {
					c.moveToFirst();

					if (c.isFirst()) {
						do {
							// Stops adding rows once onDestroy has set destroyed, but the cursor
							// is still walked to its end.
							if (!destroyed) {
								HashMap<String, String> row = new HashMap<String, String>();

								row.put("_id", c.getString(0));

								row.put("client_id", c.getString(1));
								row.put("client", c.getString(2));

								row.put("project_id", c.getString(3));
								row.put("project", c.getString(4));

								row.put("activity_id", c.getString(5));

								// Activity id -1 marks a pause, which is shown with the localized
								// pause label instead of the joined Activity name.
								if (c.getString(5).equals("-1"))
									row.put("activity", getString(R.string.textview_pause));
								else
									row.put("activity", c.getString(6));

								row.put("start", c.getString(7));

								startRounded = c.getLong(8);
								row.put("start_rounded", String.valueOf(startRounded));
								row.put("start_date", dateFormat.format(startRounded));
								row.put("start_time", timeFormat.format(startRounded));

								row.put("end", c.getString(9));

								endRounded = c.getLong(10);
								row.put("end_rounded", String.valueOf(endRounded));
								// end_date is blank when the entry ends on its start day, so only
								// entries that cross midnight show an end date.
								row.put("end_date", !(dateFormat.format(endRounded).equals(dateFormat.format(startRounded))) ? dateFormat.format(endRounded) : "");
								row.put("end_time", timeFormat.format(endRounded));

								row.put("duration", String.valueOf(c.getLong(11)));

								if (durationFormat.equals(":"))
									row.put("duration_text", helper.formatDuration(c.getLong(11)));
								else if (durationFormat.equals(","))
									row.put("duration_text", decimalFormat.format(c.getFloat(12)));

								// Empty rate or turnover columns give empty strings, so the *_text
								// fields stay blank instead of showing 0,00.
								row.put("rate", c.getString(13).length() > 0 ? c.getString(13) : "");

								row.put("rate_text", c.getString(13).length() > 0 ? decimalFormat.format(c.getFloat(13)) : "");

								row.put("turnover", c.getString(14).length() > 0 ? c.getString(14) : "");

								row.put("turnover_text", c.getString(14).length() > 0 ? decimalFormat.format(c.getFloat(14)) : "");

								row.put("tags", c.getString(15) != null ? c.getString(15) : "");
								row.put("tags_text", c.getString(15) != null ? helper.getFilterNames(Protocol.this, "tag", "Tag", c.getString(15), 0) : "");
								row.put("notes", c.getString(16));

								row.put("archive", c.getString(17));

								// A new day header goes before the first row of each day. Example
								// in DESC order: a 14:00 row on day 5 after rows of day 6 emits a
								// day 5 header, and the next day 5 row emits none.
								if (!currentDate.equals(dateFormat.format(startRounded))) {
									if (!currentDate.equals(dateFormat.format(startRounded))) {
										currentDate = dateFormat.format(startRounded);
									}

									HashMap<String, String> headerRow = new HashMap<String, String>();
									headerRow.put("date_title", currentDate);

									// Per-day sums in the order total, non-pause (net), pause,
									// turnover, which differs from totalsLoader where index 1 is
									// pause and index 2 is net. The day is matched on the
									// unrounded a.start against startRounded, in local time, and
									// dayFilterClause is placed right before that date condition.
									String query = "SELECT SUM(" + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + ")"
											+ ", SUM(CASE WHEN a.activity != -1 THEN " + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + " END)"
											+ ", SUM(CASE WHEN a.activity == -1 THEN " + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + " END)"
											+ ", SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN ROUND(" + roundedDurationExpression + " * c.rate * 100) / 100 WHEN c.rate == 0 THEN 0 ELSE null END) FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + "WHERE "
											+ dayFilterClause + "(date((a.start / 1000), 'unixepoch', 'localtime') == date((" + startRounded + " / 1000), 'unixepoch', 'localtime'))";

									dayCursor = db.rawQuery(query, null);
									dayCursor.moveToFirst();

									// A zero pause or net sum leaves its text empty, and
									// RowAdapter then hides the pause and net line of the header.
									if (durationFormat.equals(":")) {
										headerRow.put("date_duration", helper.formatDuration(dayCursor.getLong(0)));
										headerRow.put("pause_duration", dayCursor.getLong(2) != 0 ? getString(R.string.textview_pause2) + helper.formatDuration(dayCursor.getLong(2)) : "");
										headerRow.put("netto_duration", dayCursor.getLong(1) != 0 ? getString(R.string.textview_net2) + helper.formatDuration(dayCursor.getLong(1)) : "");
									} else if (durationFormat.equals(",")) {
										headerRow.put("date_duration", decimalFormat.format(dayCursor.getFloat(0)));
										headerRow.put("pause_duration", dayCursor.getFloat(2) != 0 ? getString(R.string.textview_pause2) + decimalFormat.format(dayCursor.getFloat(2)) : "");
										headerRow.put("netto_duration", dayCursor.getFloat(1) != 0 ? getString(R.string.textview_net2) + decimalFormat.format(dayCursor.getFloat(1)) : "");
									}

									headerRow.put("date_turnover", (dayCursor.getString(3) != null && dayCursor.getString(3).length() > 0) ? decimalFormat.format(dayCursor.getFloat(3)) : "");

									dayCursor.close();

									newRows.add(headerRow);
								}

								newRows.add(row);
								// Only entry rows advance the offset; header rows are extra items
								// in the list.
								loadedCount++;
							}
						} while (c.moveToNext());
					}
				}

				// Any exception above is only printed, so newRows can hold part of a page and
				// listUpdater still runs.
				if (c != null) {
					c.close();
				}
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Lets the scroll listener request another page; listUpdater turns it off again once
			// every entry is loaded.
			canLoadMore = true;

			runOnUiThread(listUpdater);
		}
	};

	/**
	 * On the first page (rows still empty) it creates the adapter, adds the "load more" footer
	 * only when there are more than 30 entries, and switches between the list and the empty view;
	 * on later pages it removes the footer once loadedCount reaches totalCount.
	 */
	public Runnable listUpdater = new Runnable() {
		public void run() {
			if (rows.size() == 0) {
				adapter = new RowAdapter(Protocol.this, rows, R.layout.protocol_row, new String[]{
						"date_title", "date_duration", "date_turnover", "pause_duration", "netto_duration",
						"_id", "client", "project", "activity", "start_date", "start_time",
						"end_date", "end_time", "duration_text", "turnover_text", "tags_text", "notes"
				}, new int[]{
						R.id.textview_date_title, R.id.textview_date_duration, R.id.textview_date_turnover,
						R.id.textview_pause_duration, R.id.textview_netto_duration,
						R.id.textview_id, R.id.textview_client, R.id.textview_project, R.id.textview_activity,
						R.id.textview_startdate, R.id.textview_starttime, R.id.textview_enddate,
						R.id.textview_endtime, R.id.textview_duration, R.id.textview_turnover, R.id.textview_tags,
						R.id.textview_notes
				});

				// totalCount comes from countLoader, which runs on its own thread at the same
				// time.
				if (totalCount > 30) {
					lvProtocol.addFooterView(listFooter);
				}

				lvProtocol.setAdapter(adapter);

				pbListLoading.setVisibility(View.GONE);

				if (newRows != null && newRows.size() > 0) {
					lvProtocol.setVisibility(View.VISIBLE);
					tvListEmpty.setVisibility(View.GONE);
					btnResetFilter.setVisibility(View.GONE);

					// Icon alpha 255 means full opacity and 96 means dimmed; export and delete are
					// enabled only while the filtered list has entries.
					if (menu != null) {
						menu.findItem(R.id.item_export).setEnabled(true);
						menu.findItem(R.id.item_export).getIcon().setAlpha(255);

						menu.findItem(R.id.item_delete).setEnabled(true);
						menu.findItem(R.id.item_delete).getIcon().setAlpha(255);
					}
				} else {
					lvProtocol.setVisibility(View.GONE);
					tvListEmpty.setVisibility(View.VISIBLE);

					// The reset button is shown only when the empty result comes from an active
					// filter.
					if (activeFilter.length() > 0) {
						btnResetFilter.setVisibility(View.VISIBLE);
					}

					if (menu != null) {
						menu.findItem(R.id.item_export).setEnabled(false);
						menu.findItem(R.id.item_export).getIcon().setAlpha(96);

						menu.findItem(R.id.item_delete).setEnabled(false);
						menu.findItem(R.id.item_delete).getIcon().setAlpha(96);
					}
				}
			} else {
				if (loadedCount >= totalCount) {
					lvProtocol.removeFooterView(listFooter);
					canLoadMore = false;
				}
			}

			if (newRows != null && newRows.size() > 0) {
				rows.addAll(newRows);
				adapter.notifyDataSetChanged();
				// The saved scroll position is restored only while the first page is loaded; later
				// pages keep the user's scroll position.
				if (loadedCount <= 30) {
					lvProtocol.setSelectionFromTop(prefs.getInt("protocol_index", 0), prefs.getInt("protocol_top", 0));
				}
			}
		}
	};

	/**
	 * Sums over all filtered entries in the order total, pause (activity -1), net, turnover. A
	 * NULL sum, which comes from no matching rows, leaves the value reloadList set: 0 for
	 * durations and null for turnover, and null turnover hides the turnover row.
	 */
	public Runnable totalsLoader = new Runnable() {
		public void run() {
			// get total duration, pause, netto and turnover

			SQLiteDatabase db = null;
			Cursor c = null;

			try {
				db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

				// The ":" mode sums millis from the rounded start and end, the "," mode sums
				// decimal hours; turnover always uses decimal hours times the project rate.
				String query = "SELECT SUM(" + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + ")"
						+ ", SUM(CASE WHEN a.activity == -1 THEN " + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + " END)"
						+ ", SUM(CASE WHEN a.activity != -1 THEN " + (durationFormat.equals(":") ? durationExpression : roundedDurationExpression) + " END)"
						+ ", SUM(CASE WHEN c.rate > 0 AND a.activity != -1 THEN (ROUND(" + roundedDurationExpression + " * c.rate * 100) / 100) WHEN c.rate == 0 THEN 0 ELSE null END) "
						+ "FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + filterClause;

				c = db.rawQuery(query, null);

				c.moveToFirst();

				if (durationFormat.equals(":")) {
					if (!c.isNull(0)) {
						durationTotal = c.getLong(0);
					}
					if (!c.isNull(1)) {
						durationTotalPause = c.getLong(1);
					}
					if (!c.isNull(2)) {
						durationTotalNetto = c.getLong(2);
					}
				} else if (durationFormat.equals(",")) {
					if (!c.isNull(0)) {
						decimalDurationTotal = c.getFloat(0);
					}
					if (!c.isNull(1)) {
						decimalDurationTotalPause = c.getFloat(1);
					}
					if (!c.isNull(2)) {
						decimalDurationTotalNetto = c.getFloat(2);
					}
				}

				if (!c.isNull(3)) {
					totalTurnover = c.getFloat(3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}

			runOnUiThread(totalsUpdater);
		}
	};

	/**
	 * Swaps the spinners for the computed totals; the values are formatted by the same mode rule
	 * as the rows.
	 */
	public Runnable totalsUpdater = new Runnable() {
		public void run() {
			tvTotalDuration.setVisibility(View.VISIBLE);
			pbTotalDuration.setVisibility(View.GONE);

			tvTotalTurnover.setVisibility(View.VISIBLE);
			pbTotalTurnover.setVisibility(View.GONE);

			tvTotalPause.setVisibility(View.VISIBLE);
			pbTotalPause.setVisibility(View.GONE);

			tvTotalNetto.setVisibility(View.VISIBLE);
			pbTotalNetto.setVisibility(View.GONE);

			if (durationFormat.equals(":")) {
				tvTotalDuration.setText(helper.formatDuration(durationTotal));
				tvTotalPause.setText(helper.formatDuration(durationTotalPause));
				tvTotalNetto.setText(helper.formatDuration(durationTotalNetto));
			} else if (durationFormat.equals(",")) {
				tvTotalDuration.setText(decimalFormat.format(decimalDurationTotal));
				tvTotalPause.setText(decimalFormat.format(decimalDurationTotalPause));
				tvTotalNetto.setText(decimalFormat.format(decimalDurationTotalNetto));
			}

			if (totalTurnover != null) {
				llTotalTurnover.setVisibility(View.VISIBLE);
				vTotalTurnover.setVisibility(View.VISIBLE);
				tvTotalTurnover.setText(decimalFormat.format(totalTurnover));
			} else {
				llTotalTurnover.setVisibility(View.GONE);
				vTotalTurnover.setVisibility(View.GONE);
				tvTotalTurnover.setText("");
			}

			// The arrow to the second footer (pause and net) appears only when both are positive;
			// otherwise the footer falls back to the first view.
			if (((durationTotalPause > 0) || (decimalDurationTotalPause > 0)) && ((durationTotalNetto > 0) || (decimalDurationTotalNetto > 0))) {
				ivGoto.setVisibility(View.VISIBLE);
			} else {
				ivGoto.setVisibility(View.GONE);
				llProtocolFooter1.setVisibility(View.VISIBLE);
				llProtocolFooter2.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Reads the chosen CSV file as Windows-1252 lines and detects the date and time formats. Blank
	 * lines, lines made only of semicolons, the header line whose first field equals the localized
	 * date label, and lines starting with ";;;;" are counted in lineOffset and skipped. An
	 * ambiguous date format asks the user through a dialog first; otherwise csvValidator starts at
	 * once.
	 */
	public Runnable csvReader = new Runnable() {
		public void run() {
			if (!importPath.equals("")) {
				try {
					File f = new File(importPath);
					FileInputStream fis = null;
					InputStreamReader isr = null;
					BufferedReader reader = null;

					String line = null;

					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.setMessage(getString(R.string.message_import_read));
						}
					});

					try {
						// Waits one second after posting the message and before reading the file.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					fis = new FileInputStream(f);
					isr = new InputStreamReader(fis, "CP1252");
					reader = new BufferedReader(isr);

					csvLines.clear();
					lineOffset = 0;

					while ((line = reader.readLine()) != null) {
						// String.split drops trailing empty strings, so a line such as ";;;"
						// splits into zero fields and is skipped.
						if ((line.trim().length() == 0) || (line.split(";").length == 0) || ((line.split(";")[0].trim().replace("\"", "")).equals(getString(R.string.textview_date))) || ((line.startsWith(";;;;")))) {
							lineOffset++;
						} else {
							csvLines.add(line);
						}
					}

					reader.close();
					isr.close();

					if (csvLines.size() > 0) {
						// Finds the first line whose date field fits exactly one pattern. A
						// pattern fits only if formatting the parsed date gives back the same
						// text, so "1.2.2021" fails "dd.MM.yyyy" because it formats as
						// "01.02.2021". Example: "03.04.2021" fits both MM.dd.yyyy and dd.MM.yyyy,
						// so both indices are set and the next line is tried; "25.04.2021" fits
						// only dd.MM.yyyy and ends the search.
						for (int i = 0; i < csvLines.size(); i++) {
							String[] row = csvLines.get(i).split(";");

							// An ambiguous result from the previous line is cleared so this line
							// is judged by itself.
							if (altDateFormatIndex > -1) {
								dateFormatIndex = -1;
								altDateFormatIndex = -1;
							}

							for (int j = 0; j < dateFormats.length; j++) {
								try {
									Date date = dateFormats[j].parse(row[0]);
									if ((date != null) && (dateFormats[j].format(date).equals(row[0]))) {
										if (dateFormatIndex > -1) {
											altDateFormatIndex = j;
										} else {
											dateFormatIndex = j;
										}
									}
								} catch (ParseException e) {
									// do nothing
								}
							}

							if (dateFormatIndex > -1 && altDateFormatIndex == -1) {
								break;
							}
						}

						// Uses the first line whose second field round-trips through one of the
						// two time patterns.
						timeFormatIndex = -1;
						for (int i = 0; i < csvLines.size(); i++) {
							String[] row = csvLines.get(i).split(";");

							for (int j = 0; j < timeFormats.length && row.length > 1; j++) {
								try {
									Date time = timeFormats[j].parse(row[1]);
									if ((time != null) && (timeFormats[j].format(time).equals(row[1]))) {
										timeFormatIndex = j;
									}
								} catch (ParseException e) {
									// do nothing
								}
							}

							if (timeFormatIndex > -1) {
								break;
							}
						}

						// If every line stayed ambiguous, the user picks the format: choice 0 uses
						// the alternative pattern and any other choice keeps the first one found.
						// Cancel shows only a toast and does not start validation.
						if (altDateFormatIndex > -1) {
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder dialog = new AlertDialog.Builder(Protocol.this);
									dialog.setTitle(R.string.dialog_import_dateformat);
									dialog.setSingleChoiceItems(R.array.entry_dateformat, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											if (which == 0) {
												dateFormatIndex = altDateFormatIndex;
											}

											// check read data
											new Thread(csvValidator).start();
											dialog.dismiss();
										}
									});

									dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											showToast(Protocol.this, getString(R.string.toast_import_cancel));
										}
									});

									dialog.show();
								}
							});
						} else {
							// check read data
							new Thread(csvValidator).start();
						}
					} else {
						// A file with no data lines fails the import right away.
						showToast(Protocol.this, getString(R.string.toast_csv_import_unsuccessful));
					}
				} catch (IOException e) {
					e.printStackTrace();
					showToast(Protocol.this, getString(R.string.toast_csv_import_unsuccessful));
				}
			}
		}
	};

	/**
	 * Checks every line and rewrites each valid one as
	 * "startMillis;endMillis;rate;client;project;activity;notes;tags", taking notes and tags from
	 * columns 11 and 12; invalid lines become null. Input columns 0-3 are start date, start time,
	 * end date and end time, 6 is the rate and 8-10 are client, project and activity. Any error
	 * text stops the whole import before the database is touched, so the import is all or nothing.
	 */
	public Runnable csvValidator = new Runnable() {
		public StringBuilder errorMessage;

		public void run() {
			Calendar startCal = Calendar.getInstance();
			Calendar endCal = Calendar.getInstance();

			errorMessage = new StringBuilder();

			int errorCount = 0;

			progressDialog.setMax(csvLines.size());

			runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.setMessage(getString(R.string.message_import_check));
				}
			});

			for (int i = 0; i < csvLines.size(); i++) {
				progressIndex = i;

				if (cancelled) {
					break;
				}

				boolean failureEncountered = false;

				try {
					// A limit of -1 keeps trailing empty fields, so a line with empty notes and
					// tags still has 11-13 columns.
					String[] row = csvLines.get(i).split(";", -1);
					StringBuilder newRow = new StringBuilder();

					// column count
					if (row.length < 11 || row.length > 13) {
						errorCount++;
						errorMessage.append(lineOffset + i).append(getString(R.string.error_column)).append("\n");
					} else {
						// parse date
						Date startDate = parseDate(Protocol.this, row[0]);
						Date endDate = parseDate(Protocol.this, row[2]);

						if (startDate == null || endDate == null) {
							errorCount++;
							failureEncountered = true;
							errorMessage.append(lineOffset + i).append(getString(R.string.error_date)).append("\n");
						}

						// parse time
						Date startTime = parseTime(Protocol.this, row[1]);
						Date endTime = parseTime(Protocol.this, row[3]);

						if (startTime == null || endTime == null) {
							errorCount++;
							failureEncountered = true;
							errorMessage.append(lineOffset + i).append(getString(R.string.error_time)).append("\n");
						}

						// check complete date/time fields
						if (!failureEncountered) {
							if (startDate != null && startTime != null) {
								// Date and time come from separate parses, so the deprecated Date
								// getters merge them; getYear counts from 1900. Seconds and millis
								// are set to zero, so imported times are whole minutes.
								startCal.set(startDate.getYear() + 1900, startDate.getMonth(), startDate.getDate(), startTime.getHours(), startTime.getMinutes(), 0);
							}

							if (endDate != null && endTime != null) {
								endCal.set(endDate.getYear() + 1900, endDate.getMonth(), endDate.getDate(), endTime.getHours(), endTime.getMinutes(), 0);
							}

							startCal.set(Calendar.MILLISECOND, 0);
							endCal.set(Calendar.MILLISECOND, 0);

							// check end time
							if (startCal.compareTo(endCal) > 0) {
								errorCount++;
								failureEncountered = true;
								errorMessage.append(lineOffset + i).append(getString(R.string.error_end)).append("\n");
							} else {
								newRow.append(startCal.getTimeInMillis());
								newRow.append(";");
								newRow.append(endCal.getTimeInMillis());
								newRow.append(";");
							}
						}

						// check rate
						String rate = row[6].trim();

						// convert a decimal comma to a point and drop thousands separators
						if (rate.length() >= 3 && rate.contains(",")) {
							rate = rate.substring(0, rate.length() - 3).replace(".", "") + rate.substring(rate.length() - 3).replace(",", ".");
						}

						try {
							Double.parseDouble(rate);
							newRow.append(rate);
							newRow.append(";");
						} catch (Exception e) {
							if (rate.equals("") || rate.equals("-")) {
								newRow.append(";");
							} else {
								errorMessage.append(lineOffset + i).append(getString(R.string.error_rate)).append("\n");
							}
						}

						// check fields
						for (int j = 8; j < row.length; j++) {
							// Double quotes, backslashes, single quotes and percent signs are
							// removed from text fields; an empty client, project or activity makes
							// the line invalid.
							String field = row[j].trim().replaceAll("[\"\\\\'%]", "");

							if (field.length() == 0) {
								if (j == 8 || j == 9 || j == 10) {
									errorCount++;
									failureEncountered = true;
								}

								if (j == 8) {
									errorMessage.append(lineOffset + i).append(getString(R.string.error_client)).append("\n");
								}

								if (j == 9) {
									errorMessage.append(lineOffset + i).append(getString(R.string.error_project)).append("\n");
								}

								if (j == 10) {
									errorMessage.append(lineOffset + i).append(getString(R.string.error_activity)).append("\n");
								}
							} else {
								if (j == 8 || j == 9 || j == 10) {
									newRow.append(field);
									newRow.append(";");
								} else {
									// Column 11 follows the ";" already written after the
									// activity, so only column 12 needs its own leading separator.
									if (j != 11) {
										newRow.append(";");
									}

									newRow.append(field);
								}
							}
						}

						if (!failureEncountered) {
							csvLines.set(i, newRow.toString());
						} else {
							csvLines.set(i, null);
						}
					}

					// After 20 errors a final "etc." line is added and validation stops;
					// errorCount goes up per error, so one line can count more than once.
					if (errorCount >= 20) {
						errorMessage.append(getString(R.string.error_etc)).append("\n");
						break;
					}
				} catch (Exception e) {
					errorCount++;
					errorMessage.append(lineOffset + i).append(getString(R.string.error_general)).append("\n");

					Log.e(null, e.toString());
				}
			}

			// Moves the progress bar to full after the loop.
			progressIndex = csvLines.size();

			if (!cancelled) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (errorMessage.length() > 0) {
					showToast(Protocol.this, "");

					runOnUiThread(new Runnable() {
						public void run() {
							View view = getLayoutInflater().inflate(R.layout.dialog_error, null);
							TextView errorView = view.findViewById(R.id.textview_error);
							errorView.setText(errorMessage.toString().trim());

							AlertDialog.Builder dialog = new AlertDialog.Builder(Protocol.this);
							dialog.setIcon(darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
							dialog.setTitle(R.string.dialog_error);
							dialog.setView(view);
							dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// do nothing
								}
							});

							dialog.show();
						}
					});
				} else {
					SQLiteDatabase db = null;

					try {
						db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

						// Scans the valid lines against existing entries and stops at the first
						// duplicate; if none is found, csvImporter skips the check for every line.
						duplicateFound = false;

						for (int i = 0; i < csvLines.size(); i++) {
							if (!cancelled && csvLines.get(i) != null) {
								String[] row = csvLines.get(i).split(";");

								duplicateFound = entryExists(db, row[3], row[4], row[5], row[0], row[1]);
							} else {
								continue;
							}

							if (duplicateFound) {
								break;
							}
						}

						// The importer opens its own connection, so closing this one in finally
						// does not affect it.
						new Thread(csvImporter).start();
					} catch (Exception e) {
						e.printStackTrace();
						showToast(Protocol.this, getString(R.string.toast_csv_import_unsuccessful));
					} finally {
						if (db != null) {
							db.close();
						}
					}
				}
			} else {
				runOnUiThread(new ProtocolToastRunnable(Protocol.this, getString(R.string.toast_import_cancel)));
			}
		}
	};

	/**
	 * Inserts all valid lines in one transaction. It is marked successful only when the loop
	 * finished without cancel and without an exception, so a cancel or a failure rolls back every
	 * insert. The last client, project and activity names and ids are cached, so runs of lines
	 * with the same names skip the lookups; a new client forces a project lookup, and a new client
	 * or project forces an activity lookup.
	 */
	public Runnable csvImporter = new Runnable() {
		public void run() {
			if (!cancelled) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				SQLiteDatabase db = null;

				try {
					db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
					db.beginTransaction();

					progressDialog.setMax(csvLines.size());

					runOnUiThread(new Runnable() {
						public void run() {
							progressDialog.setMessage(getString(R.string.message_import_import));
						}
					});

					String clientText = "";
					String projectText = "";
					String activityText = "";

					String clientId = null;
					String projectId = null;
					String activityId = null;

					for (int i = 0; i < csvLines.size(); i++) {
						if (cancelled) {
							break;
						}

						progressIndex = i;

						if (csvLines.get(i) == null) {
							continue;
						}

						String[] row = csvLines.get(i).split(";");

						// add entry
						boolean insertClient = false;
						boolean insertProject = false;

						// When the validator found a duplicate, each line is looked up again and
						// lines already in the database are skipped.
						if (!duplicateFound || !entryExists(db, row[3], row[4], row[5], row[0], row[1])) {
							// add client
							if (!clientText.equals(row[3])) {
								clientId = queryId(db, "SELECT _id FROM Client WHERE client = ? LIMIT 0, 1", new String[]{row[3]});

								clientText = row[3];
								insertClient = true;
							}

							// A missing client is inserted and then queried again to get its
							// generated id; projects, activities and tags follow the same pattern.
							if (clientId == null) {
								db.execSQL("INSERT INTO Client (client) VALUES (?);", new Object[]{row[3]});
								clientId = queryId(db, "SELECT _id FROM Client WHERE client = ? LIMIT 0, 1", new String[]{row[3]});
							}

							// add project
							if (!projectText.equals(row[4]) || insertClient) {
								projectId = queryId(db, "SELECT _id FROM Project WHERE project = ? AND client = ? LIMIT 0, 1", new String[]{row[4], clientId});

								projectText = row[4];
								insertProject = true;
							}

							if (projectId == null) {
								// A new project gets the rate from the line (normalized column 2);
								// the rate of an existing project is not changed.
								db.execSQL("INSERT INTO Project (project, client, rate) VALUES (?, ?, ?);", new Object[]{row[4], clientId, row[2]});
								projectId = queryId(db, "SELECT _id FROM Project WHERE project = ? AND client = ? LIMIT 0, 1", new String[]{row[4], clientId});
							}

							// add activity
							if (!activityText.equals(row[5]) || insertClient || insertProject) {
								// The localized pause label, in any letter case, maps to activity
								// id -1 without creating an Activity row.
								if (row[5].toLowerCase(Locale.getDefault()).equals(getString(R.string.textview_pause).toLowerCase(Locale.getDefault()))) {
									activityId = "-1";
								} else {
									activityId = queryId(db, "SELECT _id FROM Activity WHERE activity = ? AND project = ? AND client = ? LIMIT 0, 1", new String[]{row[5], projectId, clientId});
								}

								activityText = row[5];
							}

							if (activityId == null) {
								db.execSQL("INSERT INTO Activity (activity, project, client) VALUES (?, ?, ?);", new Object[]{row[5], projectId, clientId});
								activityId = queryId(db, "SELECT _id FROM Activity WHERE activity = ? AND project = ? AND client = ? LIMIT 0, 1", new String[]{row[5], projectId, clientId});
							}

							// insert entry into db
							if (clientId != null && projectId != null && activityId != null) {
								// add tags
								StringBuilder tagIds = null;
								// split(";") drops trailing empty fields, so a line like
								// "s;e;;c;p;a;;" has only 6 elements; the length checks then fall
								// back to empty notes and no tags.
								if (row.length >= 8 && row[7].length() > 0) {
									tagIds = new StringBuilder();

									// Comma-separated tag names are resolved to Tag ids, created
									// when missing, and stored joined by ";".
									String[] tags = row[7].split(",");

									for (String item : tags) {
										item = item.trim();

										if (item.length() > 0) {
											String tagId = queryId(db, "SELECT _id FROM Tag WHERE tag = ? LIMIT 0, 1", new String[]{item});

											if (tagId == null) {
												db.execSQL("INSERT INTO Tag (tag) VALUES (?);", new Object[]{item});
												tagId = queryId(db, "SELECT _id FROM Tag WHERE tag = ? LIMIT 0, 1", new String[]{item});
											}

											tagIds.append(tagId);
											tagIds.append(";");
										}
									}

									if (tagIds.length() > 0) {
										tagIds.deleteCharAt(tagIds.length() - 1);
									}
								}

								db.execSQL("INSERT INTO Data " + "(client, project, activity, start, end, notes, tags) VALUES (?, ?, ?, ?, ?, ?, ?);",
										new Object[]{clientId, projectId, activityId, row[0], row[1],
												(row.length >= 7 ? row[6] : ""),
												(tagIds != null ? tagIds.toString() : "")});
							}
						}
					}

					progressIndex = csvLines.size();

					if (!cancelled) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						showToast(Protocol.this, getString(R.string.toast_csv_import_successful));
						db.setTransactionSuccessful();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast(Protocol.this, getString(R.string.toast_csv_import_unsuccessful));
				} finally {
					db.endTransaction();
					db.close();
				}

				// After a normal finish, or after a caught exception without cancel, the list is
				// refreshed on the UI thread; after a cancel only the cancel toast is shown.
				if (!cancelled) {
					runOnUiThread(importFinisher);
					return;
				}
			}

			runOnUiThread(new ProtocolToastRunnable(Protocol.this, getString(R.string.toast_import_cancel)));
		}
	};

	public Runnable importFinisher = new Runnable() {
		public void run() {
			// Setting cancelled ends the progressPoller loop.
			cancelled = true;
			helper.saveProtocol(Protocol.this, "");
			saveScrollPosition(false);
			reloadList();
		}
	};

	/**
	 * Copies progressIndex into the progress dialog every 100 ms until cancelled is set.
	 */
	public Runnable progressPoller = new Runnable() {
		public void run() {
			while (true) {
				if (cancelled) {
					break;
				}
				progressDialog.setProgress(progressIndex);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};

	// ################################
	// ###             Row class    ###
	// ################################

	public class RowAdapter extends SimpleAdapter {

		/**
		 * SimpleAdapter that binds the row map keys to views; getView then shows or hides sections
		 * depending on whether the row is a day header or an entry.
		 */
		public RowAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			// tags
			String tags = rows.get(position).get("tags");
			String tagsText = rows.get(position).get("tags_text");

			// Tags are shown only when enabled, the row has tag ids and the resolved names are not
			// blank; day headers have no tags and so hide the section.
			if (showTags && (tags != null && (tagsText == null || tagsText.trim().length() != 0))) {
				view.findViewById(R.id.linearlayout_tags).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.linearlayout_tags).setVisibility(View.GONE);
			}

			// notes
			String notes = rows.get(position).get("notes");

			if (showNotes && (notes != null && notes.trim().length() != 0)) {
				view.findViewById(R.id.linearlayout_notes).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.linearlayout_notes).setVisibility(View.GONE);
			}

			// date title
			if (rows.get(position).get("date_title") == null) {
				view.findViewById(R.id.linearlayout_separator).setVisibility(View.GONE);
				view.findViewById(R.id.relativelayout_content).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.linearlayout_separator).setVisibility(View.VISIBLE);
				view.findViewById(R.id.relativelayout_content).setVisibility(View.GONE);

				String turnover = rows.get(position).get("date_turnover");

				if (turnover == null || turnover.trim().length() == 0) {
					view.findViewById(R.id.view_date_line).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.view_date_line).setVisibility(View.VISIBLE);
				}

				String pause = rows.get(position).get("pause_duration");
				String netto = rows.get(position).get("netto_duration");

				// The header's pause and net line is shown only when both texts are non-empty.
				if (pause == null || pause.trim().length() == 0 || netto == null || netto.trim().length() == 0) {
					view.findViewById(R.id.linearlayout_separator_pause).setVisibility(View.GONE);
				} else {
					view.findViewById(R.id.linearlayout_separator_pause).setVisibility(View.VISIBLE);
				}
			}

			// overlays
			if (markOverlaps) {
				// Colors, type faces and overlay backgrounds are reset first because list views
				// are recycled and may still carry the marks of another row.
				view.findViewById(R.id.view_overlay_top).setBackgroundResource(0);
				view.findViewById(R.id.view_overlay_bottom).setBackgroundResource(0);

				((TextView) view.findViewById(R.id.textview_starttime)).setTextColor(darkTheme ? getResources().getColor(R.color.text_light) : getResources().getColor(R.color.text_dark));
				((TextView) view.findViewById(R.id.textview_endtime)).setTextColor(darkTheme ? getResources().getColor(R.color.text_light) : getResources().getColor(R.color.text_dark));

				((TextView) view.findViewById(R.id.textview_starttime)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.textview_endtime)).setTypeface(null, Typeface.NORMAL);

				String timeRoundedStart = rows.get(position).get("start_rounded");
				String timeRoundedEnd = rows.get(position).get("end_rounded");

				String previousEnd = null;
				// "Previous" means the chronologically earlier neighbour: position-1 in ASC order
				// and position+1 otherwise. When that neighbour is a day header it has no times,
				// so the row two steps away, past the header, is used instead.
				if ((sortOrder.equals("ASC")) ? (position > 0) : (position < rows.size() - 1)) {
					previousEnd = rows.get(position + ((sortOrder.equals("ASC")) ? -1 : 1)).get("end_rounded");
				}

				String nextStart = null;
				if ((sortOrder.equals("ASC")) ? (position < rows.size() - 1) : (position > 0)) {
					nextStart = rows.get(position + ((sortOrder.equals("ASC")) ? 1 : -1)).get("start_rounded");
				}

				String previousEndPastHeader = null;
				if ((sortOrder.equals("ASC")) ? (position > 1) : (position < rows.size() - 2)) {
					previousEndPastHeader = rows.get(position + ((sortOrder.equals("ASC")) ? -2 : 2)).get("end_rounded");
				}

				String nextStartPastHeader = null;
				if ((sortOrder.equals("ASC")) ? (position < rows.size() - 2) : (position > 1)) {
					nextStartPastHeader = rows.get(position + ((sortOrder.equals("ASC")) ? 2 : -2)).get("start_rounded");
				}

				// Marks an overlap when this entry starts before the previous one ends, or ends
				// after the next one starts. Example in ASC order: A 9:00-10:30 followed by B
				// 10:00-11:00 gives B a bold start with a top overlay and A a bold end with a
				// bottom overlay.
				if ((timeRoundedStart != null && previousEnd != null && Long.parseLong(timeRoundedStart) < Long.parseLong(previousEnd)) ||
							(timeRoundedStart != null && previousEnd == null && previousEndPastHeader != null && Long.parseLong(timeRoundedStart) < Long.parseLong(previousEndPastHeader))) {
					((TextView) view.findViewById(R.id.textview_starttime)).setTextColor(getResources().getColor(R.color.text_overlap));
					((TextView) view.findViewById(R.id.textview_starttime)).setTypeface(null, Typeface.BOLD);

					if (sortOrder.equals("ASC")) {
						view.findViewById(R.id.view_overlay_top).setBackgroundResource(R.drawable.row_overlap_top);
					} else {
						view.findViewById(R.id.view_overlay_bottom).setBackgroundResource(R.drawable.row_overlap_bottom);
					}
				}

				if ((timeRoundedEnd != null && nextStart != null && Long.parseLong(timeRoundedEnd) > Long.parseLong(nextStart)) ||
							(timeRoundedEnd != null && nextStart == null && nextStartPastHeader != null && Long.parseLong(timeRoundedEnd) > Long.parseLong(nextStartPastHeader))) {
					((TextView) view.findViewById(R.id.textview_endtime)).setTextColor(getResources().getColor(R.color.text_overlap));
					((TextView) view.findViewById(R.id.textview_endtime)).setTypeface(null, Typeface.BOLD);

					if (sortOrder.equals("ASC")) {
						view.findViewById(R.id.view_overlay_bottom).setBackgroundResource(R.drawable.row_overlap_bottom);
					} else {
						view.findViewById(R.id.view_overlay_top).setBackgroundResource(R.drawable.row_overlap_top);
					}
				}
			}

			// selected row highlighting
			String activityId = rows.get(position).get("activity_id");

			// The selected entry gets the highlight background, pause entries (activity -1) get a
			// gray one, and all others the normal background.
			view.setBackgroundResource(selectedId.equals(rows.get(position).get("_id")) ?
					darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light :
					activityId != null && activityId.equals("-1") ? darkTheme ? R.drawable.row_gray_dark : R.drawable.row_gray_light : R.drawable.row_normal);

			// archive
			if (showArchive) {
				String archive = rows.get(position).get("archive");

				// When enabled, entries whose client or project is archived get an archive
				// background on the inner layout.
				if (archive != null && archive.equals("1")) {
					view.findViewById(R.id.linearlayout_row).setBackgroundResource(darkTheme ? R.drawable.archive_dark : R.drawable.archive_light);
				} else {
					view.findViewById(R.id.linearlayout_row).setBackgroundResource(0);
				}
			}

			return view;
		}

		@Override
		public boolean isEnabled(int position) {
			// Day header rows cannot be clicked.
			if (rows.get(position).get("date_title") == null) {
				return true;
			} else {
				return false;
			}
		}
	}

	// ################################
	// ###     Protocol class       ###
	// ################################

	@Override
	@SuppressLint("InflateParams")
	public void onCreate(Bundle savedInstanceState) {
		// Setup helper class
		helper = new TimeLogHelper();
		// The theme and language are applied before super.onCreate and setContentView; the
		// returned flag chooses dark or light icons and colors throughout the class.
		darkTheme = helper.applyTheme(this);
		helper.applyLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.protocol);
		setTitle(R.string.activity_protocol);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		destroyed = false;

		// set date/time format
		dateFormat = new SimpleDateFormat(helper.getDateFormat(this), Locale.getDefault());
		timeFormat = new SimpleDateFormat(helper.getTimeFormat(this), Locale.getDefault());
		decimalFormat = new DecimalFormat("#,###,##0.00", helper.getDecimalFormatSymbols(this));

		// get SharedPreferences
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// get start date
		recordingStart = prefs.getString("start", "");

		// get preferences
		showTags = defaultPrefs.getBoolean("showtags", getResources().getBoolean(R.bool.default_showtags));
		showNotes = defaultPrefs.getBoolean("shownotes", getResources().getBoolean(R.bool.default_shownotes));
		markOverlaps = defaultPrefs.getBoolean("markoverlaps", getResources().getBoolean(R.bool.default_markoverlaps));
		showArchive = defaultPrefs.getBoolean("showarchive", getResources().getBoolean(R.bool.default_showarchive));

		// set storage directory
		storageDir = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";

		// ensure strict input date/time checking
		for (SimpleDateFormat sdf : dateFormats) {
			sdf.setLenient(false);
		}

		timeFormats[0].setLenient(false);
		timeFormats[1].setLenient(false);

		listFooter = getLayoutInflater().inflate(R.layout.protocol_footer, null, false);

		lvProtocol = findViewById(R.id.listview_protocol);
		lvProtocol.setOnCreateContextMenuListener(this);
		lvProtocol.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last item, which can be the footer, becomes visible. canLoadMore
				// is cleared first so repeated scroll events do not start a second load before
				// rowLoader finishes.
				if (canLoadMore && firstVisibleItem + visibleItemCount == totalItemCount) {
					canLoadMore = false;

					// Only the first extra-page request after a reload records the anchor.
					if (scrollAnchor == 0) {
						scrollAnchor = firstVisibleItem + visibleItemCount - 1;
					}

					new Thread(rowLoader).start();
				}
			}
		});

		lvProtocol.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openEditor(position);
			}
		});

		pbListLoading = findViewById(R.id.progressbar_loading);
		tvListEmpty = findViewById(R.id.textview_empty);
		btnResetFilter = findViewById(R.id.button_reset);
		btnResetFilter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helper.clearFilters(Protocol.this);
				helper.saveProtocol(Protocol.this, "");
				saveScrollPosition(false);
				reloadList();
			}
		});

		llProtocolFooter1 = findViewById(R.id.linearlayout_footer1);
		llProtocolFooter1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Switches to the pause and net footer only when both values are positive.
				if (((durationTotalPause > 0) || (decimalDurationTotalPause > 0)) && ((durationTotalNetto > 0) || (decimalDurationTotalNetto > 0))) {
					llProtocolFooter1.setVisibility(View.GONE);
					llProtocolFooter2.setVisibility(View.VISIBLE);
				}
			}
		});

		llProtocolFooter2 = findViewById(R.id.linearlayout_footer2);
		llProtocolFooter2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				llProtocolFooter1.setVisibility(View.VISIBLE);
				llProtocolFooter2.setVisibility(View.GONE);
			}
		});

		tvFilterRounded = findViewById(R.id.textview_filter_rounded);

		tvTotalCount = findViewById(R.id.textview_total_number);
		pbTotalCount = findViewById(R.id.progressbar_total_number);

		tvTotalDuration = findViewById(R.id.textview_total_duration);
		pbTotalDuration = findViewById(R.id.progressbar_total_duration);

		vTotalTurnover = findViewById(R.id.view_total_turnover);
		llTotalTurnover = findViewById(R.id.linearlayout_total_turnover);
		tvTotalTurnover = findViewById(R.id.textview_total_turnover);
		pbTotalTurnover = findViewById(R.id.progressbar_total_turnover);

		tvTotalPause = findViewById(R.id.textview_total_pause);
		pbTotalPause = findViewById(R.id.progressbar_total_pause);

		tvTotalNetto = findViewById(R.id.textview_total_net);
		pbTotalNetto = findViewById(R.id.progressbar_total_net);

		ivGoto = findViewById(R.id.imageview_forward);

		// Resets the saved scroll position so the first load starts at the top.
		saveScrollPosition(false);
		reloadList();

		AdManager adManager = new AdManager();
		adManager.showAdOrPromo(this, R.id.linearlayout_protocol);
	}

	@Override
	public void onConfigurationChanged(Configuration c) {
		// Setup helper class
		helper.applyLanguage(this);
		super.onConfigurationChanged(c);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Rebinds the visible rows when the activity comes back to the foreground.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu_protocol, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Export and delete are enabled only while the list has rows.
		this.menu.findItem(R.id.item_export).setEnabled(!rows.isEmpty());
		this.menu.findItem(R.id.item_export).getIcon().setAlpha(!rows.isEmpty() ? 255 : 96);

		this.menu.findItem(R.id.item_delete).setEnabled(!rows.isEmpty());
		this.menu.findItem(R.id.item_delete).getIcon().setAlpha(!rows.isEmpty() ? 255 : 96);

		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The group id selects the action in onContextItemSelected and the item id carries the
		// list position.
		menu.add(1, info.position, 0, R.string.menu_edit);
		menu.add(2, info.position, 0, R.string.menu_delete);
		menu.add(3, info.position, 0, R.string.menu_filter);

		String activityId = rows.get(info.position).get("activity_id");

		// Continue and adopt are offered only when no recording is running and the entry is not a
		// pause.
		if (recordingStart.length() == 0 && activityId != null && !activityId.equals("-1")) {
			menu.add(4, info.position, 0, R.string.menu_continue);
			menu.add(5, info.position, 0, R.string.menu_adopt);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();

		final long time = new Date().getTime();

		AlertDialog.Builder dialog;

		switch (item.getGroupId()) {

			case 1:
				openEditor(position);
				break;

			case 2:
				// delete entry
				dialog = new AlertDialog.Builder(this);
				dialog.setIcon(darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
				dialog.setTitle(R.string.dialog_delete);
				dialog.setMessage(R.string.message_delete);

				dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = null;

						try {
							db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
							// Removes one entry by _id, then clears the saved selection, resets
							// the scroll position and reloads.
							db.execSQL("DELETE FROM Data WHERE _id='" + rows.get(position).get("_id") + "';");

							Toast.makeText(Protocol.this, R.string.toast_entry_deleted, Toast.LENGTH_LONG).show();
							helper.saveProtocol(Protocol.this, "");
							saveScrollPosition(false);
							reloadList();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(Protocol.this, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG).show();
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
				});

				dialog.show();
				break;

			// Opens the filter with this entry's client, project, activity and tags and a range
			// from 00:00 of its start day to 23:59 of its end day; request code 2 reloads the list
			// on return.
			case 3:
				saveScrollPosition(false);

				Calendar start = Calendar.getInstance();
				Calendar end = Calendar.getInstance();

				String startTime = rows.get(position).get("start");
				if (startTime != null) {
					start.setTimeInMillis(Long.parseLong(startTime));
				}
				String endTime = rows.get(position).get("end");
				if (endTime != null) {
					end.setTimeInMillis(Long.parseLong(endTime));
				}

				start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0);
				end.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 23, 59);

				start.set(Calendar.MILLISECOND, 0);
				end.set(Calendar.MILLISECOND, 0);

				Intent filterIntent = new Intent(this, Filter.class);
				filterIntent.putExtra("row", new String[]{
						rows.get(position).get("client_id"), rows.get(position).get("client"),
						rows.get(position).get("project_id"), rows.get(position).get("project"),
						rows.get(position).get("activity_id"), rows.get(position).get("activity"),
						String.valueOf(start.getTimeInMillis()), String.valueOf(end.getTimeInMillis()), rows.get(position).get("tags")
				});

				startActivityForResult(filterIntent, 2);
				break;

			case 4:
				// continue entry
				startTime = rows.get(position).get("start");

				// An entry that starts in the future cannot be continued.
				if (startTime != null && Long.parseLong(startTime) > time) {
					AlertDialog.Builder warningDialog = new AlertDialog.Builder(this);
					warningDialog.setIcon(darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
					warningDialog.setTitle(R.string.dialog_error);
					warningDialog.setMessage(R.string.message_continue_error);
					warningDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});

					warningDialog.show();
				} else {
					AlertDialog.Builder continueDialog = new AlertDialog.Builder(this);
					continueDialog.setIcon(darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
					continueDialog.setTitle(R.string.dialog_continue);
					continueDialog.setMessage(R.string.message_continue);

					continueDialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// do nothing
						}
					});

					continueDialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						@SuppressLint("ApplySharedPref")
						public void onClick(DialogInterface dialog, int which) {
							SQLiteDatabase db = null;
							try {
								db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
								// Continuing deletes the entry and stores its original start and
								// fields as the running recording, so the recording resumes from
								// the old start time; an ongoing notification that opens Main is
								// then shown and the activity finishes.
								db.execSQL("DELETE FROM Data WHERE _id='" + rows.get(position).get("_id") + "';");

								prefsEditor = prefs.edit();

								prefsEditor.putString("start", rows.get(position).get("start"));
								prefsEditor.putString("client_id", rows.get(position).get("client_id"));
								prefsEditor.putString("client_text", rows.get(position).get("client"));
								prefsEditor.putString("project_id", rows.get(position).get("project_id"));
								prefsEditor.putString("project_text", rows.get(position).get("project"));
								prefsEditor.putString("activity_id", rows.get(position).get("activity_id"));
								prefsEditor.putString("activity_text", rows.get(position).get("activity"));
								prefsEditor.putString("project_rate", rows.get(position).get("rate"));
								prefsEditor.putString("tags_id", rows.get(position).get("tags"));
								prefsEditor.putString("notes", rows.get(position).get("notes"));
								// commit writes synchronously before finish.
								prefsEditor.commit();

								PendingIntent mainIntent = PendingIntent.getActivity(Protocol.this, 0, new Intent(Protocol.this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);

								String channelId;
								// The notification channel id depends on the Android version.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
									channelId = getString(R.string.activity_app_name);
								} else {
									channelId = "MPS TimeLog";
								}

								NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(Protocol.this, channelId);
								notificationBuilder.setSmallIcon(R.drawable.ic_stat_rec);
								notificationBuilder.setTicker(getString(R.string.notification_ticker));
								notificationBuilder.setContentTitle(getString(R.string.activity_app_name));
								notificationBuilder.setContentText(getString(R.string.notification_text));
								notificationBuilder.setWhen(System.currentTimeMillis());
								notificationBuilder.setContentIntent(mainIntent);
								Notification notificationRec = notificationBuilder.build();
								notificationRec.flags = Notification.FLAG_ONGOING_EVENT;

								notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

								notificationManager.notify(0, notificationRec);

								finish();
							} catch (Exception e) {
								e.printStackTrace();
								notificationManager.cancel(0);
							} finally {
								if (db != null) {
									db.close();
								}
							}
						}
					});

					continueDialog.show();
				}
				break;

			case 5:
				// adopt entry
				prefsEditor = prefs.edit();

				prefsEditor.putString("client_id", rows.get(position).get("client_id"));
				prefsEditor.putString("client_text", rows.get(position).get("client"));
				prefsEditor.putString("project_id", rows.get(position).get("project_id"));
				prefsEditor.putString("project_text", rows.get(position).get("project"));
				prefsEditor.putString("activity_id", rows.get(position).get("activity_id"));
				prefsEditor.putString("activity_text", rows.get(position).get("activity"));
				prefsEditor.putString("project_rate", rows.get(position).get("rate"));
				prefsEditor.putString("tags_id", rows.get(position).get("tags"));
				prefsEditor.commit();

				finish();
				break;
		}

		return true;
	}

	@Override
	@SuppressLint("ApplySharedPref")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The selection is read again because the editor may have changed it.
		selectedId = prefs.getString("protocol_selected", "");

		switch (requestCode) {
			case 1:
				// import
				if (resultCode == Activity.RESULT_OK && data.hasExtra("file_path")) {
					importPath = data.getStringExtra("file_path");

					if (importPath != null) {
						File f = new File(importPath);

						// The size is shown in whole kilobytes with a minimum of 1: 500 bytes
						// shows 1 and 5000 bytes shows 4.
						String body = getString(R.string.message_import, f.getName(), String.valueOf(f.length() < 1024 ? 1 : f.length() / 1024));
						AlertDialog.Builder dialog = new AlertDialog.Builder(this);
						dialog.setTitle(R.string.dialog_import);
						dialog.setMessage(body);

						dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// do nothing
							}
						});

						dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Starts the reader and the progress poller on separate threads
								// with cancelled cleared and progress at 0.
								showProgressDialog(Protocol.this, getString(R.string.dialog_import));
								new Thread(csvReader).start();
								cancelled = false;
								progressIndex = 0;
								new Thread(progressPoller).start();
							}
						});

						dialog.show();
					}
				}
				break;

			case 2:
				// returning from editor, filter or statistics
				if (prefs.getBoolean("reload_list", false) || resultCode == Activity.RESULT_OK) {
					if (prefs.getBoolean("reload_list", false)) {
						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("reload_list", false);
						prefsEditor.commit();
					}

					reloadList();
				}
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else {
			Intent intent;
			AlertDialog.Builder dialog;

			if (item.getItemId() == R.id.item_add) { // add
				long time = new Date().getTime();
				// Truncates the current time to the whole minute, e.g. 12:34:56.789 becomes
				// 12:34:00.000.
				time = (time - (time % 60000));

				saveScrollPosition(false);

				intent = new Intent(this, Edit.class);
				String rate = "";
				// A rate and a turnover of "0.0" are passed only when a project is stored in the
				// preferences.
				if (prefs.getString("project_id", "").length() > 0) {
					rate = prefs.getString("project_rate", "");
				}

				// Same 19-slot layout as openEditor; empty position and id slots open the editor
				// for a new entry starting and ending now, using the last chosen client, project
				// and activity.
				intent.putExtra("row", new String[]{
						"",
						"",
						prefs.getString("client_id", ""),
						prefs.getString("client_text", ""),
						prefs.getString("project_id", ""),
						prefs.getString("project_text", ""),
						prefs.getString("activity_id", ""),
						prefs.getString("activity_text", ""),
						String.valueOf(time),
						dateFormat.format(time),
						timeFormat.format(time),
						String.valueOf(time),
						dateFormat.format(time),
						timeFormat.format(time),
						"0:00",
						rate.length() > 0 ? rate : "",
						rate.length() > 0 ? "0.0" : "",
						"",
						""
				});

				startActivityForResult(intent, 2);
			} else if (item.getItemId() == R.id.item_filter) { // filter
				saveScrollPosition(false);

				intent = new Intent(this, Filter.class);
				startActivityForResult(intent, 2);
			} else if (item.getItemId() == R.id.item_statistics) { // statistics
				saveScrollPosition(false);

				intent = new Intent(this, Statistics.class);
				startActivityForResult(intent, 2);
			} else if (item.getItemId() == R.id.item_sort) { // sort
				String[] values = getResources().getStringArray(R.array.values_sort);

				String defaultSort = prefs.getString("sort", getString(R.string.default_sort));
				int selectedSort = 0;

				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(defaultSort)) {
						selectedSort = i;
					}
				}

				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dialog_sort);
				dialog.setSingleChoiceItems(R.array.entry_sort, selectedSort, new DialogInterface.OnClickListener() {
					@SuppressLint("ApplySharedPref")
					public void onClick(DialogInterface dialog, int which) {
						// Changing the sort order resets the scroll position to the top, because
						// the row order changes.
						saveScrollPosition(false);

						prefsEditor = prefs.edit();
						prefsEditor.putString("sort", values[which]);
						prefsEditor.commit();

						reloadList();
						dialog.dismiss();
					}
				});

				dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});

				dialog.show();
			} else if (item.getItemId() == R.id.item_rounded) { // rounding
				String[] values = getResources().getStringArray(R.array.values_rounded);

				String defaultRounding = prefs.getString("rounded", getString(R.string.default_rounded));
				int selectedRounding = 0;

				for (int i = 0; i < values.length; i++) {
					if (values[i].equals(defaultRounding)) {
						selectedRounding = i;
					}
				}

				dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dialog_rounded);
				dialog.setSingleChoiceItems(R.array.entry_rounded, selectedRounding, new DialogInterface.OnClickListener() {
					@SuppressLint("ApplySharedPref")
					public void onClick(DialogInterface dialog, int which) {
						prefsEditor = prefs.edit();
						prefsEditor.putString("rounded", values[which]);
						prefsEditor.commit();

						// Changing the rounding keeps the scroll position, because the same
						// entries stay in the same order.
						saveScrollPosition(true);
						reloadList();
						dialog.dismiss();
					}
				});

				dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});

				dialog.show();
			} else if (item.getItemId() == R.id.item_import || item.getItemId() == R.id.item_export) {
				// check premium
				if (helper.md5(getPackageName()).equals("edb83848d2766f5aa13f0febfb303df7") || helper.md5(getPackageName()).equals("b099451ab6a4ca0db95ed4c0dfe0364b")) {
					if (prefs.getBoolean("permission", true)) {
						// check if external storage is available
						if (helper.isExternalStorageMounted()) {
							if (item.getItemId() == R.id.item_import) { // import
								// Creates the CSV folder if needed and opens the file picker
								// there, limited to .csv files; request code 1 leads to the import
								// confirmation.
								File dir = new File(storageDir + "/CSV");
								if (!dir.exists()) {
									dir.mkdirs();
								}

								Intent filemanagerIntent = new Intent(this, Filemanager.class);
								filemanagerIntent.putExtra("file_path", storageDir + "/CSV");
								ArrayList<String> extensions = new ArrayList<String>();
								extensions.add(".csv");
								filemanagerIntent.putExtra("accepted_file_extensions", extensions);
								startActivityForResult(filemanagerIntent, 1);
							} else if (item.getItemId() == R.id.item_export) { // export
								intent = new Intent(this, Export.class);

								// Export gets the footer texts as they are currently shown.
								intent.putExtra("net", tvTotalNetto.getText().toString());
								intent.putExtra("pause", tvTotalPause.getText().toString());
								intent.putExtra("turnover", tvTotalTurnover.getText().toString());

								startActivity(intent);
							}
						} else {
							Toast.makeText(this, R.string.toast_importexport_nostorage, Toast.LENGTH_LONG).show();
						}
					} else {
						helper.showPermissionWarning(this, darkTheme);
					}
				} else {
					dialog = new AlertDialog.Builder(this);
					dialog.setTitle(R.string.dialog_free);
					dialog.setView(LayoutInflater.from(this).inflate(R.layout.dialog_free, null));
					dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					final AlertDialog d = dialog.create();
					d.show();

					// set appearance of market button
					Button btnMarketSearch = d.findViewById(R.id.button_market);

					if (btnMarketSearch != null) {
						btnMarketSearch.setText(getResources().getString(R.string.button_market));
						btnMarketSearch.setOnClickListener(new View.OnClickListener() {
							public void onClick(View view) {
								boolean result = false;

								try {
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.url_pro_market))));
									result = true;
								} catch (Exception e) {
									// do nothing
								}

								if (!result) {
									Toast.makeText(Protocol.this, getResources().getString(R.string.toast_market), Toast.LENGTH_LONG).show();
								}

								d.dismiss();
							}
						});
					}
				}
			} else if (item.getItemId() == R.id.item_delete) { // delete entries
				dialog = new AlertDialog.Builder(this);
				dialog.setIcon(darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
				dialog.setTitle(R.string.dialog_delete);
				dialog.setMessage(R.string.message_delete2);

				dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				});

				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SQLiteDatabase db = null;

						try {
							db = openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
							// Deletes exactly the entries the list shows by reusing the filter and
							// joins in a subquery on _id.
							db.execSQL("DELETE FROM Data WHERE _id IN (SELECT a._id AS _id FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + filterClause + ")");

							Toast.makeText(Protocol.this, R.string.toast_entries_deleted, Toast.LENGTH_LONG).show();
							helper.saveProtocol(Protocol.this, "");
							saveScrollPosition(false);
							reloadList();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(Protocol.this, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG).show();
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
				});

				dialog.show();
			} else if (item.getItemId() == R.id.item_help) { // help
				intent = new Intent(this, Help.class);
				intent.putExtra("site", "protocol");
				startActivity(intent);
			}
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the overflow item.
			menu.performIdentifierAction(R.id.item_more, 0);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Leaving the foreground stops any running import and the progress poller.
		cancelled = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a running rowLoader from adding further rows.
		destroyed = true;
		helper.saveProtocol(this, "");
	}

	/**
	 * Resets paging, totals and the list, rebuilds the SQL fragments from the sort, rounding and
	 * duration preferences and the filters, updates the filter and rounding label, then starts the
	 * count, row and totals loaders.
	 */
	public final void reloadList() {
		startRounded = null;
		endRounded = null;
		currentDate = "";
		durationTotal = 0L;
		decimalDurationTotal = 0.0F;
		durationTotalPause = 0L;
		decimalDurationTotalPause = 0.0F;
		durationTotalNetto = 0L;
		decimalDurationTotalNetto = 0.0F;
		totalTurnover = null;
		totalCount = 0;
		loadedCount = 0;
		canLoadMore = true;
		scrollAnchor = 0;
		rows.clear();

		sortOrder = prefs.getString("sort", getString(R.string.default_sort));

		// rounding interval in minutes, 0 means no rounding
		double rounding = Float.parseFloat(prefs.getString("rounded", getString(R.string.default_rounded)));
		String roundingMillis;
		if (rounding == 0.0) {
			roundingMillis = "60000";
		} else {
			roundingMillis = String.valueOf(60000.0 * rounding);
		}

		durationFormat = defaultPrefs.getString("duration", getString(R.string.default_duration));

		roundedStartExpression = "(ROUND(a.start / " + roundingMillis + ") * " + roundingMillis + ")";
		roundedEndExpression = "(ROUND(a.end / " + roundingMillis + ") * " + roundingMillis + ")";
		durationExpression = "(" + roundedEndExpression + " - " + roundedStartExpression + ")";
		// Decimal hours to four places: 5 400 000 ms becomes 1.5.
		roundedDurationExpression = "(ROUND((" + roundedEndExpression + " - " + roundedStartExpression + ") / 3600000 * 10000) / 10000)";

		// The three filter variants differ only in the boolean flags given to buildFilterWhere.
		filterClause = helper.buildFilterWhere(this, true, true, true);
		dayFilterClause = helper.buildFilterWhere(this, false, false, true);
		activeFilter = helper.buildFilterWhere(this, true, true, false);

		// The label shows "filter", "rounded" or both, and is hidden when neither applies.
		if (activeFilter.length() == 0 && rounding == 0.0) {
			tvFilterRounded.setVisibility(View.GONE);
		} else {
			tvFilterRounded.setVisibility(View.VISIBLE);

			if (activeFilter.length() > 0 && rounding == 0.0) {
				tvFilterRounded.setText(R.string.textview_filter);
			} else if (activeFilter.length() == 0 && rounding != 0.0) {
				tvFilterRounded.setText(R.string.textview_rounded);
			} else if (activeFilter.length() > 0 && rounding != 0.0) {
				tvFilterRounded.setText(R.string.textview_filter_rounded);
			}
		}

		pbListLoading.setVisibility(View.VISIBLE);
		lvProtocol.setVisibility(View.GONE);
		lvProtocol.removeFooterView(listFooter);
		tvListEmpty.setVisibility(View.GONE);
		btnResetFilter.setVisibility(View.GONE);

		new Thread(countLoader).start();
		new Thread(rowLoader).start();

		tvTotalCount.setVisibility(View.GONE);
		pbTotalCount.setVisibility(View.VISIBLE);
		tvTotalDuration.setVisibility(View.GONE);
		pbTotalDuration.setVisibility(View.VISIBLE);
		tvTotalTurnover.setVisibility(View.GONE);
		pbTotalTurnover.setVisibility(View.VISIBLE);
		tvTotalPause.setVisibility(View.GONE);
		pbTotalPause.setVisibility(View.VISIBLE);
		tvTotalNetto.setVisibility(View.GONE);
		pbTotalNetto.setVisibility(View.VISIBLE);

		new Thread(totalsLoader).start();

		selectedId = prefs.getString("protocol_selected", "");
	}

	/**
	 * With record true it stores the first visible position and the pixel offset of the top child;
	 * with false it stores the top of the list. listUpdater restores these values after the first
	 * page loads.
	 */
	public final void saveScrollPosition(boolean record) {
		prefsEditor = prefs.edit();

		int listIndex;
		int listTop;

		if (record) {
			listIndex = lvProtocol.getFirstVisiblePosition();
			View v = lvProtocol.getChildAt(0);
			listTop = (v == null) ? 0 : v.getTop();
		} else {
			listIndex = 0;
			listTop = 0;
		}

		prefsEditor.putInt("protocol_index", listIndex);
		prefsEditor.putInt("protocol_top", listTop);
		prefsEditor.apply();
	}

	public final void openEditor(int position) {
		// The current position is kept only if the row is inside the part of the list loaded
		// before the first extra page; after a reload only the first page is loaded, so a later
		// position resets to the top.
		if (scrollAnchor == 0 || position <= scrollAnchor) {
			saveScrollPosition(true);
		} else {
			saveScrollPosition(false);
		}

		helper.saveProtocol(this, rows.get(position).get("_id"));

		// get current row values and send them to editor

		Intent intent = new Intent(this, Edit.class);

		// Slot 0 is the list position and slot 1 the entry id; a blank end date falls back to the
		// start date so the editor always gets a date.
		intent.putExtra("row", new String[]{
				String.valueOf(position),
				rows.get(position).get("_id"),
				rows.get(position).get("client_id"),
				rows.get(position).get("client"),
				rows.get(position).get("project_id"),
				rows.get(position).get("project"),
				rows.get(position).get("activity_id"),
				rows.get(position).get("activity"),
				rows.get(position).get("start"),
				rows.get(position).get("start_date"),
				rows.get(position).get("start_time"),
				rows.get(position).get("end"),
				(rows.get(position).get("end_date") != null && rows.get(position).get("end_date").length() > 0) ? rows.get(position).get("end_date") : rows.get(position).get("start_date"),
				rows.get(position).get("end_time"),
				rows.get(position).get("duration"),
				rows.get(position).get("rate"),
				rows.get(position).get("turnover"),
				rows.get(position).get("tags"),
				rows.get(position).get("notes")
		});

		startActivityForResult(intent, 2);
	}

	/**
	 * Returns column 0 of the first row, or null when the query fails, which includes an empty
	 * result because getString then throws.
	 */
	public String queryId(SQLiteDatabase db, String query) {
		String id;

		try {
			Cursor c = db.rawQuery(query, null);
			c.moveToFirst();

			id = c.getString(0);

			c.close();
		} catch (Exception e) {
			id = null;
		}

		return id;
	}

	/**
	 * Parameterized lookup that returns null for an empty result or any error.
	 */
	private String queryId(SQLiteDatabase db, String query, String[] args) {
		String id;

		try {
			Cursor c = db.rawQuery(query, args);
			c.moveToFirst();

			id = c.getCount() > 0 ? c.getString(0) : null;

			c.close();
		} catch (Exception e) {
			id = null;
		}

		return id;
	}

	/**
	 * Resolves the names to ids the same way csvImporter does, with the pause label giving -1, and
	 * returns false if any of them is missing. Stored start and end are truncated to the minute
	 * before the comparison, so a stored start at 10:00:42 matches an imported 10:00.
	 */
	public boolean entryExists(SQLiteDatabase db, String client, String project, String activity, String start, String end) {
		boolean result = false;

		Cursor cursor = null;

		try {
			String clientId = null;
			String projectId = null;
			String activityId = null;

			clientId = queryId(db, "SELECT _id FROM Client WHERE client = ? LIMIT 0, 1", new String[]{client});
			if (clientId != null) {
				projectId = queryId(db, "SELECT _id FROM Project WHERE project = ? AND client = ? LIMIT 0, 1", new String[]{project, clientId});
			}

			if (clientId != null && projectId != null) {
				if (activity.toLowerCase(Locale.getDefault()).equals(getString(R.string.textview_pause).toLowerCase(Locale.getDefault()))) {
					activityId = "-1";
				} else {
					activityId = queryId(db, "SELECT _id FROM Activity WHERE activity = ? AND project = ? AND client = ? LIMIT 0, 1", new String[]{activity, projectId, clientId});
				}
			}

			if (clientId != null && projectId != null && activityId != null) {
				cursor = db.rawQuery("SELECT * FROM Data WHERE client = ?" +
						" AND project = ? AND activity = ?" +
						" AND (start - (start % 60000)) = CAST(? AS INTEGER) AND (end - (end % 60000)) = CAST(? AS INTEGER)" +
						" LIMIT 0, 1", new String[]{clientId, projectId, activityId, start, end});

				if (cursor.getCount() > 0) {
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	/**
	 * Returns null for an empty token, an undetected format, or text that does not round-trip
	 * exactly through the detected pattern.
	 */
	public static Date parseDate(Protocol protocol, String token) {
		Date date = null;

		if (token.length() != 0 && protocol.dateFormatIndex != -1) {
			try {
				Date test = protocol.dateFormats[protocol.dateFormatIndex].parse(token);
				if ((test != null) && (protocol.dateFormats[protocol.dateFormatIndex].format(test).equals(token))) {
					date = protocol.dateFormats[protocol.dateFormatIndex].parse(token);
				}
			} catch (ParseException e) {
				// do nothing
			}
		}

		return date;
	}

	/**
	 * Same round-trip rule as parseDate, using the detected time pattern.
	 */
	public static Date parseTime(Protocol protocol, String token) {
		Date date = null;

		if (token.length() != 0 && protocol.timeFormatIndex != -1) {
			try {
				Date test = protocol.timeFormats[protocol.timeFormatIndex].parse(token);
				if ((test != null) && (protocol.timeFormats[protocol.timeFormatIndex].format(test).equals(token))) {
					date = protocol.timeFormats[protocol.timeFormatIndex].parse(token);
				}
			} catch (ParseException e) {
				// do nothing
			}
		}

		return date;
	}

	public static void callOpenEditor(Protocol protocol, int position) {
		protocol.openEditor(position);
	}

	public static void callSaveScrollPosition(Protocol protocol, boolean record) {
		protocol.saveScrollPosition(record);
	}

	/**
	 * Builds the horizontal import progress dialog; the cancel button and back-cancel are handled
	 * by the helper listener classes.
	 */
	public static void showProgressDialog(Protocol protocol, String message) {
		protocol.progressDialog = new ProgressDialog(protocol);
		protocol.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		protocol.progressDialog.setCancelable(true);
		protocol.progressDialog.setTitle(message);
		protocol.progressDialog.setMessage("");
		protocol.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, protocol.getString(R.string.button_cancel), new ProtocolCancelClickListener(protocol));
		protocol.progressDialog.setOnCancelListener(new ProtocolCancelListener(protocol));
		protocol.progressDialog.show();
	}

	/**
	 * Posts the toast to the UI thread so worker threads can call it.
	 */
	public static void showToast(Protocol protocol, String message) {
		protocol.runOnUiThread(new ProtocolToastRunnable(protocol, message));
	}
}
