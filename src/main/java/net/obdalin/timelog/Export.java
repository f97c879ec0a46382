/*
 * Exports the filtered time entries as a semicolon-separated text file, an HTML table or a PDF
 * built by hand, and then offers to show the file or hands it to a share chooser. onCreate
 * prepares the date and number formats and the SQL rounding expressions, and it wires the column
 * and format pickers. The OK menu item turns the chosen format and the send box into exportType,
 * creates outputFile, and starts two threads. exportRunnable writes the file, and progressRunnable
 * copies the shared progress counter into the dialog. The shared cancelled flag stops both
 * threads, whether it is set by the dialog, by onStop or by the export's own end.
 */
package net.obdalin.timelog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.ExportDoneRunnable;
import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

public class Export extends AppCompatActivity {
    /**
     * Index into exportFormats picked in the format dialog. It is saved as "format_export" only
     * when OK is pressed, and it also supplies the output file's extension.
     */
    public int formatIndex;
    /**
     * Holds formatIndex plus 3 when the send box is checked, so 0 to 2 save the file and 3 to 5
     * share it. For example, format 1 with send checked gives 4, which writes HTML and opens the
     * chooser.
     */
    public int exportType;
    /**
     * Parallel arrays: label i is shown in the column picker, and value i is the token stored in
     * the comma-joined "data" preference when that column is chosen.
     */
    public String[] dataLabels;
    public String[] dataValues;
    public String[] exportFormats;
    public Button formatButton;
    public CheckBox sendCheckBox;
    public TextView errorView;
    public EditText fileNameEdit;
    public Button dataButton;
    /**
     * Created by showProgressDialog on the UI thread before either worker thread starts, because
     * both runnables call it.
     */
    public ProgressDialog progressDialog;
    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;
    /**
     * The pattern groups thousands and prints exactly two decimals, so a value of 1234.5 prints as
     * 1,234.50 with comma and dot symbols. The actual separators come from
     * helper.getDecimalFormatSymbols.
     */
    public DecimalFormat numberFormat;
    /**
     * The value ":" makes durations print through helper.formatDuration from milliseconds. Any
     * other value prints the decimal hours column through numberFormat.
     */
    public String durationMode;
    public String exportDir;
    /**
     * Totals passed in by the starting Intent. They are printed unchanged in the last row of every
     * format, and the code never computes them from the exported rows.
     */
    public String netTotal;
    public String pauseTotal;
    public String turnoverTotal;
    /**
     * Count of rows handled so far. The export thread writes it and progressRunnable reads it. In
     * the PDF phase it is reset and reused as the index of the row being laid out.
     */
    public int progress;
    public File outputFile;
    /**
     * SQL fragments built in onCreate from the rounding preference and pasted into the export
     * query. The start and end expressions round timestamps, and the duration and hours
     * expressions are derived from them.
     */
    public String startExpr;
    public String endExpr;
    public String durationExpr;
    public String hoursExpr;
    /**
     * Appended straight after the table joins, so it must be empty or begin with its own WHERE
     * keyword. onCreate replaces it with the result of helper.buildFilterWhere.
     */
    public String whereClause = "";
    /**
     * Set by the dialog's cancel button, by a dialog cancel, by onStop and by exportRunnable at
     * its end. The OK handler clears it just before starting the threads.
     */
    public boolean cancelled = false;
    /**
     * Polls every 100 ms, so the dialog lags the real count by at most one tick. The loop has no
     * other exit than cancelled, which exportRunnable sets as its last step on success,
     * cancellation or an IO failure.
     */
    public Runnable progressRunnable = new Runnable() {
        public void run() {
            while (!cancelled) {
                progressDialog.setProgress(progress);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Runs on a worker thread. It queries the entries once, then streams text or HTML rows
     * straight to the file, or collects every row for the PDF layout and writes the whole PDF at
     * the end. Afterwards it closes its resources and either deletes the file on cancel or
     * schedules the follow-up UI.
     */
    public Runnable exportRunnable = new Runnable() {
        public void run() {
            FileOutputStream outputStream = null;
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                // UI changes go through runOnUiThread because this code runs off the main thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        progressDialog.setMessage(getString(R.string.message_export));
                    }
                });
                // The false argument truncates an existing file. That is why the OK handler asks
                // before overwriting an existing name.
                outputStream = new FileOutputStream(outputFile, false);
                OutputStreamWriter writer = null;
                // Text and PDF use CP1252 and HTML uses UTF-8, which matches the charset that the
                // HTML head declares. For the PDF this writer is never written to, and the PDF
                // bytes go to outputStream directly.
                if (exportType == 0 || exportType == 2 || exportType == 3 || exportType == 5) {
                    writer = new OutputStreamWriter(outputStream, "CP1252");
                }
                if (exportType == 1 || exportType == 4) {
                    writer = new OutputStreamWriter(outputStream, "UTF8");
                }
                // The stored value is pasted in as the ORDER BY direction for both start and end,
                // so it must be a valid SQL sort keyword.
                String sortExport = defaultPrefs.getString("sort_export", getString(R.string.default_sort_export));
                db = openOrCreateDatabase("MPS-TimeLog", MODE_PRIVATE, null);
                // Column map: 0 and 1 are the rounded start and end. Columns 2 and 3 are duration
                // in milliseconds and in hours for work rows, and columns 4 and 5 are the same for
                // pause rows (activity -1). Each is an empty string in the other kind of row.
                // Column 6 is the rate, column 7 is the turnover rounded to cents, and columns 8
                // to 12 are client, project, activity or pause label, notes and tags. For example,
                // 1.5 hours at rate 40 gives ROUND(6000)/100 = 60.
                cursor = db.rawQuery("SELECT " + startExpr + ", " + endExpr + ", (CASE WHEN a.activity != -1 THEN " + durationExpr + " ELSE '' END), (CASE WHEN a.activity != -1 THEN " + hoursExpr + " ELSE '' END), (CASE WHEN a.activity == -1 THEN " + durationExpr + " ELSE '' END), (CASE WHEN a.activity == -1 THEN " + hoursExpr + " ELSE '' END), (CASE WHEN d._id != -1 AND c.rate > 0 THEN c.rate ELSE '' END), (CASE WHEN d._id != -1 AND c.rate > 0 THEN (ROUND(" + hoursExpr + " * c.rate * 100) / 100) ELSE '' END), b.client, c.project, (CASE WHEN a.activity != -1 THEN d.activity ELSE '" + getString(R.string.textview_pause) + "' END), a.notes, a.tags FROM Data a JOIN Client b ON (a.client = b._id) JOIN Project c ON (a.project = c._id) JOIN Activity d ON (a.activity = d._id)" + whereClause + " ORDER BY a.start " + sortExport + ", a.end " + sortExport, null);
                if (cursor != null) {
                    // With no matching rows, moveToFirst fails and isFirst below is false. The
                    // file is then left empty, and the closing and follow-up code still runs.
                    cursor.moveToFirst();
                    // data[i] selects output column i, which lines up with dataName[i]. Columns 0
                    // and 1 both read cursor column 0 (date and time of start), 2 and 3 read
                    // column 1, 4 reads columns 2 and 3, 5 reads 4 and 5, and 6 to 12 read the
                    // cursor columns of the same number.
                    boolean[] data = helper.getSelectedData(Export.this);
                    // Thirteen labels in output-column order. The date label appears twice, once
                    // before "from" and once before "to".
                    String[] dataName = new String[]{getString(R.string.textview_date), getString(R.string.textview_from), getString(R.string.textview_date), getString(R.string.textview_to), getString(R.string.textview_duration), getString(R.string.textview_pause), getString(R.string.textview_rate), getString(R.string.textview_turnover), getString(R.string.textview_client), getString(R.string.textview_project), getString(R.string.textview_activity), getString(R.string.textview_notes), getString(R.string.textview_tags)};
                    // Used only by the PDF: when it is on, values that are the same in every row
                    // move out of the table into a header block.
                    boolean combinedExport = defaultPrefs.getBoolean("combine", getResources().getBoolean(R.bool.default_combine));
                    // pdfFormat 0 and 2 are portrait, and 0 and 1 use the first page size (A4). So
                    // 1 is A4 landscape and 3 is Letter landscape.
                    int pdfFormat = Integer.parseInt(defaultPrefs.getString("pdfformat", getString(R.string.default_pdfformat)));
                    if (cursor.isFirst()) {
                        // The maximum is the number of cursor rows. The PDF phase later resets
                        // progress against the same maximum while it lays out pages.
                        progressDialog.setMax(cursor.getCount());
                        progress = 0;
                        StringBuilder output = new StringBuilder();
                        if (exportType == 0 || exportType == 3) {
                            // The header line quotes every selected label. Its trailing separator
                            // is dropped next, which needs at least one selected column, and the
                            // OK handler checks for that before starting.
                            for (int i = 0; i < 13; i++) {
                                if (data[i]) {
                                    output.append("\"").append(dataName[i]).append("\";");
                                }
                            }
                            output.setLength(output.length() - 1);
                            writer.append(output.toString()).append("\r\n");
                            writer.flush();

                            // A do-while is used because the cursor already sits on the first row.
                            // A while loop on moveToNext would skip that row.
                            do {
                                // Cancellation is checked once per row. The partly written file is
                                // deleted after the resources close.
                                if (cancelled) {
                                    break;
                                }
                                progress++;
                                output = new StringBuilder();
                                if (data[0]) {
                                    output.append(dateFormat.format(cursor.getLong(0))).append(";");
                                }
                                if (data[1]) {
                                    output.append(timeFormat.format(cursor.getLong(0))).append(";");
                                }
                                if (data[2]) {
                                    output.append(dateFormat.format(cursor.getLong(1))).append(";");
                                }
                                if (data[3]) {
                                    output.append(timeFormat.format(cursor.getLong(1))).append(";");
                                }
                                if (data[4]) {
                                    // A work row has a non-empty column 2 or 3, and pause rows get
                                    // an empty field here. For example, a 90-minute entry prints
                                    // as formatDuration(5400000) in ":" mode, otherwise as 1.50.
                                    output.append((cursor.getString(2).length() > 0 || cursor.getString(3).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2)) : numberFormat.format(cursor.getFloat(3))) : "").append(";");
                                }
                                if (data[5]) {
                                    output.append((cursor.getString(4).length() > 0 || cursor.getString(5).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(4)) : numberFormat.format(cursor.getFloat(5))) : "").append(";");
                                }
                                if (data[6]) {
                                    // Rows without a positive rate, and pause rows, print "-"
                                    // rather than an empty field.
                                    output.append(cursor.getString(6).length() > 0 ? numberFormat.format(cursor.getFloat(6)) : "-").append(";");
                                }
                                if (data[7]) {
                                    output.append(cursor.getString(7).length() > 0 ? numberFormat.format(cursor.getFloat(7)) : "-").append(";");
                                }
                                if (data[8]) {
                                    // Text fields are quoted and inner quotes are doubled, so a
                                    // client named Smith "B" is written as "Smith ""B""". This
                                    // keeps semicolons and quotes inside one field.
                                    output.append("\"").append(cursor.getString(8).replace("\"", "\"\"")).append("\";");
                                }
                                if (data[9]) {
                                    output.append("\"").append(cursor.getString(9).replace("\"", "\"\"")).append("\";");
                                }
                                if (data[10]) {
                                    output.append("\"").append(cursor.getString(10).replace("\"", "\"\"")).append("\";");
                                }
                                if (data[11]) {
                                    // Line breaks in notes become spaces so each entry stays on
                                    // one CRLF-terminated line. Null or blank notes give an empty
                                    // quoted field.
                                    output.append("\"").append(cursor.getString(11) != null && cursor.getString(11).trim().length() > 0 ? cursor.getString(11).replaceAll("\n", " ").trim().replace("\"", "\"\"") : "").append("\";");
                                }
                                if (data[12]) {
                                    // The stored tag value is turned into names by
                                    // helper.getFilterNames. tagNames is null only when the column
                                    // is null, and the null check that comes first in the next
                                    // line stops length() from being called on it.
                                    String tagNames = cursor.getString(12) != null ? helper.getFilterNames(Export.this, "tag", "Tag", cursor.getString(12), 0).trim() : null;
                                    output.append("\"").append(cursor.getString(12) != null && tagNames.length() > 0 ? tagNames.replace("\"", "\"\"") : "").append("\";");
                                }
                                // Drops the separator left after the last selected field.
                                output.setLength(output.length() - 1);
                                writer.append(output.toString()).append("\r\n");
                                writer.flush();
                            } while (cursor.moveToNext());

                            // The totals row fills only columns 4, 5 and 7 and leaves every other
                            // selected column empty. With columns 0, 4 and 7 selected it reads
                            // ";8:00;120.00" after the trailing separator is dropped.
                            output = new StringBuilder();
                            // The count is set to the full total so the bar ends full, because the
                            // loop may have stopped early on cancel.
                            progress = cursor.getCount();

                            for (int i = 0; i < 13; i++) {
                                if (data[i]) {
                                    if (i == 4) {
                                        output.append(netTotal);
                                    }
                                    if (i == 5) {
                                        output.append(pauseTotal);
                                    }
                                    if (i == 7) {
                                        output.append(turnoverTotal);
                                    }
                                    output.append(";");
                                }
                            }
                            output.setLength(output.length() - 1);
                            writer.append(output.toString()).append("\r\n");
                            writer.flush();
                        } else if (exportType == 1 || exportType == 4) {
                            // "<html>" and "<head>" are written on lines of their own. The preview
                            // dialog matches those two lines exactly to inject its style, so
                            // changing this layout breaks the preview.
                            writer.append("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">\n<title>Sample-TimeLog Export</title>\n</head>\n<body>\n\t<table border=\"1\" cellspacing=\"0\" cellpadding=\"3\">\n");
                            writer.append("\t\t<tr>\n");
                            for (int i = 0; i < 13; i++) {
                                if (data[i]) {
                                    writer.append("\t\t\t<td>").append(dataName[i]).append("</td>\n");
                                }
                            }
                            writer.append("\t\t</tr>\n");
                            writer.flush();

                            do {
                                if (cancelled) {
                                    break;
                                }
                                progress++;
                                writer.append("\t\t<tr>\n");
                                if (data[0]) {
                                    writer.append("\t\t\t<td>").append(dateFormat.format(cursor.getLong(0))).append("</td>\n");
                                }
                                if (data[1]) {
                                    writer.append("\t\t\t<td>").append(timeFormat.format(cursor.getLong(0))).append("</td>\n");
                                }
                                if (data[2]) {
                                    writer.append("\t\t\t<td>").append(dateFormat.format(cursor.getLong(1))).append("</td>\n");
                                }
                                if (data[3]) {
                                    writer.append("\t\t\t<td>").append(timeFormat.format(cursor.getLong(1))).append("</td>\n");
                                }
                                if (data[4]) {
                                    // "&nbsp;" keeps blank cells from being empty. Unlike the text
                                    // export, notes keep their line breaks here.
                                    writer.append("\t\t\t<td align=\"right\">").append((cursor.getString(2).length() > 0 || cursor.getString(3).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2)) : numberFormat.format(cursor.getFloat(3))) : "&nbsp;").append("</td>\n");
                                }
                                if (data[5]) {
                                    writer.append("\t\t\t<td align=\"right\">").append((cursor.getString(4).length() > 0 || cursor.getString(5).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(4)) : numberFormat.format(cursor.getFloat(5))) : "&nbsp;").append("</td>\n");
                                }
                                if (data[6]) {
                                    writer.append("\t\t\t<td align=\"right\">").append(cursor.getString(6).length() > 0 ? numberFormat.format(cursor.getFloat(6)) : "-").append("</td>\n");
                                }
                                if (data[7]) {
                                    writer.append("\t\t\t<td align=\"right\">").append(cursor.getString(7).length() > 0 ? numberFormat.format(cursor.getFloat(7)) : "-").append("</td>\n");
                                }
                                if (data[8]) {
                                    // The ampersand is escaped first so that the entities produced
                                    // by the later replacements are not escaped a second time. For
                                    // example, A<B&C becomes A&lt;B&amp;C.
                                    writer.append("\t\t\t<td>").append(cursor.getString(8).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>\n");
                                }
                                if (data[9]) {
                                    writer.append("\t\t\t<td>").append(cursor.getString(9).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>\n");
                                }
                                if (data[10]) {
                                    writer.append("\t\t\t<td>").append(cursor.getString(10).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>\n");
                                }
                                if (data[11]) {
                                    writer.append("\t\t\t<td>").append(cursor.getString(11) != null && cursor.getString(11).trim().length() > 0 ? cursor.getString(11).trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : "&nbsp;").append("</td>\n");
                                }
                                if (data[12]) {
                                    String tagNames = cursor.getString(12) != null ? helper.getFilterNames(Export.this, "tag", "Tag", cursor.getString(12), 0).trim() : null;
                                    writer.append("\t\t\t<td>").append(cursor.getString(12) != null && tagNames.length() > 0 ? tagNames.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") : "&nbsp;").append("</td>\n");
                                }
                                writer.append("\t\t</tr>\n");
                                writer.flush();
                            } while (cursor.moveToNext());

                            progress = cursor.getCount();
                            // Only the duration, pause and turnover cells of the totals row carry
                            // values. Every other selected column gets a non-breaking space so the
                            // row keeps its cell count.
                            writer.append("\t\t<tr>\n");
                            for (int i = 0; i < 13; i++) {
                                if (data[i]) {
                                    writer.append("\t\t\t<td");
                                    if (i == 4) {
                                        writer.append(" align=\"right\">").append(netTotal);
                                    }
                                    if (i == 5) {
                                        writer.append(" align=\"right\">").append(pauseTotal);
                                    }
                                    if (i == 7) {
                                        writer.append(" align=\"right\">").append(turnoverTotal.length() > 0 ? turnoverTotal : "&nbsp;");
                                    }
                                    if (i != 4 && i != 5 && i != 7) {
                                        writer.append(">&nbsp;");
                                    }
                                    writer.append("</td>\n");
                                }
                            }
                            writer.append("\t\t</tr>\n");
                            writer.append("\t</table>\n</body>\n</html>");
                            writer.flush();
                        } else if (exportType == 2 || exportType == 5) {
                            // The PDF needs the widths of all values before it draws anything, so
                            // every row is first collected as a 13-element string array holding
                            // all columns, selected or not. The loop cannot write row by row as
                            // the other formats do.
                            ArrayList<String[]> rows = new ArrayList<>();
                            do {
                                if (cancelled) {
                                    break;
                                }
                                progress++;
                                String tagNames = cursor.getString(12) != null ? helper.getFilterNames(Export.this, "tag", "Tag", cursor.getString(12), 0).trim() : null;
                                String[] rowData = new String[]{
                                        dateFormat.format(cursor.getLong(0)),
                                        timeFormat.format(cursor.getLong(0)),
                                        dateFormat.format(cursor.getLong(1)),
                                        timeFormat.format(cursor.getLong(1)),
                                        (cursor.getString(2).length() > 0 || cursor.getString(3).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(2)) : numberFormat.format(cursor.getFloat(3))) : "",
                                        (cursor.getString(4).length() > 0 || cursor.getString(5).length() > 0) ? (durationMode.equals(":") ? helper.formatDuration(cursor.getLong(4)) : numberFormat.format(cursor.getFloat(5))) : "",
                                        cursor.getString(6).length() > 0 ? numberFormat.format(cursor.getFloat(6)) : "-",
                                        cursor.getString(7).length() > 0 ? numberFormat.format(cursor.getFloat(7)) : "-",
                                        cursor.getString(8),
                                        cursor.getString(9),
                                        cursor.getString(10),
                                        cursor.getString(11) != null && cursor.getString(11).length() > 0 ? cursor.getString(11) : "",
                                        tagNames != null && tagNames.length() > 0 ? tagNames : ""};

                                rows.add(rowData);
                            } while (cursor.moveToNext());

                            progress = cursor.getCount();
                            // The totals row goes last. The layout code treats index rows.size()-1
                            // as that row: it skips it when testing for repeated or empty columns,
                            // and it draws it in bold.
                            String[] rowData = new String[]{
                                    "",
                                    "",
                                    "",
                                    "",
                                    netTotal,
                                    pauseTotal,
                                    "",
                                    turnoverTotal.length() > 0 ? turnoverTotal : "",
                                    "",
                                    "",
                                    "",
                                    "",
                                    ""
                            };
                            rows.add(rowData);

                            // The dialog message changes here because the remaining phase is
                            // layout and writing, not reading rows.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    progressDialog.setMessage(getString(R.string.message_write));
                                }
                            });

                            if (rows.size() > 0) {
                                // progress now indexes the row being drawn and goes up to
                                // rows.size(), which is one more than the dialog maximum because
                                // of the totals row.
                                progress = 0;
                                // pdfData is a working copy that drops header-only and empty
                                // columns. data keeps the user's selection for deciding which
                                // header fields to print.
                                boolean[] pdfData = data.clone();
                                // Columns 8 to 12 are text: they share the leftover width and may
                                // wrap. Columns 4 to 7 are numbers and are drawn right-aligned.
                                boolean[] pdfText = new boolean[]{false, false, false, false, false, false, false, false, true, true, true, true, true};
                                boolean[] pdfNumber = new boolean[]{false, false, false, false, true, true, true, true, false, false, false, false, false};
                                boolean pdfPortrait = pdfFormat == 0 || pdfFormat == 2;
                                // With a 10 pt font, the title is 15 pt and each table line
                                // advances sizeSpace = 15 pt. pdfSectionSize is the distance from
                                // the top margin down to the column titles, and it grows by 15 for
                                // each header field.
                                int fontSize = 10;
                                float sizePoints = fontSize;
                                float sizeTitle = 1.5f * sizePoints;
                                int sizeSpace = (int) sizeTitle;
                                int pdfSectionSize = 35;
                                int pdfSize = pdfFormat == 0 || pdfFormat == 1 ? 0 : 1;
                                // top, right, bottom, left
                                int[] pdfMargin = new int[]{30, 30, 40, 30};
                                int[] pdfLengths = new int[pdfData.length];
                                // characters of a wrapped cell already written, per column
                                int[] pdfOffsets = new int[pdfData.length];
                                // A4 and Letter in points
                                int[][] pdfSizes = new int[][]{{595, 842}, {612, 792}};
                                // Landscape swaps the two sides, so pdfFormat 1 gives a page 842
                                // wide and 595 high.
                                int pdfWidth = pdfSizes[pdfSize][pdfPortrait ? 0 : 1];
                                int pdfHeight = pdfSizes[pdfSize][pdfPortrait ? 1 : 0];
                                // Courier, as a standard PDF font, has every glyph 0.6 em wide, so
                                // 6 pt per character gives exact text widths at 10 pt. All width
                                // and wrapping arithmetic below depends on that.
                                float letterWidth = 0.6f * sizePoints;
                                StringBuilder pdfPages = new StringBuilder();
                                // Each prefix opens a text object (BT) with F1 (regular) or F2
                                // (bold). Every use is closed with ET.
                                String pdfFormatRegular = "BT\n/F1 " + fontSize + " Tf\n";
                                String pdfFormatBold = "BT\n/F2 " + fontSize + " Tf\n";
                                String pdfFormatTitle = "BT\n/F2 " + sizeTitle + " Tf\n";
                                String pdfPrinted = dateFormat.format(new Date());
                                // Formatted as the digits that follow "D:" in the PDF date fields
                                // of the info object.
                                String pdfCreated = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
                                String[] pdfHeader = new String[pdfData.length];
                                // The list index equals the PDF object number, because index 0
                                // holds the file header and object n sits at index n. That is why
                                // an empty entry is kept at index 3 until the page tree can be
                                // written.
                                ArrayList<byte[]> pdfObjects = new ArrayList<>();
                                ArrayList<String> pdfContents = new ArrayList<>();
                                ByteArrayOutputStream pdfZBaos = new ByteArrayOutputStream();
                                ByteArrayOutputStream pdfBaos = new ByteArrayOutputStream();
                                Deflater pdfDeflater = new Deflater();
                                // The stream is reused for every page: finish ends one deflate
                                // stream, and the deflater and buffer are reset after each page so
                                // every content stream is compressed on its own.
                                DeflaterOutputStream pdfDos = new DeflaterOutputStream(pdfZBaos, pdfDeflater, true);
                                System.out.println(pdfDos);

                                // values equal in all rows are printed once in the page header
                                for (int i = 0; i < pdfData.length; i++) {
                                    if (combinedExport) {
                                        pdfHeader[i] = rows.get(0)[i];
                                        for (int j = 0; j < rows.size() - 1; j++) {
                                            if (!rows.get(0)[i].equals(rows.get(j)[i])) {
                                                pdfHeader[i] = "";
                                                break;
                                            }
                                        }
                                        if (pdfData[i]) {
                                            pdfData[i] = pdfHeader[i].length() == 0;
                                            if (pdfHeader[i].length() > 0) {
                                                pdfSectionSize += sizeSpace;
                                            }
                                        }
                                    } else {
                                        pdfHeader[i] = "";
                                    }
                                }
                                // Lines that fit below the column titles. On an A4 portrait page
                                // with no header fields this is round((842-30-40-35-10)/15) =
                                // round(48.47) = 48.
                                int pdfRows = Math.round((float) (pdfHeight - pdfMargin[0] - pdfMargin[2] - pdfSectionSize - 10) / sizeSpace);
                                for (int i = 0; i < 13; i++) {
                                    // Each column starts at least as wide as its label plus one
                                    // character height. An eight-letter label gives round(8*6+10)
                                    // = 58.
                                    int labelLength = Math.round(dataName[i].length() * letterWidth + sizePoints);
                                    if (labelLength > pdfLengths[i]) {
                                        pdfLengths[i] = labelLength;
                                    }
                                }
                                // A selected column is hidden when it is blank in every data row,
                                // which is common for the pause column. Its totals value is then
                                // hidden as well, since the totals row is not tested.
                                for (int i = 0; i < pdfData.length; i++) {
                                    if (pdfData[i]) {
                                        pdfData[i] = false;
                                        for (int j = 0; j < rows.size() - 1; j++) {
                                            if (rows.get(j)[i].trim().length() > 0) {
                                                pdfData[i] = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // text columns share the width left over by the other columns
                                float pdfColumnWidth = pdfWidth - pdfMargin[1] - pdfMargin[3];
                                int pdfTextColumns = 0;
                                for (int i = 0; i < pdfData.length; i++) {
                                    if (pdfData[i]) {
                                        if (!pdfText[i]) {
                                            for (int j = 0; j < rows.size(); j++) {
                                                // Number and date columns widen to their longest
                                                // value, the totals row included, so they never
                                                // wrap.
                                                int valueLength = Math.round(rows.get(j)[i].length() * letterWidth + sizePoints);
                                                if (valueLength > pdfLengths[i]) {
                                                    pdfLengths[i] = valueLength;
                                                }
                                            }
                                            pdfColumnWidth -= pdfLengths[i];
                                        } else {
                                            pdfTextColumns++;
                                        }
                                    }
                                }
                                if (pdfTextColumns > 0) {
                                    pdfColumnWidth /= pdfTextColumns;
                                }
                                // x positions accumulate across the columns, and hidden columns
                                // add zero, so the next visible column takes their place. A
                                // position still equal to the left margin means the column is
                                // first, and it gets no separator line.
                                float[] pdfPosition = new float[pdfData.length];
                                pdfPosition[0] = pdfMargin[3];
                                for (int i = 0; i < pdfData.length - 1; i++) {
                                    if (pdfText[i]) {
                                        pdfPosition[i + 1] = pdfPosition[i] + (pdfData[i] ? pdfColumnWidth : 0.0f);
                                    } else {
                                        pdfPosition[i + 1] = pdfPosition[i] + (pdfData[i] ? pdfLengths[i] : 0);
                                    }
                                }
                                // The backslash is escaped before the parentheses so the escapes
                                // added for the parentheses are not doubled. This makes the title
                                // safe inside a PDF literal string.
                                String pdfTitle = prefs.getString("pdftitle", getString(R.string.export_title)).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
                                // Fixed objects: 1 is document info, 2 is the catalog pointing to
                                // pages object 3, 4 and 5 are Courier and Courier-Bold with
                                // WinAnsi encoding, and 6 is the resource dictionary that every
                                // page shares.
                                pdfObjects.add("%PDF-1.4\n".getBytes());
                                pdfObjects.add(("1 0 obj\n<</Title (" + pdfTitle + ")\n/Creator (Sample TimeLog Pro)\n/Producer (Sample TimeLog Pro)\n/CreationDate (D:" + pdfCreated + ")\n/ModDate (D:" + pdfCreated + ")>>\nendobj\n").getBytes());
                                pdfObjects.add("2 0 obj\n<</Type/Catalog/Pages 3 0 R>>\nendobj\n".getBytes());
                                pdfObjects.add("".getBytes());
                                pdfObjects.add("4 0 obj\n<</Type/Font/Subtype/Type1/Name/F1/BaseFont/Courier/Encoding/WinAnsiEncoding>>\nendobj\n".getBytes());
                                pdfObjects.add("5 0 obj\n<</Type/Font/Subtype/Type1/Name/F2/BaseFont/Courier-Bold/Encoding/WinAnsiEncoding>>\nendobj\n".getBytes());
                                pdfObjects.add("6 0 obj\n<</ProcSet[/PDF/Text]/Font<</F1 4 0 R /F2 5 0 R>>>>\nendobj\n".getBytes());

                                // Holds the wrapped-line count of the last row drawn on the page,
                                // so the vertical separators reach the bottom of that row.
                                int pdfExtraLines = 0;
                                // True when a wrapped cell was cut at the bottom of a page. The
                                // next page then redraws that row with only the cells that have
                                // text left.
                                boolean pdfContinued = false;
                                boolean pdfDrawn = false;
                                // Each pass builds one page's content stream. It ends once
                                // progress has moved past the totals row, or on cancel.
                                while (progress < rows.size()) {
                                    StringBuilder pageContent = new StringBuilder();
                                    if (cancelled) {
                                        break;
                                    }
                                    if (pdfTitle.length() > 0) {
                                        pageContent.append(pdfFormatTitle).append(pdfMargin[3]).append(" ").append(pdfHeight - pdfMargin[0]).append(" Td\n(").append(pdfTitle).append(")").append(" Tj\nET\n");
                                    }
                                    // Header fields start one line below the title and step down
                                    // by 13 pt. Each field draws a bold label and then switches to
                                    // F1 inside the same text object for the value.
                                    int pdfPositionY = pdfHeight - pdfMargin[0] - sizeSpace - 10;
                                    for (int i = 0; i < pdfData.length; i++) {
                                        if (data[i] && pdfHeader[i].length() > 0) {
                                            pageContent.append(pdfFormatBold).append(pdfMargin[3]).append(" ").append(pdfPositionY).append(" Td\n(").append(dataName[i]).append(": ) Tj\n").append("/F1 ").append(fontSize).append(" Tf\n(").append(pdfHeader[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(")").append(" Tj\nET\n");
                                            pdfPositionY -= sizeSpace - 2;
                                        }
                                    }
                                    pdfPositionY = pdfHeight - pdfMargin[0] - pdfSectionSize;
                                    // column titles, shortened if wider than the column
                                    for (int i = 0; i < pdfData.length; i++) {
                                        if (pdfData[i]) {
                                            float fieldWidth = (i < pdfData.length - 1 ? pdfPosition[i + 1] : pdfWidth - pdfMargin[1]) - pdfPosition[i] - sizePoints;
                                            float titleWidth = dataName[i].length() * letterWidth;
                                            if (titleWidth > fieldWidth) {
                                                // An over-long title is cut to fit and ends in an
                                                // ellipsis: with a 40 pt field, Activity (48 pt)
                                                // becomes "Activi…". The shortened name is stored
                                                // back in dataName, so later pages reuse it.
                                                dataName[i] = dataName[i].substring(0, Math.round(fieldWidth / letterWidth) - 1) + "\u2026";
                                                titleWidth = dataName[i].length() * letterWidth;
                                            }
                                            // The title is centred in its field: x = position +
                                            // round((fieldWidth - titleWidth)/2).
                                            pageContent.append(pdfFormatBold).append(pdfPosition[i] + Math.round((fieldWidth - titleWidth) / 2.0f)).append(" ").append(pdfPositionY).append(" Td\n(").append(dataName[i]).append(")").append(" Tj\nET\n");
                                        }
                                    }
                                    int line = 1;
                                    while (line < pdfRows) {
                                        if (progress < rows.size()) {
                                            pdfPositionY = pdfHeight - pdfMargin[0] - pdfSectionSize - line * sizeSpace;
                                            int lineExtra = 0;
                                            for (int i = 0; i < pdfData.length; i++) {
                                                // On a continued row, only the cells with leftover
                                                // text are drawn, and the cells already finished
                                                // stay blank.
                                                if (pdfData[i] && (!pdfContinued || pdfOffsets[i] > 0)) {
                                                    float textWidth = rows.get(progress)[i].length() * letterWidth;
                                                    float columnWidth = (i < pdfData.length - 1 ? pdfPosition[i + 1] : pdfWidth - pdfMargin[1]) - pdfPosition[i];
                                                    int cellExtraLines;
                                                    // A value wraps once it would come within 5 pt of
                                                    // the column edge.
                                                    if (textWidth >= columnWidth - 5.0f) {
                                                        // wrap the text over several lines, continuing on the next page if needed
                                                        String cellText = rows.get(progress)[i].trim();
                                                        // A resumed cell skips the characters already
                                                        // printed and starts with an ellipsis. If the stored
                                                        // offset is beyond the text, the offset is cleared
                                                        // and the whole cell is printed.
                                                        if (cellText.length() > pdfOffsets[i]) {
                                                            cellText = cellText.substring(pdfOffsets[i]).trim();
                                                            if (pdfOffsets[i] > 0) {
                                                                cellText = "\u2026" + cellText;
                                                                pdfOffsets[i]--;
                                                            }
                                                        } else {
                                                            pdfOffsets[i] = 0;
                                                        }
                                                        StringBuilder cellLines = new StringBuilder();
                                                        // Characters per wrapped line. A 117.5 pt column
                                                        // gives round(19.58)-2 = 18.
                                                        int maxChars = Math.round(columnWidth / letterWidth) - 2;
                                                        int charCount = 0;
                                                        int lineStart = 0;
                                                        int index = 0;
                                                        int wrappedLines = 0;
                                                        // Characters are counted until a line fills. The
                                                        // break then steps back to the last space so words
                                                        // stay whole, and each finished line ends with a TD
                                                        // move of 15 pt down. For example, "the quick brown
                                                        // fox jumps over" at 18 characters gives "the quick
                                                        // brown" and then "fox jumps over", one extra line.
                                                        while (index < cellText.length()) {
                                                            if (charCount >= maxChars) {
                                                                int segmentEnd = lineStart + maxChars;
                                                                int segmentSpace = cellText.substring(lineStart, segmentEnd).trim().lastIndexOf(" ");
                                                                int stepBack = 0;
                                                                if (segmentSpace > -1) {
                                                                    stepBack = maxChars - segmentSpace - 1;
                                                                    index -= stepBack;
                                                                }
                                                                cellLines.append(cellText.substring(lineStart, segmentEnd - stepBack).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").trim());
                                                                cellLines.append(") Tj\n0 -").append(sizeSpace).append(" TD\n(");
                                                                wrappedLines++;
                                                                lineStart = index;
                                                                charCount = 0;
                                                            }
                                                            charCount++;
                                                            int lineEnd = lineStart + maxChars;
                                                            // Stops as soon as the rest fits on the current
                                                            // line, and clears the offset because nothing spills
                                                            // over.
                                                            if (lineEnd >= cellText.length() || index >= cellText.length() - 1) {
                                                                pdfOffsets[i] = 0;
                                                                break;
                                                            }
                                                            // Keeps reading while the wrapped lines still fit
                                                            // above the page's last line.
                                                            if (line + wrappedLines < pdfRows - 1) {
                                                                index++;
                                                                continue;
                                                            }
                                                            // no room left on this page: cut here and remember the position
                                                            int lastSpace = cellText.substring(lineStart, lineEnd).trim().lastIndexOf(" ");
                                                            int cut = lineEnd - (lastSpace > -1 ? maxChars - lastSpace - 1 : 0) - 1;
                                                            cellText = cellText.substring(0, cut) + "\u2026";
                                                            pdfOffsets[i] += cut;
                                                            break;
                                                        }
                                                        // Finishes the last line, which is closed by ") Tj"
                                                        // on the next line. The pieces appended in the loop
                                                        // each already ended with the opening "(" of the
                                                        // following line.
                                                        StringBuilder cellString = cellLines.append(cellText.substring(lineStart).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)").trim()).append(")");
                                                        pageContent.append(pdfFormatRegular).append(pdfPosition[i]).append(" ").append(pdfPositionY).append(" TD\n(").append(cellString.toString()).append(" Tj\nET\n");
                                                        cellExtraLines = wrappedLines;
                                                    } else {
                                                        // The totals row is bold. Number columns are
                                                        // right-aligned: x = position + round(width -
                                                        // textWidth - 10), so "1.50" in a 58 pt column at
                                                        // 100 starts at 124.
                                                        pageContent.append(progress >= rows.size() - 1 ? pdfFormatBold : pdfFormatRegular);
                                                        pageContent.append(pdfNumber[i] ? pdfPosition[i] + Math.round(columnWidth - textWidth - sizePoints) : pdfPosition[i]);
                                                        pageContent.append(" ").append(pdfPositionY).append(" Td\n(").append(rows.get(progress)[i].replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(")").append(" Tj\nET\n");
                                                        pdfOffsets[i] = 0;
                                                        cellExtraLines = 0;
                                                    }
                                                    // A row takes one line plus the largest number of
                                                    // extra lines wrapped by any of its cells.
                                                    if (cellExtraLines > lineExtra) {
                                                        lineExtra = cellExtraLines;
                                                    }
                                                    pdfDrawn = true;
                                                }
                                            }
                                            int nextLine = line + lineExtra;
                                            int offsetSum = 0;
                                            // The row moves on only when no cell has text left. A
                                            // cut happens only at the bottom of a page, so the
                                            // line loop then ends and the next page picks up the
                                            // same row.
                                            for (int i = 0; i < pdfOffsets.length; i++) {
                                                offsetSum += pdfOffsets[i];
                                            }
                                            if (offsetSum == 0) {
                                                progress++;
                                                pdfContinued = false;
                                            } else {
                                                pdfContinued = true;
                                            }
                                            // A rule is drawn 10 pt above each drawn row. It is
                                            // 0.75 wide above the totals row, because progress has
                                            // just passed the last index there.
                                            if (pdfDrawn) {
                                                pageContent.append(progress < rows.size() ? "0.25" : "0.75").append(" w\n").append(pdfMargin[3]).append(" ");
                                                int lineY = pdfPositionY + 10;
                                                pageContent.append(lineY).append(" m\n").append(pdfWidth - pdfMargin[1]).append(" ").append(lineY).append(" l\nb\n");
                                            }
                                            line = nextLine + 1;
                                            pdfExtraLines = lineExtra;
                                            continue;
                                        }
                                        // Reached only after the totals row. It draws a double
                                        // rule at 4 and 5 pt below the last baseline and ends the
                                        // page.
                                        if (pdfDrawn) {
                                            for (int k = 0; k < 2; k++) {
                                                pageContent.append("0.25 w\n").append(pdfMargin[3]).append(" ");
                                                int lineY = pdfPositionY - 4 - k;
                                                pageContent.append(lineY).append(" m\n").append(pdfWidth - pdfMargin[1]).append(" ").append(lineY).append(" l\nb\n");
                                            }
                                        }
                                        break;
                                    }
                                    // vertical column separators
                                    for (int i = 1; i < pdfData.length; i++) {
                                        if (pdfData[i] && pdfPosition[i] > pdfMargin[3]) {
                                            pageContent.append("0.25 w\n");
                                            float half = sizePoints / 2.0f;
                                            pageContent.append(pdfPosition[i] - half).append(" ").append(pdfHeight - pdfMargin[0] - pdfSectionSize + 10).append(" m\n");
                                            pageContent.append(pdfPosition[i] - half).append(" ").append(pdfPositionY - sizeSpace * pdfExtraLines - (progress >= rows.size() - 1 ? 4 : 2)).append(" l\nb\n");
                                        }
                                    }
                                    pdfContents.add(pageContent.toString());
                                }

                                // A cancelled layout writes nothing, and the file is deleted once
                                // everything is closed.
                                if (!cancelled) {
                                    int pdfPageCount = 0;
                                    int page = 0;
                                    // Each page adds a page object and then its content object,
                                    // numbered by the list size: the first page uses objects 7 and
                                    // 8, the second 9 and 10.
                                    while (page < pdfContents.size()) {
                                        String content = pdfContents.get(page);
                                        String stateLabel = getString(R.string.export_state);
                                        String pageLabel = getString(R.string.export_page);
                                        page++;
                                        // The footer on the bottom margin line holds the print
                                        // date at the left and "page n of m" right-aligned through
                                        // its character width.
                                        String pageText = pageLabel + " " + page + " " + getString(R.string.export_of) + " " + pdfContents.size();
                                        float pageTextWidth = pageText.length() * letterWidth;
                                        float pageX = pdfWidth - pdfMargin[1] - pageTextWidth;
                                        pdfPages.append(pdfObjects.size()).append(" 0 R ");
                                        pdfPageCount++;
                                        pdfObjects.add((pdfObjects.size() + " 0 obj\n<</Type/Page/Parent 3 0 R/Resources 6 0 R/Contents " + (pdfObjects.size() + 1) + " 0 R>>\nendobj\n").getBytes());
                                        // Encoded as CP1252 so the bytes match the WinAnsi
                                        // encoding that the Courier fonts declare.
                                        byte[] contentBytes = (content + pdfFormatRegular + pdfMargin[3] + " " + pdfMargin[2] + " Td\n(" + stateLabel + ": " + pdfPrinted + ") Tj\nET\n" + pdfFormatRegular + pageX + " " + pdfMargin[2] + " Td\n(" + pageText + ") Tj\nET\n").getBytes("CP1252");
                                        pdfDos.write(contentBytes);
                                        pdfDos.flush();
                                        pdfDos.finish();
                                        pdfZBaos.flush();
                                        byte[] pdfByte = pdfZBaos.toByteArray();
                                        // Length is the size of the compressed data, which the
                                        // FlateDecode filter needs to find the end of the stream.
                                        pdfBaos.write((pdfObjects.size() + " 0 obj\n<</Filter/FlateDecode/Length " + pdfByte.length + ">>stream\n").getBytes());
                                        pdfBaos.write(pdfByte);
                                        pdfBaos.write("\nendstream\nendobj\n".getBytes());
                                        pdfBaos.flush();
                                        pdfObjects.add(pdfBaos.toByteArray());
                                        pdfBaos.reset();
                                        pdfDeflater.reset();
                                        pdfZBaos.reset();
                                    }
                                    pdfDos.close();
                                    pdfDeflater.end();
                                    pdfZBaos.close();
                                    // The page tree is written only now, because its Kids list and
                                    // Count depend on the number of pages laid out.
                                    pdfObjects.set(3, ("3 0 obj\n<</Type/Pages/Kids[" + pdfPages.toString() + "]/Count " + pdfPageCount + "/MediaBox[0 0 " + pdfWidth + " " + pdfHeight + "]>>\nendobj\n").getBytes());
                                    // Every xref entry is 20 bytes with a 10-digit offset. Object
                                    // i+1 starts at the summed length of items 0 to i, so the
                                    // 9-byte header gives object 1 the entry 0000000009 00000 n.
                                    // After the loop the sum is the offset of the xref itself,
                                    // which becomes startxref.
                                    StringBuilder xref = new StringBuilder("xref\n0 " + pdfObjects.size() + " \n0000000000 65535 f \n");
                                    int pdfXref = 0;
                                    for (int i = 0; i < pdfObjects.size(); i++) {
                                        pdfXref += pdfObjects.get(i).length;
                                        if (i < pdfObjects.size() - 1) {
                                            xref.append("0000000000".substring(0, 10 - String.valueOf(pdfXref).length())).append(pdfXref).append(" 00000 n \n");
                                        }
                                    }
                                    pdfObjects.add((xref.toString() + "trailer\n<</Size " + pdfObjects.size() + "/Info 1 0 R/Root 2 0 R>>\nstartxref\n" + pdfXref + "\n%%EOF\n").getBytes());
                                    for (byte[] b : pdfObjects) {
                                        outputStream.write(b, 0, b.length);
                                    }
                                    outputStream.flush();
                                }
                            }
                        }
                    }
                }
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
                writer.close();
                outputStream.close();
                // A cancelled export removes the partial file so it does not look like a finished
                // export.
                if (cancelled) {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    showToast(Export.this, getString(R.string.toast_export_cancel));
                } else {
                    try {
                        // Keeps the finished progress dialog on screen for two seconds before the
                        // result is shown.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            // Saved text or HTML with more than 200 rows only gets a toast. A PDF,
                            // or a smaller file, brings up a dialog asking whether to show it.
                            if (exportType == 0 || exportType == 1 || exportType == 2) {
                                if (progress > 200 && exportType != 2) {
                                    String message = getString(R.string.toast_export_successful);
                                    showToast(Export.this, message);
                                }
                                else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(Export.this);
                                    builder.setTitle(R.string.dialog_export);
                                    builder.setMessage(R.string.message_show);
                                    builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                                    builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The PDF opens in an external viewer. From Android N
                                            // on, the file is passed through FileProvider with a
                                            // read grant. The activity is started only when some
                                            // app resolves the intent, otherwise a toast is shown.
                                            if (exportType == 2) {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                                    intent.setDataAndType(Uri.fromFile(outputFile), "application/pdf");
                                                }
                                                else {
                                                    intent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile), "application/pdf");
                                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                }

                                                PackageManager packageManager = getPackageManager();
                                                List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
                                                if (activities.size() > 0) {
                                                    startActivity(intent);
                                                }
                                                else {
                                                    Toast.makeText(Export.this, R.string.toast_pdf_viewer_error, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                // Text and HTML exports are read back and shown in a
                                                // WebView inside a dialog. The progress bar stays
                                                // until onPageFinished swaps the two views.
                                                LayoutInflater inflater = getLayoutInflater();
                                                BufferedReader fileReader = null;

                                                View dialogView = inflater.inflate(R.layout.dialog_show, null);
                                                final ProgressBar progressBar = dialogView.findViewById(R.id.progressbar_show);
                                                final WebView webView = dialogView.findViewById(R.id.webview_show);
                                                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                                                webView.setWebViewClient(new WebViewClient() {
                                                    @Override
                                                    public void onPageFinished(WebView view, String url) {
                                                        progressBar.setVisibility(View.GONE);
                                                        webView.setVisibility(View.VISIBLE);
                                                    }
                                                });

                                                StringBuilder content = new StringBuilder();
                                                String textColor = null;

                                                try {
                                                    textColor = isDark ? "white" : "black";
                                                    // The HTML file is re-read as UTF-8. Its "<html>"
                                                    // line gains a body tag and its "<head>" line is
                                                    // replaced by a head carrying a theme-coloured
                                                    // style. Lines are joined without line breaks.
                                                    if (exportType != 0) {
                                                        if (exportType == 1) {
                                                            fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), Charset.forName("UTF-8")));

                                                            while (true) {
                                                                String line = fileReader.readLine();
                                                                if (line == null) {
                                                                    break;
                                                                }

                                                                if (line.equals("<html>")) {
                                                                    line = "<html><body>";
                                                                }
                                                                else {
                                                                    if (line.equals("<head>")) {
                                                                        content.append("<head><style type=\"text/css\">body{color:").append(textColor).append("; font-size:small; padding:0; margin:0;} table{font-size:small; white-space:nowrap;}</style>");
                                                                        line = "";
                                                                    }
                                                                }

                                                                content.append(line);
                                                            }

                                                            webView.loadData(content.toString(), "text/html; charset=UTF-8", null);
                                                        }
                                                    }
                                                    else {
                                                        // The text export is read back in CP1252, as it was
                                                        // written. Each line is HTML-escaped and joined with
                                                        // <br>, inside a style that prevents wrapping.
                                                        fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(outputFile), "CP1252"));

                                                        content.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
                                                        content.append("<html><body>");
                                                        content.append("<head><style type=\"text/css\">body{color:").append(textColor).append("; font-size:small; white-space:nowrap; padding:0; margin:0;}</style></head>");
                                                        String lineBreak = "";

                                                        while (true) {
                                                            content.append(lineBreak);
                                                            String line = fileReader.readLine();
                                                            if (line == null) {
                                                                break;
                                                            }

                                                            content.append(line.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
                                                            lineBreak = "<br>";
                                                        }

                                                        content.append("</body></html>");
                                                        webView.loadData(content.toString(), "text/html; charset=UTF-8", null);
                                                    }

                                                    if (fileReader != null) {
                                                        fileReader.close();
                                                    }
                                                }
                                                catch (Exception exception) {
                                                    exception.printStackTrace();
                                                }

                                                webView.setBackgroundColor(Color.TRANSPARENT);
                                                AlertDialog.Builder showBuilder = new AlertDialog.Builder(Export.this);
                                                showBuilder.setTitle(R.string.dialog_export);
                                                showBuilder.setView(dialogView);
                                                showBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                                showBuilder.show();
                                            }
                                        }
                                    });
                                    builder.show();
                                }
                            }
                            else if (exportType == 3 || exportType == 4 || exportType == 5) {
                                // Shared exports use ACTION_SEND with the file as the stream. PDF
                                // is typed application/pdf, and text and HTML both go out as
                                // text/plain.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
                                }
                                else {
                                    intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outputFile));
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                }
                                intent.setType(exportType == 5 ? "application/pdf" : "text/plain");
                                startActivity(Intent.createChooser(intent, getString(R.string.chooser_send_export)));
                            }
                        }
                    });
                }
            }
            catch (FileNotFoundException e) {
                // showToast posts to the UI thread, so it can be called from this worker thread.
                String message = getString(R.string.toast_export_unsuccessful);
                showToast(Export.this, message);
                e.printStackTrace();
            }
            catch (IOException e) {
                String message = getString(R.string.toast_export_unsuccessful);
                showToast(Export.this, message);
                e.printStackTrace();
                // A failed write skips the closing above; the writer holds nothing beyond the
                // stream, so closing the stream releases the file.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }
            // Set on every path out of the try block, success included. This is what ends
            // progressRunnable.
            cancelled = true;
        }
    };
    /**
     * prefs is the private "prefs" file holding data, format_export, send, rounded and pdftitle.
     * defaultPrefs holds the settings read through PreferenceManager.
     */
    public SharedPreferences prefs;
    public SharedPreferences defaultPrefs;
    public TimeLogHelper helper;
    public SharedPreferences.Editor prefsEditor;
    public boolean isDark;
    public Menu menu;

    /**
     * Posts an ExportDoneRunnable on the UI thread, so callers on any thread can use it.
     */
    public static void showToast(Export activity, String message) {
        activity.runOnUiThread(new ExportDoneRunnable(activity, message));
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Theme and language are applied before super.onCreate so they take effect for the first
        // layout.
        helper = new TimeLogHelper();
        isDark = helper.applyTheme(this);
        helper.applyLanguage(this);
        super.onCreate(bundle);
        setContentView(R.layout.export);
        setTitle(R.string.activity_export);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Locale locale = Locale.getDefault();
        SimpleDateFormat dateFileFormat = new SimpleDateFormat("yyyy-MM-dd", locale);
        // The stored pattern has its dots replaced by the chosen separator, so "dd.MM.yyyy" with
        // "/" becomes "dd/MM/yyyy".
        dateFormat = new SimpleDateFormat(PreferenceManager.getDefaultSharedPreferences(this).getString("date_export", getString(R.string.default_date_export)).replace(".", PreferenceManager.getDefaultSharedPreferences(this).getString("dateseparator", getString(R.string.default_dateseparator))), Locale.getDefault());
        timeFormat = new SimpleDateFormat(helper.getTimeFormat(this), Locale.getDefault());
        DecimalFormatSymbols decimalFormatSymbols = helper.getDecimalFormatSymbols(this);
        numberFormat = new DecimalFormat("#,###,##0.00", decimalFormatSymbols);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        durationMode = defaultPrefs.getString("duration", getString(R.string.default_duration));
        exportDir = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";
        netTotal = getIntent().getStringExtra("net");
        pauseTotal = getIntent().getStringExtra("pause");
        turnoverTotal = getIntent().getStringExtra("turnover");
        dataLabels = getResources().getStringArray(R.array.entry_data);
        dataValues = getResources().getStringArray(R.array.values_data);
        exportFormats = getResources().getStringArray(R.array.entry_export);
        long timestamp = new Date().getTime();
        // rounded is a number of minutes, and 0 means whole minutes (60000 ms). For example, 15
        // gives 900000.0, so every start and end snaps to the nearest quarter hour before any
        // duration is computed.
        double roundedValue = Float.parseFloat(prefs.getString("rounded", getString(R.string.default_rounded)));
        String roundingConstant = roundedValue == 0 ? "60000" : String.valueOf(roundedValue * 60000.0);
        startExpr = "(ROUND(a.start / " + roundingConstant + ") * " + roundingConstant + ")";
        endExpr = "(ROUND(a.end / " + roundingConstant + ") * " + roundingConstant + ")";
        durationExpr = "(" + endExpr + " - " + startExpr + ")";
        // The millisecond difference is turned into hours with four decimals: 5400000 ms gives
        // 1.5. SQLite's ROUND returns a real, so the division does not truncate.
        hoursExpr = "(ROUND((" + endExpr + " - " + startExpr + ") / 3600000 * 10000) / 10000)";
        whereClause = helper.buildFilterWhere(this, true, true, true);
        fileNameEdit = findViewById(R.id.edittext_edit);
        // The default name is the date, then "_", then the time with colons turned into dashes and
        // dots and spaces removed, so 14:30 becomes 14-30.
        fileNameEdit.setText(dateFileFormat.format(timestamp) + "_" + timeFormat.format(timestamp).replaceAll(":", "-").replaceAll("\\.| ", ""));
        fileNameEdit.selectAll();
        fileNameEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            // Typing clears an error left by an earlier empty-name check.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (fileNameEdit.getError() != null) {
                    fileNameEdit.setError(null);
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

        });
        fileNameEdit.requestFocus();
        dataButton = findViewById(R.id.button_data);
        errorView = findViewById(R.id.textview_error);
        dataButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog edits this fresh copy of the selection, and it is saved only when OK
                // is pressed, so Cancel discards the changes.
                final boolean[] dataState = helper.getSelectedData(Export.this);
                if (dataButton.getError() != null) {
                    dataButton.setError(null);
                }
                if (errorView.getError() != null) {
                    errorView.setError(null);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(Export.this);
                builder.setTitle(R.string.dialog_data);
                builder.setMultiChoiceItems(dataLabels, dataState, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        dataState[which] = isChecked;
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setNeutralButton(R.string.button_default, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen values are joined with "," and the labels with ", ", and the
                        // last separator is dropped. Columns 0 and 4 store "0,4".
                        StringBuilder dataValueBuilder = new StringBuilder();
                        StringBuilder dataLabelBuilder = new StringBuilder();
                        for (int i = 0; i < dataState.length; i++) {
                            if (dataState[i]) {
                                dataValueBuilder.append(dataValues[i]).append(",");
                                dataLabelBuilder.append(dataLabels[i]).append(", ");
                            }
                        }
                        if (dataValueBuilder.length() > 0) {
                            dataValueBuilder.setLength(dataValueBuilder.length() - 1);
                        }
                        if (dataLabelBuilder.length() > 0) {
                            dataLabelBuilder.setLength(dataLabelBuilder.length() - 2);
                        }
                        dataButton.setText(dataLabelBuilder.toString());
                        prefsEditor = prefs.edit();
                        prefsEditor.putString("data", dataValueBuilder.toString());
                        prefsEditor.apply();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                // The neutral button's listener is replaced after show(). A click then resets the
                // checks to the comma-separated indices in default_data without closing the
                // dialog.
                Button button = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                final ListView listView = alert.getListView();
                // the neutral button restores the default selection without closing the dialog
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        for (int i = 0; i < listView.getCount(); i++) {
                            listView.setItemChecked(i, false);
                            dataState[i] = false;
                        }
                        for (String value : getString(R.string.default_data).split(",")) {
                            int position = Integer.parseInt(value);
                            listView.setItemChecked(position, true);
                            dataState[position] = true;
                        }
                    }
                });
            }
        });
        // The data button shows the saved selection from the start, built the same way as on OK.
        boolean[] dataState = helper.getSelectedData(Export.this);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < dataState.length; i++) {
            if (dataState[i]) {
                builder.append(dataLabels[i]).append(", ");
            }
        }
        if (builder.length() > 0) {
            builder.setLength(builder.length() - 2);
        }
        dataButton.setText(builder.toString());
        formatIndex = Integer.parseInt(prefs.getString("format_export", getString(R.string.default_export)));
        formatButton = findViewById(R.id.button_format);
        formatButton.setText(exportFormats[formatIndex]);
        formatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder builderSingle = new AlertDialog.Builder(Export.this);
                builderSingle.setTitle(R.string.dialog_format);
                // Picking an entry updates the index and the button at once. It is stored only
                // when the export starts.
                builderSingle.setSingleChoiceItems(exportFormats, formatIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        formatIndex = which;
                        formatButton.setText(exportFormats[which]);
                        dialogInterface.dismiss();
                    }
                });
                builderSingle.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int id) {
                    }
                });
                builderSingle.create().show();
            }
        });
        sendCheckBox = findViewById(R.id.checkbox_send);
        // The send box restores the last choice, which is stored as "1" or "0".
        if (prefs.getString("send", getString(R.string.default_send)).equals("1")) {
            sendCheckBox.setChecked(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_export, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            menu.performIdentifierAction(R.id.item_more, 0);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.item_ok) {
            // Format and send choice are saved before validation, so they persist even if the
            // export does not start.
            prefsEditor = prefs.edit();
            prefsEditor.putString("format_export", String.valueOf(formatIndex));
            prefsEditor.putString("send", sendCheckBox.isChecked() ? "1" : "0");
            prefsEditor.apply();
            exportType = formatIndex + (sendCheckBox.isChecked() ? 3 : 0);
            String fileName = fileNameEdit.getText().toString().trim();
            boolean dataInclude = false;
            // The selection is re-read from preferences, and the export needs at least one column
            // plus a non-blank file name.
            for (boolean dataState : helper.getSelectedData(Export.this)) {
                if (dataState) {
                    dataInclude = true;
                    break;
                }
            }
            if (fileName.length() > 0 && dataInclude) {
                try {
                    String s = null;
                    File dir = null;

                    // Saved files go into a subfolder named after the upper-cased format label,
                    // and shared files go into "Mail". The directories are created when missing.
                    if (exportType == 0 || exportType == 1 || exportType == 2) {
                        s = exportFormats[exportType].toUpperCase(Locale.getDefault());
                        dir = new File(exportDir + "/" + s);
                    }
                    else {
                        if (exportType == 3 || exportType == 4 || exportType == 5) {
                            dir = new File(exportDir + "/Mail");
                        }
                    }

                    if (dir != null && !dir.exists()) {
                        dir.mkdirs();
                    }

                    // The extension is the lower-cased format label chosen by formatIndex.
                    // exportType cannot be used here, since it runs up to 5.
                    outputFile = new File(dir.getPath(), fileName + "." + exportFormats[formatIndex].toLowerCase(Locale.getDefault()));
                    // An existing name asks before the export runs, because the output stream
                    // truncates the file.
                    if (!outputFile.exists()) {
                        showProgressDialog(getString(R.string.dialog_export));
                        // cancelled is cleared before either thread starts, or the export could
                        // see a stale cancel and the progress loop exit at once. The progress
                        // dialog exists before either thread runs, since both use it.
                        cancelled = false;
                        progress = 0;
                        new Thread(exportRunnable).start();
                        new Thread(progressRunnable).start();
                    }
                    else {
                        AlertDialog.Builder overwriteBuilder = new AlertDialog.Builder(this);
                        overwriteBuilder.setIcon(isDark ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
                        overwriteBuilder.setTitle(R.string.dialog_warning);
                        overwriteBuilder.setMessage(R.string.message_file_overwrite);
                        overwriteBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        overwriteBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showProgressDialog(getString(R.string.dialog_export));
                                cancelled = false;
                                progress = 0;
                                new Thread(exportRunnable).start();
                                new Thread(progressRunnable).start();
                            }
                        });
                        overwriteBuilder.show();
                    }
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                    Toast.makeText(this, R.string.toast_export_unsuccessful, Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Both problems are flagged at once. The name field takes focus last, so it wins
                // when both are missing.
                if (!dataInclude) {
                    dataButton.setError("");
                    errorView.setError(getString(R.string.toast_data_empty));
                    errorView.requestFocus();
                }
                if (fileName.length() == 0) {
                    fileNameEdit.setError(getString(R.string.toast_file_filename_empty));
                    fileNameEdit.requestFocus();
                }
            }
        }
        else if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(this, Help.class);
            // Tells the Help screen which section to open.
            intent.putExtra("site", "export");
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The chosen language is re-applied before the framework handles the new configuration.
        helper.applyLanguage(this);
        super.onConfigurationChanged(configuration);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Keeps the OK icon fully opaque each time the menu is prepared.
        this.menu.findItem(R.id.item_ok).getIcon().setAlpha(255);
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen cancels a running export. The worker stops at its next check and
        // deletes the partial file.
        cancelled = true;
    }

    /**
     * Builds a fresh horizontal progress dialog for each export. Both the cancel button and a
     * back-press cancel only set the flag, and the worker notices it at its next row or page.
     */
    public final void showProgressDialog(String message) {
        progressDialog = new ProgressDialog(Export.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setTitle(message);
        progressDialog.setMessage("");
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                cancelled = true;
            }
        });
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelled = true;
            }
        });
        progressDialog.show();
    }

}
