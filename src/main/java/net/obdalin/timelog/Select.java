/*
 * Shows a searchable list of clients, projects, activities or tags from the app's SQLite database,
 * as chosen by the string array in the launching intent's "row" extra. onCreate reads that array
 * and calls loadList, which builds a query, copies each row into a map in items, mirrors items
 * into shownItems and binds a RowAdapter whose filter narrows shownItems to the search text.
 * Tapping a row either stores the choice in the "prefs" shared preferences through saveSelection,
 * returns it as the activity result, or, for tags and in mode 3, toggles its ID in checkedIds,
 * which the OK menu item joins with semicolons. The edit dialog and the context menu add, rename,
 * delete, archive or reactivate rows, set the "reload_list" flag and then reload the list.
 */
package net.obdalin.timelog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.TimeLogHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import net.obdalin.timelog.free.R;

/**
 * The list code, the adapter, the dialogs and the menus share state through these public fields,
 * so any of them may change a field that another reads later.
 */
public class Select extends AppCompatActivity {
	
	/**
	 * Created at the start of onCreate, before super.onCreate, and used for the theme, the
	 * language, the number symbols and most of the single-statement database work.
	 */
	public TimeLogHelper dbHelper; 
	public SharedPreferences prefs;
	public SharedPreferences.Editor prefsEditor;
	/**
	 * Replaced on each loadList that finds rows; it stays null until the first non-empty load,
	 * which is why the search and reload code checks it before use.
	 */
	public RowAdapter adapter;
	public SearchView searchView;
	public MenuItem searchItem;
	public Menu optionsMenu;
	/**
	 * Built lazily by RowAdapter.getFilter and kept here; onContextItemSelected sets it to null so
	 * the next getFilter call builds a new one.
	 */
	public Filter filter;
	/**
	 * Point at the fields of the most recently opened edit dialog; the positive button, the adopt
	 * picker and the rate watcher read them through these fields.
	 */
	public EditText nameInput, rateInput;
	public TextView emptyView;
	public ListView listView;
	/**
	 * Kept as a field so that onDestroy can close a cursor left open when loadList fails before
	 * its own close call.
	 */
	public Cursor cursor = null;
	/**
	 * IDs ticked when checkboxes are shown, stored as the same strings as the "_id" map values;
	 * loadList adds preset IDs here but never clears the list, so ticks survive a reload.
	 */
	public ArrayList<String> checkedIds = new ArrayList<>();
	/**
	 * The complete rows from the last load; each map holds "_id", one name key for the type
	 * ("client", "project", "activity" or "tag"), usually "archive", and for projects outside mode
	 * 3 also "rate" and "rate_value".
	 */
	public ArrayList<HashMap<String, String>> items = new ArrayList<>();
	/**
	 * The rows the adapter actually binds: a copy of items after a load, then the subset chosen by
	 * the search filter.
	 */
	public ArrayList<HashMap<String, String>> shownItems = new ArrayList<>();
	/* [0] list type (1 client, 2 project, 3 activity, 4 tag), [1] mode, [2]-[4] selected names, [5]-[8] selected IDs */
	public String[] rowData;
	/**
	 * Both use two decimals with symbols from dbHelper; moneyFormat groups thousands for display
	 * and rateFormat does not, so with a period as decimal mark and a comma for grouping, 1234.5
	 * shows as "1,234.50" and is edited as "1234.50".
	 */
	public DecimalFormat moneyFormat, rateFormat;
	/**
	 * showArchived comes from the default preference "showarchive" and decides whether archived
	 * clients and projects appear; darkTheme picks the dark or light row and icon drawables.
	 */
	public boolean showArchived, darkTheme;
	
	/* ### VIEW LIST FUNCTIONS ### */
	
