/*
 * Helpers used across the app. They cover SQLite access to the MPS-TimeLog database, reading
 * filter and display settings from SharedPreferences, theme and locale setup, and small formatting
 * utilities. Each database method opens its own connection and closes it in a finally block, so no
 * handle is shared between calls. Shared state lives in the "prefs" file, where clearFilters
 * writes the filter keys that buildFilterWhere reads, and in the default settings file read by the
 * format, theme and language methods. Database errors are caught rather than thrown, and methods
 * that return a value fall back to false or an empty string.
 */
package app.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;

import androidx.appcompat.app.AlertDialog;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;

import net.obdalin.timelog.free.R;

public class TimeLogHelper {

    /**
     * Shows a non-cancelable alert whose only button just closes it; isDark selects the dark icon
     * variant, the same flag applyTheme returns.
     */
    public void showPermissionWarning(Context context, boolean isDark) {

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        int iconId = R.drawable.ic_action_warning_light;
        if (isDark) iconId = R.drawable.ic_action_warning_dark;
        alert.setIcon(iconId);
        alert.setTitle(R.string.dialog_permission);
        alert.setMessage(R.string.message_permission);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        alert.show();
    }

    public final boolean hasColumn(Context context, String table, String column) {

        boolean has = false;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            cursor = database.rawQuery("PRAGMA table_info(" + table + ")", null);
            // moveToFirst guards the do-while so the loop body never reads from an empty cursor.
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals(column)) has = true;
                } while (cursor.moveToNext());
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) database.close();
        }
        return has;
    }

    /**
     * True when the query returns at least one row; a failing query is logged and gives false, so
     * callers cannot tell no rows from an error.
     */
    public boolean hasRows(Context context, String query) {

        boolean has = false;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            cursor = database.rawQuery(query, null);
            has = cursor.getCount() > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) database.close();
        }
        return has;
    }

    /**
     * Creates all tables and indexes if absent, then upgrades older databases step by step using
     * the SQLite user version, finally stamping it as 3. Each CREATE uses IF NOT EXISTS and each
     * upgrade step checks first, so repeated calls leave an existing schema unchanged.
     */
    public void createTables(Context context) {

        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);

            // The column end is written as 'end' here and in its index because END is an SQL
            // keyword.
            String sql = "CREATE TABLE IF NOT EXISTS Data (" +
                "_id integer primary key autoincrement," +
                "client integer(4)," +
                "project integer(4)," +
                "activity integer(4)," +
                "start timestamp," +
                "'end' timestamp," +
                "tags varchar(255)," +
                "notes varchar(255)" +
                ");";
            database.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS Client (" +
                "_id integer primary key autoincrement," +
                "client varchar(100)," +
                "archive integer(1)" +
                ");";
            database.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS Project (" +
                "_id integer primary key autoincrement," +
                "project varchar(100)," +
                "client integer(4)," +
                "rate varchar(10)," +
                "archive integer(1)" +
                ");";
            database.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS Activity (" +
                "_id integer primary key autoincrement," +
                "activity varchar(100)," +
                "project integer(4)," +
                "client integer(4)" +
                ");";
            database.execSQL(sql);

            sql = "CREATE TABLE IF NOT EXISTS Tag (" +
                "_id integer primary key autoincrement," +
                "tag varchar(100)" +
                ");";
            database.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS start1 on Data(start);";
            database.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS end1 on Data('end');";
            database.execSQL(sql);

            // On a fresh database getVersion is also 0; the checks below then find tags and
            // archive already present, and only the Pause row is inserted.
            int version = database.getVersion();
            // hasColumn and hasRows open their own connections to the same file while this one
            // stays open.
            if (version == 0 && !hasColumn(context, "Data", "tags")) {
                database.execSQL("ALTER TABLE Data ADD COLUMN tags varchar(255);");
            }
            // Versions below 2 get the fixed Activity row with _id -1 named Pause, which
            // getFilterNames and buildFilterWhere treat as the pause entry; LIMIT 0, 1 reads at
            // most one row.
            if (version < 2 && !hasRows(context, "SELECT * FROM Activity WHERE _id = -1 LIMIT 0, 1")) {
                execSql(context, "INSERT INTO Activity (_id, activity, project, client) VALUES (-1, 'Pause', '', '');");
            }
            // Versions below 3 gain the archive flags on Client and Project that buildFilterWhere
            // filters on.
            if (version < 3) {
                if (!hasColumn(context, "Client", "archive")) {
                    database.execSQL("ALTER TABLE Client ADD COLUMN archive integer(1);");
                }
                if (!hasColumn(context, "Project", "archive")) {
                    database.execSQL("ALTER TABLE Project ADD COLUMN archive integer(1);");
                }
            }
            // Reached only when nothing above threw, so a failed upgrade keeps the old version and
            // the next call retries the steps.
            database.setVersion(3);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (database != null) database.close();
        }
    }

    /**
     * Returns one flag per entry of the values_data array, true where that value appears in the
     * comma-separated "data" preference. Example: entries {x, y, z} and a stored "z,x" give {true,
     * false, true}; stored values not in the array are ignored.
     */
    public boolean[] getSelectedData(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String selected = prefs.getString("data", context.getString(R.string.default_data));
        String[] dataArray = selected.split(",");
        String[] dataValues = context.getResources().getStringArray(R.array.values_data);
        boolean[] dataSelection = new boolean[dataValues.length];
        for (int i = 0; i < dataValues.length; i++) {
            dataSelection[i] = false;
            for (String selectedValue: dataArray) {
                if (selectedValue.equals(dataValues[i])) {
                    dataSelection[i] = true;
                    break;
                }
            }
        }
        return dataSelection;
    }

    /**
     * Builds an SQL condition from the saved filters, each clause ending in " AND "; the fragment
     * refers to aliases a, b, c and d, which the query it joins must define. With withWhere the
     * result starts with " WHERE " and the final " AND " is cut; without it the trailing " AND "
     * stays so the caller can append more conditions. No active filters yield "".
     */
    public String buildFilterWhere(Context context, boolean useDateRange, boolean withWhere, boolean obeyArchive) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        // getFilterNames with opt 1 turns the stored id lists into names, each followed by ";", so
        // clauses match names rather than ids.
        String client = getFilterNames(context, "client", "Client", prefs.getString("filter_client_id", ""), 1);
        String project = getFilterNames(context, "project", "Project", prefs.getString("filter_project_id", ""), 1);
        String activity = getFilterNames(context, "activity", "Activity", prefs.getString("filter_activity_id", ""), 1);
        String tags = prefs.getString("filter_tags_id", "");
        String startDate = prefs.getString("filter_startdate", "");
        String endDate = prefs.getString("filter_enddate", "");
        StringBuilder where = new StringBuilder();
        if (client.length() > 0) {
            // Example: "Acme;Beta;" loses its last ";" and becomes "(b.client IN ('Acme', 'Beta'))
            // AND ".
            client = client.substring(0, client.length() - 1);
            where.append("(b.client IN ('");
            where.append(client.replace(";", "', '"));
            where.append("')) AND ");
        }
        if (project.length() > 0) {
            project = project.substring(0, project.length() - 1);
            where.append("(c.project IN ('");
            where.append(project.replace(";", "', '"));
            where.append("')) AND ");
        }
        if (activity.length() > 0) {
            where.append("(");
            // The pause entry is matched by id -1 instead of by name, so its label is removed from
            // the name list; if names remain, both tests are joined with OR in one pair of
            // parentheses, e.g. the pause label plus "Work;" gives "(a.activity = -1 OR d.activity
            // IN ('Work')) AND ".
            if (activity.contains(context.getString(R.string.textview_pause))) {
                where.append("a.activity = -1");
                activity = activity.replace(context.getString(R.string.textview_pause) + ";", "");
                if (activity.length() > 0) where.append(" OR ");
            }
            if (activity.length() > 0) {
                activity = activity.substring(0, activity.length() - 1);
                where.append("d.activity IN ('");
                where.append(activity.replace(";", "', '"));
                where.append("')");
            }
            where.append(") AND ");
        }
        if (tags.length() > 0) {
            // A value made only of separators, such as ";", splits into no pieces and adds
            // nothing.
            String[] tagIds = tags.split(";");
            if (tagIds.length > 0) {
                where.append("(");
                // The four patterns treat a.tags as a ";"-separated id list and match the id as
                // the whole value, the first, the last or a middle item; for id 7 they are '7',
                // '7;%', '%;7' and '%;7;%', none of which match 17 or 71. After the loop the last
                // " OR " is cut off.
                for (String tagId: tagIds) {
                    // Id -1 stands for entries without tags and matches NULL or empty tags.
                    if (tagId.equals("-1")) {
                        where.append("(a.tags IS NULL) OR ");
                        where.append("(a.tags = '') OR ");
                    }
                    else {
                        where.append("(a.tags LIKE '");
                        where.append(tagId);
                        where.append("') OR ");
                        where.append("(a.tags LIKE '");
                        where.append(tagId);
                        where.append(";%') OR ");
                        where.append("(a.tags LIKE '%;");
                        where.append(tagId);
                        where.append("') OR ");
                        where.append("(a.tags LIKE '%;");
                        where.append(tagId);
                        where.append(";%') OR ");
                    }
                }
                where.setLength(where.length() - 4);
                where.append(") AND ");
            }
        }
        // Dates are compared as text against the stored start and end values.
        if (useDateRange) {
            where.append((startDate.length() > 0) ? "a.start >= '" + startDate + "' AND " : "");
            where.append((endDate.length() > 0) ? "a.end <= '" + endDate + "' AND " : "");
        }
        if (obeyArchive) {
            // With showarchive off, rows whose client or project has archive = 1 are dropped; IS
            // NOT 1 keeps rows whose flag is NULL.
            boolean archive = prefsSettings.getBoolean("showarchive", context.getResources().getBoolean(R.bool.default_showarchive));
            if (!archive) {
                where.append("(b.archive IS NOT 1) AND (c.archive IS NOT 1) AND ");
            }
        }
        // Example: "(x) AND " becomes " WHERE (x)" after inserting the prefix and cutting the last
        // five characters.
        if (withWhere && where.length() > 0) {
            where.insert(0, " WHERE ");
            where.setLength(where.length() - 5);
        }
        return where.toString();
    }

    // opt 0 joins the names with ", ", any other value with ";"
    public String getFilterNames(Context context, String fieldName, String table, String ids, int opt) {

        // Returns the names of the rows whose _id appears in the ";"-separated ids, sorted
        // case-insensitively by name, each followed by the separator opt selects; any error gives
        // "".
        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            Cursor cursor = database.rawQuery("SELECT _id, " + fieldName + " FROM " + table + " ORDER BY " + fieldName + " COLLATE NOCASE", null);
            cursor.moveToFirst();
            StringBuilder result = new StringBuilder();
            String[] idArray = ids.split(";");
            // For the tag table, id -1 means "without tags" and has no row, so its label is put
            // first.
            if (fieldName.equals("tag") && Arrays.asList(idArray).contains("-1")) {
                result.append(context.getString(R.string.textview_without_tags));
                if (opt == 0) result.append(", ");
                else result.append(";");
            }
            // isFirst is false when moveToFirst failed, so an empty table skips the loop.
            if (cursor.getCount() != 0 && cursor.isFirst()) {
                do {
                    if (Arrays.asList(idArray).contains(cursor.getString(0))) {
                        String txt = cursor.getString(1);
                        // The -1 row shows the pause label for activities and an empty name in
                        // other tables.
                        if (cursor.getString(0).equals("-1")) {
                            if (fieldName.equals("activity")) txt = context.getString(R.string.textview_pause);
                            else txt = "";
                        }
                        result.append(txt);
                        if (opt == 0) result.append(", ");
                        else result.append(";");
                    }
                } while (cursor.moveToNext());
            }
            // Example: "A, B, " has its last comma removed and becomes "A, B " with the final
            // space kept.
            if (opt == 0 && result.length() > 0) result.deleteCharAt(result.length() - 2);
            if (cursor != null) cursor.close();
            return result.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        finally {
            if (database != null) database.close();
        }
    }

    /**
     * Returns the first column of the first row as a string, or "" when that value is NULL, when
     * there are no rows (getString then throws), or when the query fails.
     */
    public String querySingleString(Context context, String query) {

        Cursor cursor = null;
        SQLiteDatabase database = null;
        String result = "";
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            if (cursor.getString(0) != null) result = cursor.getString(0);
        }
        catch (Exception e) {
            return "";
        }
        finally {
            if (cursor != null) cursor.close();
            if (database != null) database.close();
        }
        return result;
    }

    /**
     * Runs one statement that returns no rows; failures are logged and ignored.
     */
    public void execSql(Context context, String query) {

        SQLiteDatabase database = null;
        try {
            database = context.openOrCreateDatabase("MPS-TimeLog", Context.MODE_PRIVATE, null);
            database.execSQL(query);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (database != null) database.close();
        }
    }

    /**
     * True only when a connectivity service exists and its active network is connected or
     * connecting.
     */
    public boolean isNetworkAvailable(Context context) {

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return	manager != null && manager.getActiveNetworkInfo() != null && manager.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    /**
     * Returns the MD5 of s as lowercase hex; BigInteger drops leading zero digits, so the text can
     * be shorter than 32 characters.
     */
    public String md5(String s) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes(), 0, s.length());
            return new BigInteger(1, digest.digest()).toString(16);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Resets every filter key that buildFilterWhere reads, plus the matching _text keys, to empty;
     * apply writes to disk asynchronously, but later reads in this process see the new values at
     * once.
     */
    public void clearFilters(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("filter_client_id", "");
        editor.putString("filter_client_text", "");
        editor.putString("filter_project_id", "");
        editor.putString("filter_project_text", "");
        editor.putString("filter_activity_id", "");
        editor.putString("filter_activity_text", "");
        editor.putString("filter_startdate", "");
        editor.putString("filter_enddate", "");
        editor.putString("filter_tags_id", "");
        editor.apply();
    }

    /**
     * Stores selectedId under "protocol_selected" in the same "prefs" file the filters use.
     */
    public void saveProtocol(Context context, String selectedId) {

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("protocol_selected", selectedId);
        editor.apply();
    }

    /**
     * Formats containing a comma are used as stored; others get each "." replaced by the chosen
     * separator, so "dd.MM.yyyy" with "/" becomes "dd/MM/yyyy".
     */
    public String getDateFormat(Context context) {

        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String format = prefsSettings.getString("date", context.getString(R.string.default_date));
        if (!format.contains(",")) {
            String dateSep = prefsSettings.getString("dateseparator", context.getString(R.string.default_dateseparator));
            format = format.replace(".", dateSep);
        }
        return format;
    }

    /**
     * An empty language setting keeps the current locale; otherwise the default locale is set, and
     * the resources are updated only when their locale differs.
     */
    public void applyLanguage(Context context) {

        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String saveLang = prefsSettings.getString("language", "");
        if (saveLang.length() > 0) {
            Locale locale = new Locale(saveLang);
            Locale.setDefault(locale);
            Configuration config = context.getResources().getConfiguration();
            if (!config.locale.equals(locale)) {
                config.locale = locale;
                context.getResources().updateConfiguration(config, null);
            }
        }
    }

    /**
     * Starts from the default locale's symbols and overrides them only for "." (point decimal,
     * comma grouping) or "," (the reverse); any other setting keeps the locale's separators.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols(Context context) {

        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String dotComma = prefsSettings.getString("dotcomma", context.getString(R.string.default_dotcomma));
        DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.getDefault());
        if (dotComma.equals(".")) {
            formatSymbols.setDecimalSeparator('.');
            formatSymbols.setGroupingSeparator(',');
        }
        else if (dotComma.equals(",")) {
            formatSymbols.setDecimalSeparator(',');
            formatSymbols.setGroupingSeparator('.');
        }
        return formatSymbols;
    }

    /**
     * Maps the theme setting to light or dark, with "daynight" following the system night mode
     * (undefined counts as light). It combines that with the button colour (gray, red, otherwise
     * blue) into a style name such as "dark_red", applies that style, and returns whether the dark
     * variant was chosen.
     */
    public boolean applyTheme(Context context) {

        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String selTheme = prefsSettings.getString("theme", "");
        String selButton = prefsSettings.getString("button_color", "");
        String style = "";
        boolean isDark = false;
        if (selTheme.equals("dark")) {
            isDark = true;
            style = "dark";
        }
        else if (selTheme.equals("daynight")) {
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                case Configuration.UI_MODE_NIGHT_NO:
                    style = "light";
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    isDark = true;
                    style = "dark";
                    break;
            }
        }
        else {
            style = "light";
        }
        String theme;
        if (selButton.equals("gray")) {
            theme = style + "_gray";
        }
        else if (selButton.equals("red")) {
            theme = style + "_red";
        }
        else {
            theme = style + "_blue";
        }
        // At most one of these names matches, so setTheme runs at most once.
        if (theme.equals("light_blue")) context.setTheme(R.style.light_blue);
        if (theme.equals("dark_blue")) context.setTheme(R.style.dark_blue);
        if (theme.equals("light_red")) context.setTheme(R.style.light_red);
        if (theme.equals("dark_red")) context.setTheme(R.style.dark_red);
        if (theme.equals("light_gray")) context.setTheme(R.style.light_gray);
        if (theme.equals("dark_gray")) context.setTheme(R.style.dark_gray);
        return isDark;
    }

    /**
     * A "true" setting gives 24-hour "HH:mm"; anything else gives 12-hour "hh:mm a" with an AM/PM
     * marker.
     */
    public String getTimeFormat(Context context) {

        SharedPreferences prefsSettings = PreferenceManager.getDefaultSharedPreferences(context);
        String is24hour = prefsSettings.getString("time", context.getString(R.string.default_time));
        String result;
        if (is24hour.equals("true")) result = "HH:mm";
        else result = "hh:mm a";
        return result;
    }

    /**
     * Only read-write mounts count; a read-only mount reports a different state and gives false.
     */
    public boolean isExternalStorageMounted() {

        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Gives whole hours and minutes with seconds dropped: 5,430,000 ms is 1 h plus 1,830,000 ms,
     * so "1:30"; 7,500,000 ms gives "2:05" through the zero pad. Hours are not wrapped at 24.
     */
    public String formatDuration(long millis) {

        long hours = millis / 1000 / 60 / 60;
        long minutes = (millis - hours * 1000 * 60 * 60) / 1000 / 60;
        return  hours + ":" + ((minutes < 10) ? "0" : "") + minutes;
    }

    // Removes quotes, backslashes, semicolons and percent signs from the entered text
    public TextWatcher quoteFilter = new TextWatcher() {

        // The length is re-read on each pass because a removal shortens the text; changing the
        // Editable here also notifies this watcher again, which runs this scan over the shortened
        // text.
        public void afterTextChanged(Editable text) {

            for (int i = 0; i < text.toString().length(); i++) {
                if (text.charAt(i) == '"' || text.charAt(i) == '\'' || text.charAt(i) == '`' ||
                        text.charAt(i) == '´' || text.charAt(i) == '\\' || text.charAt(i) == ';' ||
                        text.charAt(i) == '%')
                    text.replace(i, i + 1, "");
            }
        }

        // Only afterTextChanged acts; the other two callbacks are required by TextWatcher.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };
}
