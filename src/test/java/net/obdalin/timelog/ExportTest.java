/*
 * Robolectric tests for Export. The @Before method builds three entries with StatisticsTest
 * helpers: Acme/Site/Work from 9:00 to 11:00, a 30-minute Pause, and Beta/Misc/Work the next day,
 * as the CSV below shows. It also gives the first entry a two-line note. start builds Export with
 * Protocol's totals extras and the file name log. export presses OK, waits for the worker,
 * declines to view the result and returns the file path. The column choice (key data) and the
 * format (key format_export) are kept in shared preferences, so they carry over between start
 * calls within one test.
 */
package net.obdalin.timelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.zip.Inflater;

/** Job 11: Export started directly writes CSV, HTML and PDF with the chosen columns; the free build offers the upgrade instead. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final TimeLogHelper helper = new TimeLogHelper();

    @Before
    public void entries() {
        StatisticsTest.names(helper, context);
        StatisticsTest.entry(helper, context, 1, 1, 1, StatisticsTest.at(2024, 0, 10, 9, 0), StatisticsTest.at(2024, 0, 10, 11, 0));
        StatisticsTest.entry(helper, context, 1, 1, -1, StatisticsTest.at(2024, 0, 10, 11, 0), StatisticsTest.at(2024, 0, 10, 11, 30));
        StatisticsTest.entry(helper, context, 2, 2, 1, StatisticsTest.at(2024, 0, 11, 10, 0), StatisticsTest.at(2024, 0, 11, 11, 0));
        helper.execSql(context, "UPDATE Data SET notes = 'line1\nline2' WHERE _id = 1");
    }

    private Export start() {
        // the extras Protocol passes from its totals footer
        Intent intent = new Intent(context, Export.class).putExtra("net", "3:00").putExtra("pause", "0:30").putExtra("turnover", "20.00");
        Export export = Robolectric.buildActivity(Export.class, intent).setup().get();
        export.fileNameEdit.setText("log");
        return export;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int which) {
        latest().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(ListView list, int... positions) {
        for (int p : positions) {
            list.getAdapter().getView(p, null, list); // the row is shown before it is tapped
            list.performItemClick(null, p, p);
        }
    }

    private File export(Export export, String folder, String ext) throws Exception {
        export.onOptionsItemSelected(export.menu.findItem(R.id.item_ok));
        // Waits up to 3000 times 10 ms, about 30 seconds, for Export to set cancelled when its
        // worker ends.
        for (int i = 0; i < 3000 && !export.cancelled; i++) {
            Thread.sleep(10);
        }
        assertTrue("export thread ended", export.cancelled);
        shadowOf(Looper.getMainLooper()).idle();
        // the finished export offers to show the result
        assertTrue(latest().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        // MPS-TimeLog is the folder Transfer serves, and each format writes into its own
        // subfolder.
        return new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/" + folder + "/log." + ext);
    }

    @Test
    public void csvHtmlPdfWithChosenColumns() throws Exception {
        Export export = start();
        // columns dialog: drop start date, add turnover and notes
        export.dataButton.performClick();
        // Each tap toggles a column: 0 goes off, and 7 and 11 go on. The saved list below implies
        // the starting set 0,1,3,4,5,8,9,10, which the third test clears by tapping exactly those.
        pick(latest().getListView(), 0, 7, 11);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1,3,4,5,7,8,9,10,11", context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("data", ""));
        // Positions 1, 3, 4, 5, 7, 8, 9, 10 and 11 map to these labels in order.
        assertEquals("Start time, End time, Duration, Pause, Turnover, Client, Project, Activity, Notes", export.dataButton.getText().toString());

        File csv = export(export, "CSV", "csv");
        // The file is CP1252 text with semicolons, CRLF line ends and quoted text columns. The
        // note's line break becomes a space, and the pause row has an empty duration and a 0:30
        // pause. Rows without turnover show -, and the last row repeats the totals extras 3:00,
        // 0:30 and 20.00.
        assertEquals("\"From\";\"To\";\"Duration\";\"Pause\";\"Turnover\";\"Client\";\"Project\";\"Activity\";\"Notes\"\r\n"
                + "09:00;11:00;2:00;;20.00;\"Acme\";\"Site\";\"Work\";\"line1 line2\"\r\n"
                + "11:00;11:30;;0:30;-;\"Acme\";\"Site\";\"Pause\";\"\"\r\n"
                + "10:00;11:00;1:00;;-;\"Beta\";\"Misc\";\"Work\";\"\"\r\n"
                + ";;3:00;0:30;20.00;;;;\r\n", new String(Files.readAllBytes(csv.toPath()), Charset.forName("CP1252")));

        // each export starts anew, as from Protocol; the format chosen last is kept
        export = start();
        assertEquals("CSV", export.formatButton.getText().toString());
        export.formatButton.performClick();
        // Tapping an item sets the format at once, with no OK press needed.
        pick(latest().getListView(), 1);
        assertEquals("HTML", export.formatButton.getText().toString());
        String html = new String(Files.readAllBytes(export(export, "HTML", "html").toPath()), "UTF-8");
        assertTrue(html.startsWith("<html>\n<head>\n"));
        assertTrue(html.contains("<td>From</td>") && html.contains("<td>Beta</td>") && html.contains("<td align=\"right\">20.00</td>"));
        // Position 0, the date column, was switched off above.
        assertFalse(html.contains("<td>Date</td>"));

        export = start();
        assertEquals("HTML", export.formatButton.getText().toString());
        export.formatButton.performClick();
        pick(latest().getListView(), 2);
        byte[] pdf = Files.readAllBytes(export(export, "PDF", "pdf").toPath());
        String raw = new String(pdf, "ISO-8859-1");
        assertTrue(raw.startsWith("%PDF-1.4\n") && raw.endsWith("%%EOF\n"));
        // One page of 595 by 842 points, which is the A4 size.
        assertTrue(raw.contains("/Count 1/MediaBox[0 0 595 842]"));
        String page = firstStream(pdf, raw);
        assertTrue(page, page.contains("(From) Tj") && page.contains("(Turnover) Tj") && page.contains("(Beta) Tj"));
        assertFalse(page.contains("(Date) Tj"));
    }

    private static String firstStream(byte[] pdf, String raw) throws Exception {
        // ISO-8859-1 maps each byte to one char, so indexes in raw are byte offsets into pdf. The
        // length number starts 20 chars after the key and ends at the dictionary's closing '>'.
        int at = raw.indexOf("/FlateDecode/Length ");
        int length = Integer.parseInt(raw.substring(at + 20, raw.indexOf('>', at)));
        Inflater inflater = new Inflater();
        // The compressed data begins 7 bytes after the start of the stream keyword, just past its
        // newline.
        inflater.setInput(pdf, raw.indexOf("stream\n", at) + 7, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Inflates until all the input is used or the zlib stream reports its end.
        while (!inflater.needsInput() && !inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        // the stream carries its final block and checksum
        assertTrue(inflater.finished());
        return out.toString("ISO-8859-1");
    }

    @Test
    public void pdfHeaderValueWithParenthesis() throws Exception {
        // a note shared by all entries goes into the page header as a PDF string
        helper.execSql(context, "UPDATE Data SET notes = 'see 1) above'");
        // Columns 1 and 11 (start time and notes) and format 2, PDF, are preset in prefs so that
        // start() opens with them.
        context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString("data", "1,11").putString("format_export", "2").commit();
        byte[] pdf = Files.readAllBytes(export(start(), "PDF", "pdf").toPath());
        String page = firstStream(pdf, new String(pdf, "ISO-8859-1"));
        // In the PDF string the closing parenthesis is escaped with a backslash, which the Java
        // literal writes as two. The label and the value use different font settings.
        assertTrue(page, page.contains("(Notes: ) Tj\n/F1 10 Tf\n(see 1\\) above) Tj"));
    }

    @Test
    public void refusedWithoutColumnsOrNameAndOverwriteDeclined() throws Exception {
        Export export = start();
        export.dataButton.performClick();
        // These taps switch off every column of the starting set, leaving the choice empty.
        pick(latest().getListView(), 0, 1, 3, 4, 5, 8, 9, 10);
        press(DialogInterface.BUTTON_POSITIVE);
        export.fileNameEdit.setText("");
        export.onOptionsItemSelected(export.menu.findItem(R.id.item_ok));
        // After a single OK, both problems are shown together as errors on the views.
        assertEquals(export.getString(R.string.toast_data_empty), export.errorView.getError().toString());
        assertEquals(export.getString(R.string.toast_file_filename_empty), export.fileNameEdit.getError().toString());

        // the neutral button brings back the default columns
        export.dataButton.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.default_data), context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("data", ""));

        File old = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/CSV/log.csv");
        // A file already at the export path brings up the overwrite question.
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old".getBytes());
        export.fileNameEdit.setText("log");
        export.onOptionsItemSelected(export.menu.findItem(R.id.item_ok));
        assertEquals(export.getString(R.string.message_file_overwrite), ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        // There is no progress dialog, so declining stopped the export before it began, and the
        // old content survives.
        assertNull(export.progressDialog);
        assertEquals("old", new String(Files.readAllBytes(old.toPath())));
    }

    @Test
    public void freeBuildExportMenuShowsUpgrade() throws Exception {
        Protocol protocol = Robolectric.buildActivity(Protocol.class, new Intent(context, Protocol.class)).setup().get();
        // Protocol's rows arrive after some time, so this polls up to 500 rounds of 10 ms, with an
        // idle each round.
        for (int i = 0; i < 500 && protocol.rows.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(protocol.menu.findItem(R.id.item_export).isEnabled());
        protocol.onOptionsItemSelected(protocol.menu.findItem(R.id.item_export));
        // The dialog with the market button is shown in place of the export screen, and no
        // activity is started.
        assertNotNull(latest().findViewById(R.id.button_market));
        assertTrue(latest().isShowing());
        assertNull(shadowOf(protocol).getNextStartedActivity());
    }
}