	public final void loadList(boolean autoShowNewDialog) {
		
		// Rebuilds items for the list type in rowData[0], switches between the list and the empty
		// view, and presets checkboxes where they show; without a type nothing happens.
		if (rowData[0] != null) {
			
			// Trailing condition used by the project and activity queries; it begins with AND, so
			// it must follow an existing WHERE condition, and IS NOT 1 also keeps rows whose
			// archive is NULL.
			String archive = "";
			
			if (showArchived == false) {
				archive = "AND a.archive IS NOT 1 AND b.archive IS NOT 1 ";
			}
			
			SQLiteDatabase db = null;
			
			try {
				
				// Each load opens its own connection, which the finally block closes whether or
				// not the query succeeds.
				db = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
				String cursorQuery = "";
				
				if (Integer.parseInt(rowData[0]) == 1) {
					// The third column turns a NULL archive into '0', so the adapter and context
					// menu can compare the value against "0".
					cursorQuery = "SELECT a._id, a.client, (CASE WHEN a.archive IS NOT NULL THEN a.archive ELSE '0' END) FROM Client a "
							+ (showArchived == false ? "WHERE (a.archive IS NOT 1) " : "");
					// Mode 3 groups clients by name, so clients sharing a name collapse into one
					// row carrying the _id of one of them.
					if (Integer.parseInt(rowData[1]) != 3) {
						cursorQuery += "ORDER BY a.client";
					} else {
						cursorQuery += "GROUP BY a.client ORDER BY a.client";
					}
				}
				
				if (Integer.parseInt(rowData[0]) == 2) {
					// A NULL rate becomes an empty string, and the last column reports 1 when the
					// owning client is archived, 2 when only the project is, else 0; a project of
					// an archived client reads 1 even if the project itself is archived.
					cursorQuery = "SELECT b._id, b.project, (CASE WHEN b.rate IS NOT NULL THEN b.rate ELSE '' END), "
							+ "(CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Project b JOIN Client a "
							+ "ON (b.client = a._id) ";
					if (Integer.parseInt(rowData[1]) != 3) {
						// Outside mode 3 only the projects of the client whose ID is in rowData[5]
						// are listed; mode 3 lists projects across all clients, one row per
						// distinct name.
						cursorQuery += " WHERE a._id = " + sqlString(rowData[5]) + " " + archive + "ORDER BY b.project";
					} else {
						cursorQuery += (showArchived == false ? "WHERE a.archive IS NOT 1 AND b.archive IS NOT 1 " : "")
								+ "GROUP BY b.project ORDER BY b.project";
					}
				}
				
				if (Integer.parseInt(rowData[0]) == 3) {
					// Activities join their client and project so the archive flags of both can be
					// checked; the final WHERE is completed by the branch below.
					cursorQuery = "SELECT c._id, c.activity, "
							+ "(CASE WHEN a.archive == 1 THEN 1 WHEN b.archive == 1 THEN 2 ELSE '0' END) FROM Activity c JOIN Client a ON (c.client = a._id) "
							+ "JOIN Project b ON (c.project = b._id) WHERE ";
					if (Integer.parseInt(rowData[1]) != 3) {
						// Outside mode 3 the list holds the activities of the project in
						// rowData[6]; in mode 3 the condition c._id > -1 gives the archive clause
						// something to follow, and grouping leaves one row per distinct name.
						cursorQuery += "b._id = " + sqlString(rowData[6]) + " " + archive + "ORDER BY c.activity";
					} else {
						cursorQuery += "c._id > -1 " + archive + "GROUP BY c.activity ORDER BY c.activity";
					}
				}
				
				if (Integer.parseInt(rowData[0]) == 4) {
					// Tags have no archive state, so this query ignores showArchived.
					cursorQuery = "SELECT _id, tag FROM Tag WHERE _id > -1 ORDER BY tag";
				}
				
				// Every branch ends with an ORDER BY term, so the appended COLLATE NOCASE makes
				// that sort ignore case, placing "apple" before "Banana".
				cursor = db.rawQuery(cursorQuery + " COLLATE NOCASE", null);
				cursor.moveToFirst();
				
				// items is emptied before refilling; shownItems is refilled from it further down,
				// after the adapter is bound.
				items.clear();
				
				if (cursor != null && cursor.getCount() != 0) {
					
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
					
					// After moveToFirst on a cursor with rows this is true, so the do-while starts
					// at the first row and visits each row once.
					if (cursor.isFirst()) {
						
						// Outside mode 1 the activity list starts with a pseudo row of ID "-1"
						// labelled with the pause string; it has no "archive" key and gets gray
						// styling and no context menu.
						if (Integer.parseInt(rowData[0]) == 3 && Integer.parseInt(rowData[1]) != 1) {
							HashMap<String, String> map = new HashMap<>();
							map.put("_id", "-1");
							map.put("activity", getString(R.string.textview_pause));
							items.add(map);
						}
						
						// In mode 3 the tag list starts with a "-1" pseudo row labelled with the
						// without-tags string, so that case can be ticked like a tag.
						if (Integer.parseInt(rowData[0]) == 4 && Integer.parseInt(rowData[1]) == 3) {
							HashMap<String, String> map = new HashMap<>();
							map.put("_id", "-1");
							map.put("tag", getString(R.string.textview_without_tags));
							items.add(map);
						}
						
						do {
							HashMap<String, String> map = new HashMap<>();
							map.put("_id", cursor.getString(0));
							if (Integer.parseInt(rowData[0]) == 1) {
								map.put("client", cursor.getString(1));
								map.put("archive", cursor.getString(2));
							}
							if (Integer.parseInt(rowData[0]) == 2) {
								map.put("project", cursor.getString(1));
								// Mode 3 project maps get no rate keys because grouped rows may
								// come from projects with different rates.
								if (Integer.parseInt(rowData[1]) != 3) {
									if (cursor.getString(2).length() > 0) {
										// The stored rate text is parsed and formatted for
										// display, so "12.5" shows as "12.50", while rate_value
										// keeps the raw text for editing, saving and returning.
										map.put("rate", moneyFormat.format(Float.valueOf(cursor.getString(2))));
										map.put("rate_value", cursor.getString(2));
									} else {
										map.put("rate", "");
										map.put("rate_value", "");
									}
								}
								map.put("archive", cursor.getString(3));
							}
							if (Integer.parseInt(rowData[0]) == 3) {
								map.put("activity", cursor.getString(1));
								map.put("archive", cursor.getString(2));
							}
							if (Integer.parseInt(rowData[0]) == 4) {
								map.put("tag", cursor.getString(1));
							}
							items.add(map);
						} while (cursor.moveToNext());
						
					}
					
					if (items.size() != 0) {
						// Every adapter binds shownItems rather than items, so filtering only
						// changes what is shown; the from and to arrays map "_id" and the type's
						// name key onto the row layout's text views.
						if (Integer.parseInt(rowData[0]) == 1) {
							adapter = new RowAdapter(this, shownItems, R.layout.select_client,
									new String[] { "_id", "client" }, new int[] { R.id.textview_id, R.id.textview_client });
						}
						if (Integer.parseInt(rowData[0]) == 2) {
							adapter = new RowAdapter(this, shownItems, R.layout.select_project,
									new String[] { "_id", "project", "rate" }, new int[] { R.id.textview_id, R.id.textview_project, R.id.textview_rate });
						}
						if (Integer.parseInt(rowData[0]) == 3) {
							adapter = new RowAdapter(this, shownItems, R.layout.select_activity,
									new String[] { "_id", "activity" }, new int[] { R.id.textview_id, R.id.textview_activity });
						}
						if (Integer.parseInt(rowData[0]) == 4) {
							adapter = new RowAdapter(this, shownItems, R.layout.select_tags,
									new String[] { "_id", "tag" }, new int[] { R.id.textview_id, R.id.textview_tag });
						}
						listView.setAdapter(adapter);
					} else {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
					
				} else {
					
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
					
				}
				
				// Refilled after binding; notifyDataSetChanged makes the list show it, and after
				// an empty load the previous adapter is notified of an empty shownItems.
				shownItems.clear();
				shownItems.addAll(items);
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				
				// Where checkboxes show, the preset IDs for this type, taken from rowData[5] to
				// rowData[8] and separated by ";", are ticked; "3;7" ticks the rows whose _id is 3
				// or 7, and already present IDs are not added twice.
				if ((Integer.parseInt(rowData[0]) == 4 || Integer.parseInt(rowData[1]) == 3) && items.size() > 0) {
					
					String[] IDs = null;
					
					if (Integer.parseInt(rowData[0]) == 1) IDs = rowData[5].split(";");
					if (Integer.parseInt(rowData[0]) == 2) IDs = rowData[6].split(";");
					if (Integer.parseInt(rowData[0]) == 3) IDs = rowData[7].split(";");
					if (Integer.parseInt(rowData[0]) == 4) IDs = rowData[8].split(";");
					
					if (IDs != null) {
						for (int x = 0; x <= listView.getCount() - 1; x++) {
							if (Arrays.asList(IDs).contains(items.get(x).get("_id")) && !checkedIds.contains(items.get(x).get("_id"))) {
								checkedIds.add(items.get(x).get("_id"));
							}
						}
					}
					
				}
				
				// An empty result opens the add dialog at once unless in mode 3; the count is that
				// of the database rows, so the pause or without-tags pseudo rows do not count.
				if (autoShowNewDialog == true && cursor.getCount() == 0 && Integer.parseInt(rowData[1]) != 3) showEditDialog(Integer.parseInt(rowData[0]), 0, "", "", "");
				
				// Closed on the success path; after an exception the field still holds the cursor
				// and onDestroy closes it.
				cursor.close();
				
			} catch (Exception e) {
				
				// A failure is only logged, so the views keep whatever state the code reached
				// before it.
				e.printStackTrace();
				
			} finally {
				
				if (db != null) db.close();
				
			}
			
		}
		
	}
	
	/* ### VIEW LIST ADAPTER ### */
	
	public class RowAdapter extends SimpleAdapter implements Filterable {
		
		/**
		 * Plain SimpleAdapter binding; the subclass adds the shared filter and per-row styling.
		 */
		public RowAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public Filter getFilter() {
			// Built once and reused; the filter reads the activity's items and rowData fields, so
			// it always filters the latest loaded rows.
			if (filter == null) {
				filter = new Filter() {
					@Override
					public FilterResults performFiltering(CharSequence constraint) {
						FilterResults results = new FilterResults();
						if (constraint == null || constraint.length() == 0) {
							results.values = items;
							results.count = items.size();
						} else {
							ArrayList<HashMap<String, String>> filterResultsData = new ArrayList<>();
							String itemText = "";
							for (int i = 0; i < items.size(); i++) {
								if (Integer.parseInt(rowData[0]) == 1) {
									itemText = items.get(i).get("client");
								}
								if (Integer.parseInt(rowData[0]) == 2) {
									itemText = items.get(i).get("project");
								}
								if (Integer.parseInt(rowData[0]) == 3) {
									itemText = items.get(i).get("activity");
								}
								if (Integer.parseInt(rowData[0]) == 4) {
									itemText = items.get(i).get("tag");
								}
								// Pseudo rows are matched by their label like any other row, and a
								// map without the name key is skipped by the null check.
								if (itemText != null && itemText.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
									filterResultsData.add(items.get(i));
								}
							}
							results.values = filterResultsData;
							results.count = filterResultsData.size();
						}
						return results;
					}
					@SuppressWarnings("unchecked")
					@Override
					public void publishResults(CharSequence constraint, FilterResults results) {
						// shownItems is cleared before copying, which is fine when results.values
						// is items itself, because items is a different list from shownItems.
						ArrayList<HashMap<String, String>> filterResultsData = (ArrayList<HashMap<String, String>>) results.values;
						shownItems.clear();
						shownItems.addAll(filterResultsData);
						notifyDataSetChanged();
					}
				};
			}
			return filter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Views are recycled, so every branch below sets the checkbox, both backgrounds and
			// the checkbox visibility explicitly to clear what a reused row showed before.
			View v = super.getView(position, convertView, parent);
			int backgroundId = 0;
			
			CheckBox cb = v.findViewById(R.id.checkbox);
			
			if (rowData[0].equals("4") || rowData[1].equals("3")) {
				// The checkbox state comes from checkedIds by the row's ID, not from the recycled
				// view.
				cb.setChecked(checkedIds.indexOf(getItemField(position, "_id")) > -1);
			}
			
			// The current selection is matched by name: rowData[2] to rowData[4] hold the selected
			// client, project and activity names, so a client list with rowData[2] "Acme"
			// highlights the row named "Acme".
			if (rowData[0].equals("1") && rowData[2].equals(getItemField(position, "client"))) {
				backgroundId = darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light;
			} else if (rowData[0].equals("2") && rowData[3].equals(getItemField(position, "project"))) {
				backgroundId = darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light;
			} else if (rowData[0].equals("3") && rowData[4].equals(getItemField(position, "activity"))) {
				backgroundId = darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light;
			} else if ((rowData[0].equals("4") || rowData[1].equals("3")) && cb.isChecked()) {
				backgroundId = darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light;
			} else {
				if ((rowData[0].equals("3") || rowData[0].equals("4")) && getItemField(position, "_id") != null && getItemField(position, "_id").equals("-1")) {
					backgroundId = darkTheme ? R.drawable.row_gray_dark : R.drawable.row_gray_light;
				} else {
					backgroundId = R.drawable.row_normal;
				}
			}
			
			v.setBackgroundResource(backgroundId);
			
			if (rowData[0].equals("1") || rowData[0].equals("2") || rowData[0].equals("3")) {
				// Archive values "1" (client archived) and "2" (project archived) mark the inner
				// layout with the archive drawable, drawn on top of the row background; any other
				// value clears it.
				if (getItemField(position, "archive") != null && (getItemField(position, "archive").equals("1") || getItemField(position, "archive").equals("2"))) {
					v.findViewById(R.id.linearlayout_row).setBackgroundResource(darkTheme ? R.drawable.archive_dark : R.drawable.archive_light);
				} else v.findViewById(R.id.linearlayout_row).setBackgroundResource(0);
			}
			
			if (rowData[0].equals("4") || rowData[1].equals("3")) {
				v.findViewById(R.id.checkbox).setVisibility(View.VISIBLE);
			} else v.findViewById(R.id.checkbox).setVisibility(View.GONE);
			
			return v;
			
		}
		
	}
	
	/**
	 * Maps a visible position to its full map: the map shown at that position is looked up in
	 * items, and since HashMap equality compares contents, the first map with equal contents is
	 * used; positions therefore refer to the filtered list.
	 */
	public final String getItemField(int position, String key) {
		return items.get(items.indexOf(listView.getItemAtPosition(position))).get(key);
	}
	
	/**
	 * Quotes a value for inline SQL, doubling embedded quotes so "O'Neil" becomes 'O''Neil';
	 * String.valueOf turns a null into the text "null" first.
	 */
	private static String sqlString(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/* ### SHOW ADD/EDIT DIALOG FUNCTION ### */
	
	@SuppressLint("InflateParams")
	public final void showEditDialog(final int type, final int mode, final String id, final String name, final String rate) {
		
		// type is the list type 1 to 4 and mode 0 adds or 1 edits; for edits id, name and rate
		// prefill the dialog and serve for the unchanged check and the duplicate checks.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View dialogView = null;
		LayoutInflater inflater = getLayoutInflater();
		
		if (type == 1) {
			if (mode == 0) builder.setTitle(R.string.dialog_client_add);
			if (mode == 1) builder.setTitle(R.string.dialog_client_edit);
			dialogView = inflater.inflate(R.layout.dialog_client, null);
		} else if (type == 2) {
			if (mode == 0) builder.setTitle(R.string.dialog_project_add);
			if (mode == 1) builder.setTitle(R.string.dialog_project_edit);
			dialogView = inflater.inflate(R.layout.dialog_project, null);
		} else if (type == 3) {
			if (mode == 0) builder.setTitle(R.string.dialog_activity_add);
			if (mode == 1) builder.setTitle(R.string.dialog_activity_edit);
			dialogView = inflater.inflate(R.layout.dialog_activity, null);
		} else if (type == 4) {
			if (mode == 0) builder.setTitle(R.string.dialog_tag_add);
			if (mode == 1) builder.setTitle(R.string.dialog_tag_edit);
			dialogView = inflater.inflate(R.layout.dialog_tag, null);
		}
		
		if (type == 1 || type == 2 || type == 3 || type == 4) {
			// The name field is stored in the activity field so the positive button and the adopt
			// picker can read it; the second watcher clears a shown error as soon as the text
			// changes again.
			nameInput = dialogView.findViewById(R.id.edittext_edit1);
			nameInput.addTextChangedListener(dbHelper.quoteFilter);
			nameInput.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					if (nameInput.getError() != null) nameInput.setError(null);
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				@Override
				public void afterTextChanged(Editable s) {
				}
			});
			nameInput.setText(name);
			nameInput.setFocusableInTouchMode(true);
			nameInput.requestFocus();
		}
		
		if (type == 2) {
			rateInput = dialogView.findViewById(R.id.edittext_edit2);
			// The rate field holds at most seven characters, so "9999.99" fits.
			rateInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
			// An existing rate is reformatted for editing, so a stored "12.5" opens as "12.50"
			// with a period decimal mark.
			String rateEdit = rate.length() > 0 ? rateFormat.format(Float.valueOf(rate)) : "";
			rateInput.setText(rateEdit);
			/* Allow a single decimal separator with at most two decimals, otherwise restore the previous text */
			rateInput.addTextChangedListener(new TextWatcher() {
				// previous starts as the preset text; "12.345" is rejected because ".345" is four
				// characters long, and "1.2,3" because it has two separators, and either restores
				// previous.
				public String previous = rateInput.getText().toString();
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					String input = s.toString();
					int countPeriod = input.replaceAll("[^.]", "").length();
					int countComma = input.replaceAll("[^,]", "").length();
					int allowedCountPeriod = 1;
					int allowedPrecision = 3;
					if (countPeriod + countComma > allowedCountPeriod || (input.contains(".") && input.substring(input.indexOf(".")).length() > allowedPrecision) ||
							(input.contains(",") && input.substring(input.indexOf(",")).length() > allowedPrecision)) {
						s = previous;
						// Setting the text fires this watcher again with previous, which passes
						// the check and leaves previous unchanged.
						rateInput.setText(s);
					} else {
						previous = s.toString();
					}
				}
				public void afterTextChanged(Editable s) {
				}
			});
		}
		
		if (type == 2 || type == 3) {
			final ImageButton adoptButton = dialogView.findViewById(R.id.button_adopt);
			// The adopt button is enabled only when at least one project exists, or for activities
			// one whose _id is not -1.
			adoptButton.setEnabled(dbHelper.hasRows(this, "SELECT * FROM " + (type == 2 ? "Project" : "Activity WHERE _id != -1") + " LIMIT 0, 1"));
			adoptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SQLiteDatabase db = null;
					Cursor adoptCursor = null;
					final ArrayList<String> listItems = new ArrayList<>();
					try {
						db = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
						// The picker lists distinct names across all clients, filtered by archive
						// state like the lists; choosing one only fills the name field and copies
						// no rate.
						if (type == 2) adoptCursor = db.rawQuery("SELECT b.project FROM Project b JOIN Client a ON (b.client = a._id) "
								+ (showArchived == false ? "WHERE a.archive IS NOT 1 AND b.archive IS NOT 1 " : "")
								+ "GROUP BY b.project ORDER BY b.project COLLATE NOCASE", null);
						if (type == 3) adoptCursor = db.rawQuery("SELECT c.activity FROM Activity c JOIN Client a ON (c.client = a._id) "
								+ "JOIN Project b ON (c.project = b._id) WHERE c._id > -1 " + (showArchived == false ? "AND a.archive IS NOT 1 AND b.archive " +
								"IS NOT 1 " : "") + "GROUP BY c.activity ORDER BY c.activity COLLATE NOCASE", null);
						adoptCursor.moveToFirst();
						if (adoptCursor.getCount() != 0) {
							if (adoptCursor.isFirst()) {
								do {
									listItems.add(adoptCursor.getString(0));
								} while (adoptCursor.moveToNext());
							}
						}
						// On failure the catch block closes the cursor instead, and the picker
						// opens with whatever names were read.
						adoptCursor.close();
					} catch (Exception e) {
						e.printStackTrace();
						if (adoptCursor != null) adoptCursor.close();
					} finally {
						if (db != null) db.close();
					}
					final CharSequence[] names = listItems.toArray(new CharSequence[listItems.size()]);
					AlertDialog.Builder dialog = new AlertDialog.Builder(Select.this);
					dialog.setTitle(type == 2 ? R.string.dialog_project_adopt : R.string.dialog_activity_adopt);
					dialog.setItems(names, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							nameInput.setText(listItems.get(which));
						}
					});
					dialog.show();
				}
			});
		}
		
		builder.setView(dialogView);
		builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The empty listener is replaced after show on the button itself, which keeps the dialog
		// open when validation fails; each successful branch dismisses it explicitly.
		builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		final AlertDialog dialog = builder.create();
		
		// Asks for the soft keyboard as the dialog opens, matching the focus request on the name
		// field.
		if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		
		// getButton only returns the button once the dialog is shown, so this must stay after
		// show.
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// The name is trimmed, so "  Design " is saved and checked as "Design"; an empty
				// result triggers the type's empty-name error.
				String input = nameInput.getText().toString().trim();
				// A comma is stored as a period, so "7,5" is saved as "7.5". A lone separator is no
				// number and leaves the rate empty.
				String rateInputText = (type == 2 ? rateInput.getText().toString().replace(",", ".") : "");
				if (rateInputText.equals(".")) rateInputText = "";
				
				// An edit with the same name and rate text closes without touching the database.
				if (mode == 1 && input.equals(name) && rateInputText.equals(rate)) {
					
					dialog.dismiss();
					
				} else {
					
					prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
					
					// Client names must be non-empty and unique regardless of case; after the
					// insert the new _id is looked up by exact name.
					if (type == 1) {
						if (input.length() > 0) {
							if (mode == 0) {
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Client WHERE client = " + sqlString(input) + " COLLATE NOCASE LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "INSERT INTO Client (client) VALUES (" + sqlString(input) + ");");
									dialog.dismiss();
									String newId = dbHelper.querySingleString(Select.this, "SELECT _id FROM Client WHERE client = " + sqlString(input) + " LIMIT 0, 1");
									// Mode 1 stores the new client as the saved selection, mode 2
									// returns [id, name] as the result, and any other mode returns
									// before finish, leaving the activity open.
									if (Integer.parseInt(rowData[1]) == 1) {
										saveSelection(Select.this, type, newId, input, "");	
									} else if (Integer.parseInt(rowData[1]) == 2) {
										Intent returnIntent = new Intent();
										String[] resultRow = { newId, input };
										returnIntent.putExtra("row", resultRow);
										setResult(RESULT_OK, returnIntent);
									} else {
										return;
									}
									finish();
								} else {
									// The error names whether the clashing client is archived,
									// since an archived one may be hidden from the list.
									if (!dbHelper.hasRows(Select.this, "SELECT * FROM Client WHERE client = " + sqlString(input) + " COLLATE NOCASE AND archive = 1 LIMIT 0, 1")) {
										nameInput.setError(getString(R.string.toast_client_exists));
									} else {
										nameInput.setError(getString(R.string.toast_client_exists_archive));
									}
								}
							} else if (mode == 1) {
								// A rename excludes its own _id from the duplicate check, so
								// changing only the case of a name passes.
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Client WHERE client = " + sqlString(input) + " COLLATE NOCASE AND " +
										"_id <> " + sqlString(id) + " LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "UPDATE Client SET client = " + sqlString(input) + " WHERE _id = " + id + ";");
									dialog.dismiss();
									prefsEditor = prefs.edit();
									// If the renamed client is the saved one, its stored name is
									// updated too; reload_list is set either way and the list is
									// reloaded in place.
									if (id.equals(prefs.getString("client_id", ""))) {
										prefsEditor.putString("client_text", input);
									}
									prefsEditor.putBoolean("reload_list", true);
									prefsEditor.apply();
									loadList(true);
								} else {
									if (!dbHelper.hasRows(Select.this, "SELECT * FROM Client WHERE client = " + sqlString(input) + " COLLATE NOCASE AND archive = 1 LIMIT 0, 1")) {
										nameInput.setError(getString(R.string.toast_client_exists));
									} else {
										nameInput.setError(getString(R.string.toast_client_exists_archive));
									}
								}
							}
						} else {
							nameInput.setError(getString(R.string.toast_client_empty));
						}
					} else if (type == 2) {
						if (input.length() > 0) {
							if (mode == 0) {
								// Project names are unique per client (rowData[5]) regardless of
								// case; the rate is stored as text and may be empty.
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Project WHERE project = " + sqlString(input) + " COLLATE NOCASE AND " +
										"client = " + sqlString(rowData[5]) + " LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "INSERT INTO Project (project, client, rate) VALUES (" + sqlString(input) + ", "
											+ sqlString(rowData[5]) + ", " + sqlString(rateInputText) + ");");
									dialog.dismiss();
									// The new project is found by name, client and rate; mode 2
									// returns [id, name, rate] so the caller receives the rate as
									// well.
									String newId = dbHelper.querySingleString(Select.this, "SELECT _id FROM Project WHERE project = " + sqlString(input) +
											" AND client = " + sqlString(rowData[5]) + " AND rate = " + sqlString(rateInputText) + " LIMIT 0, 1");
									if (Integer.parseInt(rowData[1]) == 1) {
										saveSelection(Select.this, type, newId, input, rateInputText);
									} else if (Integer.parseInt(rowData[1]) == 2) {
										Intent returnIntent = new Intent();
										String[] resultRow = { newId, input, rateInputText };
										returnIntent.putExtra("row", resultRow);
										setResult(RESULT_OK, returnIntent);
									} else {
										return;
									}
									finish();
								} else {
									if (!dbHelper.hasRows(Select.this, "SELECT * FROM Project WHERE project = " + sqlString(input) + " COLLATE NOCASE AND " +
											"client = " + sqlString(rowData[5]) + " AND archive = 1 LIMIT 0, 1")) {
										nameInput.setError(getString(R.string.toast_project_exists));
									} else {
										nameInput.setError(getString(R.string.toast_project_exists_archive));
									}
								}
							} else if (mode == 1) {
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Project WHERE project = " + sqlString(input) + " COLLATE NOCASE AND " +
										"client = " + sqlString(rowData[5]) + " AND _id <> " + sqlString(id) + " LIMIT 0, 1")) {
									// A rename also rewrites the rate, and when this is the saved
									// project both its stored name and rate follow.
									dbHelper.execSql(Select.this, "UPDATE Project SET project = " + sqlString(input) + ", rate = " + sqlString(rateInputText) + " WHERE _id = " + id + ";");
									dialog.dismiss();
									prefsEditor = prefs.edit();
									if (id.equals(prefs.getString("project_id", ""))) {
										prefsEditor.putString("project_text", input);
										prefsEditor.putString("project_rate", rateInputText);
									}
									prefsEditor.putBoolean("reload_list", true);
									prefsEditor.commit();
									loadList(true);
								} else {
									if (!dbHelper.hasRows(Select.this, "SELECT * FROM Project WHERE project = " + sqlString(input) + " COLLATE NOCASE AND " +
											"client = " + sqlString(rowData[5]) + " AND archive = 1 LIMIT 0, 1")) {
										nameInput.setError(getString(R.string.toast_project_exists));
									} else {
										nameInput.setError(getString(R.string.toast_project_exists_archive));
									}
								}
							}
						} else {
							nameInput.setError(getString(R.string.toast_project_empty));
						}
					} else if (type == 3) {
						if (input.length() > 0) {
							if (mode == 0) {
								// Activity names are unique per project (rowData[6]), and a new
								// activity records both its project and client IDs.
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Activity WHERE activity = " + sqlString(input) + " COLLATE NOCASE AND " +
										"project = " + sqlString(rowData[6]) + " LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "INSERT INTO Activity (activity, project, client) VALUES (" + sqlString(input) + ", "
											+ sqlString(rowData[6]) + ", " + sqlString(rowData[5]) + ");");
									dialog.dismiss();
									String newId = dbHelper.querySingleString(Select.this, "SELECT _id FROM Activity WHERE activity = " + sqlString(input) + " "
											+ "AND project = " + sqlString(rowData[6]) + " LIMIT 0, 1");
									if (Integer.parseInt(rowData[1]) == 1) {
										saveSelection(Select.this, type, newId, input, "");	
									} else if (Integer.parseInt(rowData[1]) == 2) {
										Intent returnIntent = new Intent();
										String[] resultRow = { newId, input };
										returnIntent.putExtra("row", resultRow);
										setResult(RESULT_OK, returnIntent);
									} else {
										return;
									}
									finish();
								} else {
									// Activities have no archive state, so a clash always shows
									// the plain exists message.
									nameInput.setError(getString(R.string.toast_activity_exists));
								}
							} else if (mode == 1) {
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Activity WHERE activity = " + sqlString(input) + " COLLATE NOCASE AND " +
										"project = " + sqlString(rowData[6]) + " AND _id <> " + sqlString(id) + " LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "UPDATE Activity SET activity = " + sqlString(input) + " WHERE _id = " + id + ";");
									dialog.dismiss();
									prefsEditor = prefs.edit();
									if (id.equals(prefs.getString("activity_id", ""))) {
										prefsEditor.putString("activity_text", input);
									}
									prefsEditor.putBoolean("reload_list", true);
									prefsEditor.commit();
									loadList(true);
								} else {
									nameInput.setError(getString(R.string.toast_activity_exists));
								}
							}
						} else {
							nameInput.setError(getString(R.string.toast_activity_empty));
						}
					} else if (type == 4) {
						if (input.length() > 0) {
							if (mode == 0) {
								// Tag names are unique across all tags; unlike the other types,
								// adding a tag reloads the list and keeps the activity open.
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Tag WHERE tag = " + sqlString(input) + " COLLATE NOCASE LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "INSERT INTO Tag (tag) VALUES (" + sqlString(input) + ");");
									dialog.dismiss();
									loadList(true);
								} else {
									nameInput.setError(getString(R.string.toast_tag_exists));
								}
							} else if (mode == 1) {
								if (!dbHelper.hasRows(Select.this, "SELECT * FROM Tag WHERE tag = " + sqlString(input) + " COLLATE NOCASE AND " +
										"_id <> " + sqlString(id) + " LIMIT 0, 1")) {
									dbHelper.execSql(Select.this, "UPDATE Tag SET tag = " + sqlString(input) + " WHERE _id = " + id + ";");
									dialog.dismiss();
									prefsEditor = prefs.edit();
									// Tags have no saved selection, so a rename only sets
									// reload_list before reloading.
									prefsEditor.putBoolean("reload_list", true);
									prefsEditor.commit();
									loadList(true);
								} else {
									nameInput.setError(getString(R.string.toast_tag_exists));
								}
							}
						} else {
							nameInput.setError(getString(R.string.toast_tag_empty));
						}
					} else {
						return;
					}
					
				}
				
			}
		});
		
	}
	
	/* ### SAVE SELECTION FUNCTION ### */
	
	public static void saveSelection(Select activity, Integer type, String id, String item, String rate) {
		
		// Stores a chosen client, project or activity as the saved selection and fills the levels
		// below it from the most recent Data row by start, writing every value returned by
		// querySingleString as is.
		activity.prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		activity.prefsEditor = activity.prefs.edit();
		
		if (type == 1) {
			activity.prefsEditor.putString("client_id", id);
			activity.prefsEditor.putString("client_text", item);
			// For a client the newest Data row for it gives the project, whose name and rate are
			// then read by ID.
			String project_id = activity.dbHelper.querySingleString(activity, "SELECT a.project FROM " + "Data a JOIN Client b ON " +
					"(a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.client = '" + id + "' " + (activity.showArchived == false ?
					"AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");		
			String project_item = activity.dbHelper.querySingleString(activity, "SELECT project FROM Project " +
					"WHERE _id = '" + project_id + "' LIMIT 0, 1");
			String project_rate = activity.dbHelper.querySingleString(activity, "SELECT rate FROM Project " +
					"WHERE _id = '" + project_id + "' LIMIT 0, 1");
			// The newest activity is searched separately, with activity -1 (the pause entry)
			// excluded, and its name is read by ID.
			String activity_id = activity.dbHelper.querySingleString(activity, "SELECT a.activity FROM " + "Data a JOIN Client b ON " +
					"(a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.client = '" + id + "' AND a.activity != -1 " +
					(activity.showArchived == false ? "AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");
			String activity_item = activity.dbHelper.querySingleString(activity, "SELECT activity FROM Activity " +
					"WHERE _id = '" + activity_id + "' LIMIT 0, 1");
			activity.prefsEditor.putString("project_id", project_id);
			activity.prefsEditor.putString("project_text", project_item);
			activity.prefsEditor.putString("project_rate", project_rate);
			activity.prefsEditor.putString("activity_id", activity_id);
			activity.prefsEditor.putString("activity_text", activity_item);
		} else if (type == 2) {
			activity.prefsEditor.putString("project_id", id);
			activity.prefsEditor.putString("project_text", item);
			activity.prefsEditor.putString("project_rate", rate);
			// For a project only the activity below it is refilled, reusing the id and item
			// parameters for the found activity.
			id = activity.dbHelper.querySingleString(activity, "SELECT a.activity FROM " + "Data a JOIN Client b ON " +
					"(a.client = b._id) JOIN Project c ON (a.project = c._id) WHERE a.project = '" + id + "' " + "AND a.activity != -1 " +
					(activity.showArchived == false ? "AND b.archive IS NOT 1 AND c.archive IS NOT 1 " : "") + "ORDER BY a.start DESC LIMIT 0, 1");
			item = activity.dbHelper.querySingleString(activity, "SELECT activity FROM Activity " +
					"WHERE _id = '" + id + "' LIMIT 0, 1");
			activity.prefsEditor.putString("activity_id", id);
			activity.prefsEditor.putString("activity_text", item);
		} else if (type == 3) {
			activity.prefsEditor.putString("activity_id", id);
			activity.prefsEditor.putString("activity_text", item);
		}
		
		// apply writes the preferences asynchronously, after the caller has already set its
		// result.
		activity.prefsEditor.apply();
		
	}
	
	/* ### OPTIONS / CONTEXT MENU FUNCTIONS ### */
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Mode 3 gets the filter menu, tags the tags menu and everything else the standard one;
		// each must contain item_search, and the menu is kept for updateCheckMenu and the menu
		// key.
		optionsMenu = menu;
		if (!rowData[1].equals("3")) {
			if (!rowData[0].equals("4")) {
				getMenuInflater().inflate(R.menu.menu_select, menu);
			} else {
				getMenuInflater().inflate(R.menu.menu_select_tags, menu);
			}
		} else {
			getMenuInflater().inflate(R.menu.menu_select_filter, menu);			
		}
		searchItem = menu.findItem(R.id.item_search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// The list filters on every keystroke; submit returns false and leaves the search
				// view's default handling in place.
				if (adapter != null) adapter.getFilter().filter(newText);
				return true;
			}
		});
		menu.findItem(R.id.item_search).setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return true;
			}
			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search clears the filter so all loaded rows show again.
				if (adapter != null) adapter.getFilter().filter("");
				return true;
			}
		});
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Refreshes the check and uncheck entries each time the menu is prepared.
		updateCheckMenu();
		return true;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The hardware menu key opens the item_more entry instead of the default menu.
			optionsMenu.performIdentifierAction(R.id.item_more, 0);
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up button cancels without saving or returning anything.
			setResult(RESULT_CANCELED);
			finish();
		} else if (item.getItemId() == R.id.item_ok) {
			// Checked IDs are joined in tick order and the trailing separator removed, so [3, 7]
			// becomes "3;7" and no ticks give "".
			StringBuilder stringBuilder = new StringBuilder();
			for (String id : checkedIds) {
				stringBuilder.append(id).append(";");
			}
			if (stringBuilder.length() > 0) {
				stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			}
			String IDs = stringBuilder.toString();
			String previousIDs = "";
			if (Integer.parseInt(rowData[0]) == 1) previousIDs = rowData[5];
			if (Integer.parseInt(rowData[0]) == 2) previousIDs = rowData[6];
			if (Integer.parseInt(rowData[0]) == 3) previousIDs = rowData[7];
			if (Integer.parseInt(rowData[0]) == 4) previousIDs = rowData[8];
			// An unchanged string cancels, but order counts: ticking 7 then 3 yields "7;3", which
			// differs from an incoming "3;7" and is returned.
			if (!IDs.equals(previousIDs)) {
				Intent returnIntent = new Intent();
				String[] resultRow = { IDs };
				returnIntent.putExtra("row", resultRow);
				setResult(RESULT_OK, returnIntent);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
		} else if (item.getItemId() == R.id.item_add) {
			// The search is cleared and collapsed before the add dialog opens, so the reload after
			// a save shows every row.
			if (searchView != null) {
				searchView.setQuery("", false);
			}
			if (searchItem != null) {
				searchItem.collapseActionView();
			}
			int type = Integer.parseInt(rowData[0]);
			showEditDialog(type, 0, "", "", "");
		} else if (item.getItemId() == R.id.item_check) {
			// Ticks every row by position, pseudo rows included, skipping IDs already present.
			for (int x = 0; x <= listView.getCount() - 1; x++) {
				if (!checkedIds.contains(items.get(x).get("_id"))) {
					checkedIds.add(items.get(x).get("_id"));
				}
			}
			adapter.notifyDataSetChanged();
			updateCheckMenu();
		} else if (item.getItemId() == R.id.item_uncheck) {
			checkedIds.clear();
			adapter.notifyDataSetChanged();
			updateCheckMenu();
		} else if (item.getItemId() == R.id.item_help) {
			Intent i = new Intent(this, Help.class);
			String site = "select";
			// The help screen opens on the tags page for tag lists and on the select page
			// otherwise.
			if (Integer.parseInt(rowData[0]) == 4) site = "tags";
			i.putExtra("site", site);
			startActivity(i);
		}
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The key goes to super first; back then only sets a canceled result, and other keys
		// report false.
		super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_CANCELED);
			return true;
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
		// The item ID carries the list position so onContextItemSelected can resolve the row
		// later; groups 1, 2 and 3 mean edit, delete and archive or reactivate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Pseudo rows with ID "-1" get no menu.
		if (!getItemField(info.position, "_id").equals("-1")) {
			menu.add(1, info.position, 0, R.string.item_edit);
			menu.add(2, info.position, 1, R.string.item_delete);
			// Clients always get the archive entry; projects only with archive "0" or "2", since
			// "1" means the client is archived. The label is archive for "0", reactivate
			// otherwise.
			if (Integer.parseInt(rowData[0]) == 1 || Integer.parseInt(rowData[0]) == 2 && (getItemField(info.position, "archive").equals("0") ||
					getItemField(info.position, "archive").equals("2"))) {
				menu.add(3, info.position, 2, getItemField(info.position, "archive").equals("0") ? R.string.menu_archive : R.string.menu_reactivate);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// Clears the search and drops the cached filter before acting; the row itself was fixed by
		// the position stored in the item ID.
		if (searchView != null) {
			searchView.setQuery("", false);
		}
		if (searchItem != null) {
			searchItem.collapseActionView();
		}
		filter = null;
		
		final int type = Integer.parseInt(rowData[0]);
		final String id = getItemField(item.getItemId(), "_id");
		String message = "";
		String oldName = "";
		String oldRate = "";
		
		// The current archive value comes from the Client table for clients and from Project
		// otherwise; empty or "0" counts as active and chooses the archive rather than the
		// reactivate wording.
		String archive = dbHelper.querySingleString(this, "SELECT archive FROM " + (type == 1 ? "Client" : "Project") +
				" WHERE _id = '" + id + "' LIMIT 0, 1");
		
		if (type == 1) {
			oldName = getItemField(item.getItemId(), "client");
			if (item.getGroupId() == 2) {
				message = getString(R.string.message_client_delete, oldName);
			}
			if (item.getGroupId() == 3) {
				if (archive.equals("") || archive.equals("0")) {
					message = getString(R.string.message_client_archive, oldName);
				} else {
					message = getString(R.string.message_client_reactivate, oldName);
				}
			}
		} else if (type == 2) {
			oldName = getItemField(item.getItemId(), "project");
			oldRate = getItemField(item.getItemId(), "rate_value");
			if (item.getGroupId() == 2) {
				message = getString(R.string.message_project_delete, oldName);
			}
			if (item.getGroupId() == 3) {
				if (archive.equals("") || archive.equals("0")) {
					message = getString(R.string.message_project_archive, oldName);
				} else {
					message = getString(R.string.message_project_reactivate, oldName);
				}
			}
		} else if (type == 3) {
			oldName = getItemField(item.getItemId(), "activity");
			message = getString(R.string.message_activity_delete, oldName);
		} else if (type == 4) {
			oldName = getItemField(item.getItemId(), "tag");
			message = getString(R.string.message_tag_delete);
		}
		
		if (item.getGroupId() == 1) {
			showEditDialog(type, 1, id, oldName, oldRate);
			
		} else if (item.getGroupId() == 2) {
			
			// While the saved "start" value is non-empty, deleting is refused with a toast.
			String timeStart = prefs.getString("start", "");
			
			if (timeStart.length() > 0) {
				
				Toast toast = Toast.makeText(this, R.string.toast_delete_blocked, Toast.LENGTH_LONG);
				toast.show();
				
			} else {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIcon(!darkTheme ? R.drawable.ic_action_warning_light : R.drawable.ic_action_warning_dark);
				dialog.setTitle(R.string.dialog_delete);
				dialog.setMessage(message);
				dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						SQLiteDatabase db = null;
						
						try {
							
							db = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
							prefsEditor = prefs.edit();
							
							// Deleting a client also removes its Data, Project and Activity rows,
							// and clears the saved client, project and activity if this client was
							// the saved one.
							if (type == 1) {
								db.execSQL("DELETE FROM Data WHERE client=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Client WHERE _id=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Project WHERE client=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Activity WHERE client=" + sqlString(id) + ";");
								if (id.equals(prefs.getString("client_id", ""))) {
									prefsEditor.putString("client_text", "");
									prefsEditor.putString("client_id", "");
									prefsEditor.putString("project_text", "");
									prefsEditor.putString("project_id", "");
									prefsEditor.putString("activity_text", "");
									prefsEditor.putString("activity_id", "");
								}
								Toast toast = Toast.makeText(Select.this, R.string.toast_client_deleted, Toast.LENGTH_LONG);
								toast.show();
							}
							
							if (type == 2) {
								// A project is deleted only within the client in rowData[5],
								// together with its Data and Activity rows.
								String client = rowData[5];
								db.execSQL("DELETE FROM Data WHERE client=" + sqlString(client) + " AND project=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Project WHERE client=" + sqlString(client) + " AND _id=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Activity WHERE client=" + sqlString(client) + " AND project=" + sqlString(id) + ";");
								if (id.equals(prefs.getString("project_id", ""))) {
									prefsEditor.putString("project_text", "");
									prefsEditor.putString("project_id", "");
									prefsEditor.putString("activity_text", "");
									prefsEditor.putString("activity_id", "");
								}
								Toast toast = Toast.makeText(Select.this, R.string.toast_project_deleted, Toast.LENGTH_LONG);
								toast.show();
							}
							
							if (type == 3) {
								String client = rowData[5];
								String project = rowData[6];
								// An activity's Data rows are removed by client, project and
								// activity IDs before the activity itself.
								db.execSQL("DELETE FROM Data WHERE client=" + sqlString(client) + " AND project=" + sqlString(project) + " AND activity=" + sqlString(id) + ";");
								db.execSQL("DELETE FROM Activity WHERE client=" + sqlString(client) + " AND project=" + sqlString(project) + " AND _id=" + sqlString(id) + ";");
								if (id.equals(prefs.getString("activity_id", ""))) {
									prefsEditor.putString("activity_text", "");
									prefsEditor.putString("activity_id", "");
								}
								Toast toast = Toast.makeText(Select.this, R.string.toast_activity_deleted, Toast.LENGTH_LONG);
								toast.show();
							}
							
							if (type == 4) {
								db.execSQL("DELETE FROM Tag WHERE _id=" + sqlString(id) + ";");
								Toast toast = Toast.makeText(Select.this, R.string.toast_tag_deleted, Toast.LENGTH_LONG);
								toast.show();
							}
							
							prefsEditor.putBoolean("reload_list", true);
							prefsEditor.apply();
							
							// The deleted ID leaves checkedIds so it cannot be returned by the OK
							// item.
							checkedIds.remove(id);
							
						} catch (Exception e) {
							e.printStackTrace();
							Toast toast = Toast.makeText(Select.this, R.string.toast_delete_unsuccessful, Toast.LENGTH_LONG);
							toast.show();
						} finally {
							if (db != null) db.close();
						}
						
						// The reload runs after the finally block, so the list is refreshed even
						// when the delete failed.
						loadList(false);
						
					}
				});
				dialog.show();
				
			}
			
		} else if (item.getGroupId() == 3) {
			
			// Only clients and projects carry an archive state, so other types ignore this group.
			if (type == 1 || type == 2) {
				
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setIcon(!darkTheme ? R.drawable.ic_action_warning_light : R.drawable.ic_action_warning_dark);
				dialog.setTitle(archive.equals("") || archive.equals("0") ? R.string.dialog_archive : R.string.dialog_reactivate);
				dialog.setMessage(message);
				dialog.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						
						// Flips the flag: an empty or "0" value becomes '1' and anything else '0',
						// using the value read when the menu item was chosen.
						dbHelper.execSql(Select.this, "UPDATE " + (type == 1 ? "Client" : "Project") + " SET archive = '" + (archive.equals("") ||
								archive.equals("0") ? "1" : "0") + "' WHERE _id = " + id + ";");
						
						prefsEditor = prefs.edit();
						prefsEditor.putBoolean("reload_list", true);
						
						// With archived entries hidden, toggling the saved client clears it and
						// the project and activity below it; toggling the saved project clears it
						// and its activity.
						if (showArchived == false && type == 1 && id.equals(prefs.getString("client_id", ""))) {
							prefsEditor.putString("client_text", "");
							prefsEditor.putString("client_id", "");
							prefsEditor.putString("project_text", "");
							prefsEditor.putString("project_id", "");
							prefsEditor.putString("activity_text", "");
							prefsEditor.putString("activity_id", "");
						}
						
						if (showArchived == false && type == 2 && id.equals(prefs.getString("project_id", ""))) {
							prefsEditor.putString("project_text", "");
							prefsEditor.putString("project_id", "");
							prefsEditor.putString("activity_text", "");
							prefsEditor.putString("activity_id", "");
						}
						
						prefsEditor.apply();
						
						// The toast reports archiving or reactivation from the same pre-toggle
						// value that chose the update.
						Toast toast = Toast.makeText(Select.this, archive.equals("") || archive.equals("0") ? R.string.toast_archive_successful :
								R.string.toast_reactivate_successful, Toast.LENGTH_LONG);
						toast.show();
						
						loadList(false);
						
					}
				});
				dialog.show();
				
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Only for tags and mode 3: check-all is disabled and dimmed to alpha 96 of 255 when the
	 * checked count equals the list's row count, and uncheck-all when nothing is checked.
	 */
	public final void updateCheckMenu() {
		if (Integer.parseInt(rowData[0]) == 4 || Integer.parseInt(rowData[1]) == 3) {
			if (checkedIds.size() == listView.getCount()) {
				optionsMenu.findItem(R.id.item_check).setEnabled(false);
				optionsMenu.findItem(R.id.item_check).getIcon().setAlpha(96);
			} else {
				optionsMenu.findItem(R.id.item_check).setEnabled(true);
				optionsMenu.findItem(R.id.item_check).getIcon().setAlpha(255);
			}
			if (checkedIds.isEmpty()) {
				optionsMenu.findItem(R.id.item_uncheck).setEnabled(false);
				optionsMenu.findItem(R.id.item_uncheck).getIcon().setAlpha(96);
			} else {
				optionsMenu.findItem(R.id.item_uncheck).setEnabled(true);
				optionsMenu.findItem(R.id.item_uncheck).getIcon().setAlpha(255);
			}
		}
	}
	
	/* ### ON CREATE FUNCTION ### */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// The helper, theme and language are set up before super.onCreate and setContentView;
		// applyTheme's result selects the dark or light drawables.
		dbHelper = new TimeLogHelper();
		darkTheme = dbHelper.applyTheme(this);
		dbHelper.applyLanguage(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select);
		
		// Both formats take their separators from dbHelper, so display and editing follow the same
		// number symbols.
		moneyFormat = new DecimalFormat("#,###,##0.00", dbHelper.getDecimalFormatSymbols(this));
		rateFormat = new DecimalFormat("###0.00", dbHelper.getDecimalFormatSymbols(this));
		
		emptyView = findViewById(R.id.textview_empty);
		listView = findViewById(R.id.listview);
		// The "row" extra must be present with numeric entries at [0] and [1], since the code
		// below parses both.
		rowData = getIntent().getStringArrayExtra("row");
		prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		showArchived = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("showarchive", getResources().getBoolean(R.bool.default_showarchive));
		
		int titleId = 0;
		
		int type = Integer.parseInt(rowData[0]);
		
		if (type == 1) titleId = R.string.activity_client;
		if (type == 2) titleId = R.string.activity_project;
		if (type == 3) titleId = R.string.activity_activity;
		if (type == 4) titleId = R.string.activity_tags;
		
		if (titleId != 0) setTitle(titleId);
		
		/* Show back button in the action bar */
		
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		/* Register context menu */
		
		if (Integer.parseInt(rowData[1]) != 3) {
			// Rows can be edited, deleted or archived through a long press except in mode 3.
			listView.setOnCreateContextMenuListener(this);
		}
		
		/* Return values and close activity when a row is clicked, or toggle the row in multi-select mode */
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listview, View v, int position, long id) {
				// The tapped row's ID is resolved through getItemField, so it stays correct while
				// a search filter is active.
				String selectedId = getItemField(position, "_id");
				Intent returnIntent = new Intent();
				
				if (Integer.parseInt(rowData[0]) == 4 || Integer.parseInt(rowData[1]) == 3) {
					
					// For tags and mode 3 a tap only toggles the checkbox and the ID in
					// checkedIds, refreshes the menu and recolors the row: highlighted if checked,
					// gray for an unchecked "-1" pseudo row, normal otherwise.
					CheckBox cb = v.findViewById(R.id.checkbox);
					
					cb.toggle();
					
					if (checkedIds.contains(selectedId)) {
						checkedIds.remove(selectedId);
					} else {
						checkedIds.add(selectedId);
					}
					
					updateCheckMenu();
					
					v.setBackgroundResource(cb.isChecked() ? (darkTheme ? R.drawable.row_highlight_dark : R.drawable.row_highlight_light) :
							!rowData[0].equals("3") && !rowData[0].equals("4") || !selectedId.equals("-1") ? R.drawable.row_normal :
							(darkTheme ? R.drawable.row_gray_dark : R.drawable.row_gray_light));
					
					return;
				}
				
				// Tapping the row whose ID already matches the incoming selection cancels; with
				// rowData[0] "2" and rowData[6] "5", tapping project 5 returns RESULT_CANCELED.
				if ((Integer.parseInt(rowData[0]) == 1 && !selectedId.equals(rowData[5])) || (Integer.parseInt(rowData[0]) == 2 && !selectedId.equals(rowData[6])) ||
						(Integer.parseInt(rowData[0]) == 3 && !selectedId.equals(rowData[7]))) {
					
					String selectedItem = "";
					String selectedRate = "";
					
					if (Integer.parseInt(rowData[0]) == 1) selectedItem = getItemField(position, "client");
					if (Integer.parseInt(rowData[0]) == 2) selectedItem = getItemField(position, "project");
					if (Integer.parseInt(rowData[0]) == 3) selectedItem = getItemField(position, "activity");
					if (Integer.parseInt(rowData[0]) == 2) selectedRate = getItemField(position, "rate_value");
					
					int mode = Integer.parseInt(rowData[1]);
					
					if (mode == 1) {
						// Mode 1 saves the choice into the preferences itself and returns only
						// RESULT_OK.
						saveSelection(Select.this, Integer.valueOf(rowData[0]), selectedId, selectedItem, selectedRate);
						setResult(RESULT_OK);
					} else if (mode == 2 || mode == 3) {
						if (Integer.parseInt(rowData[0]) == 2) {
							// Projects return [id, name, rate_value] and the other types [id,
							// name] under the "row" extra.
							String[] resultRow = { selectedId, selectedItem, selectedRate };
							returnIntent.putExtra("row", resultRow);
						} else {
							String[] resultRow = { selectedId, selectedItem };
							returnIntent.putExtra("row", resultRow);
						}
						setResult(RESULT_OK, returnIntent); 
					}
					
				} else {
					setResult(RESULT_CANCELED);
				}
				
				finish();
				
			}
		});
		
		/* Load list */
		
		loadList(true);
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The language is reapplied before super handles the configuration change.
		dbHelper.applyLanguage(this);
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes the cursor kept in the field, covering a load that failed before closing it.
		if (cursor != null) cursor.close();
	}
	
}
