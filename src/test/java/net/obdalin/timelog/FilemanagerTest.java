/*
 * Exercises the Filemanager activity under Robolectric through small helpers. write puts files on
 * emulated external storage, and rows reads the names the adapter shows. click taps a row, choose
 * opens a file's context menu in send mode and picks an item, and ok fills in and confirms the
 * latest dialog. shown reads what the WebView was given. Each test opens Filemanager with intent
 * extras ("file_path", "accepted_file_extensions", "send") or through Main's menu. The main looper
 * is idled after every click, so work the click posted (a reload, a dialog, finish) has run before
 * anything is asserted.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.obdalin.timelog.free.R;

@RunWith(RobolectricTestRunner.class)
public class FilemanagerTest {

    /**
     * Creates any missing parent folders and writes the text encoded as windows-1252, so a
     * character such as é takes one byte on disk. The file is returned so a test can compare its
     * path with what Filemanager reports.
     */
    static File write(File dir, String name, String text) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("windows-1252"));
        }
        return file;
    }

    /** The names the rows show, in list order. */
    static List<String> rows(Filemanager fm) {
        // Each row is built fresh through adapter.getView with no view to reuse, so the names are
        // what the adapter would display, whether or not the ListView has laid that row out yet.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fm.adapter.getCount(); i++) {
            names.add(((TextView) fm.adapter.getView(i, null, fm.listView).findViewById(R.id.textview_text)).getText().toString());
        }
        return names;
    }

    static void click(Filemanager fm, String name) {
        // The name must be among the shown rows. setSelection scrolls its row into view, and the
        // idle lets layout create its child view.
        int position = rows(fm).indexOf(name);
        fm.listView.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // ListView children are counted from the first visible row. For example, position 5 with
        // the first visible row at 3 is child 2.
        View view = fm.listView.getChildAt(position - fm.listView.getFirstVisiblePosition());
        fm.listView.performItemClick(view, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opened as Protocol's import opens it: only .csv files and folders, folders first; a tapped file returns its path. */
    @Test
    public void importListsCsvAndReturnsPick() throws Exception {
        // The folder holds one match (b.csv), one file with another extension, a dot-prefixed file
        // and a subfolder, so one listing covers the filtering, the hiding and the folders-first
        // order.
        File csvDir = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog/CSV");
        File picked = write(csvDir, "b.csv", "x");
        write(csvDir, "a.pdf", "x");
        write(csvDir, ".hidden.csv", "x");
        write(new File(csvDir, "old"), "c.csv", "x");

        // An Intent needs a context, so a bare Activity is set up only to supply one.
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), Filemanager.class);
        intent.putExtra("file_path", csvDir.getPath());
        ArrayList<String> extensions = new ArrayList<String>();
        extensions.add(".csv");
        intent.putExtra("accepted_file_extensions", extensions);
        Filemanager fm = Robolectric.buildActivity(Filemanager.class, intent).setup().get();
        // ".." comes first, then folders, then files. a.pdf is dropped by the extension list, and
        // .hidden.csv is dropped for its leading dot.
        assertEquals(List.of("..", "old", "b.csv"), rows(fm));

        // Tapping a folder replaces the list with its contents, and ".." goes back to the parent.
        // Only a file tap finishes the activity.
        click(fm, "old");
        assertEquals(List.of("..", "c.csv"), rows(fm));
        click(fm, "..");
        click(fm, "b.csv");
        assertTrue(fm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
        // The result carries the absolute path of the tapped file under the same "file_path" key
        // that was used to open the list.
        assertEquals(picked.getAbsolutePath(), shadowOf(fm).getResultIntent().getStringExtra("file_path"));
    }

    /** Taps a file in send mode and picks an item of the context menu that opens. */
    static void choose(Filemanager fm, String name, String item) {
        // In send mode the tap opens a platform AlertDialog (android.app, not appcompat) with a
        // plain item list. Its titles are checked in order so that indexOf below maps each item
        // name to the right position.
        click(fm, name);
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            titles.add(menu.getListView().getItemAtPosition(i).toString());
        }
        assertEquals(List.of("Show", "Send", "Rename", "Delete"), titles);
        shadowOf(menu).clickOnItem(titles.indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing null leaves the edit field untouched, for yes/no dialogs such as the overwrite and
     * delete confirmations. Otherwise the name is typed first. The positive button is then clicked
     * and the looper idled so the dialog's handler has run.
     */
    static void ok(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (name != null) {
            ((EditText) dialog.findViewById(R.id.edittext_edit)).setText(name);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page a shown file's WebView displays: loadData's text is a data: URL body, which ends at '#' and decodes '%'. */
    static String shown(Dialog show) {
        // Filemanager may display a file through either WebView call. loadDataWithBaseURL keeps
        // the text raw. loadData's text is cut at the first '#' and percent-decoded here, so
        // "a%25b#x" yields "a%b".
        ShadowWebView webView = shadowOf((WebView) show.findViewById(R.id.webview_show));
        if (webView.getLastLoadDataWithBaseURL() != null) {
            return webView.getLastLoadDataWithBaseURL().data;
        }
        return Uri.decode(webView.getLastLoadData().data.split("#")[0]);
    }

    /** Show of an HTML file keeps CSS color codes and percent signs. */
    @Test
    public void showHtmlKeepsHashAndPercent() throws Exception {
        // The cell holds both a '#' and a '%', the two characters a data: URL body would cut or
        // decode if they were passed through unescaped.
        File dir = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        write(dir, "report.htm", "<html>\n<head>\n</head>\n<td style=\"color:#ff0000\">100%</td>\n</html>");
        Intent intent = new Intent(Robolectric.setupActivity(Activity.class), Filemanager.class);
        intent.putExtra("file_path", dir.getPath());
        intent.putExtra("send", true);
        Filemanager fm = Robolectric.buildActivity(Filemanager.class, intent).setup().get();
        choose(fm, "report.htm", "Show");
        String page = shown(ShadowDialog.getLatestDialog());
        assertTrue(page, page.contains("<td style=\"color:#ff0000\">100%</td>"));
    }

    /** Opened from Main's menu (send mode): Show shows a CSV's lines; rename (empty refused, existing target after Yes); delete. */
    @Test
    public void mainShowsRenamesDeletes() throws Exception {
        // Main is set up first so its database exists. Its own menu item then produces the intent,
        // so Filemanager opens with exactly the extras Main sends. Those extras leave note.txt out
        // of the listing.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        File dir = new File(Environment.getExternalStorageDirectory(), "MPS-TimeLog");
        write(dir, "log.csv", "Date;Caf\u00e9;Note\n01.02.2024;8;#2 at 100%\n");
        write(dir, "note.txt", "x");
        main.onOptionsItemSelected(main.optionsMenu.findItem(R.id.item_filemanager));
        Filemanager fm = Robolectric.buildActivity(Filemanager.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(List.of("..", "log.csv"), rows(fm));

        choose(fm, "log.csv", "Show");
        Dialog show = ShadowDialog.getLatestDialog();
        String page = shown(show);
        // Each CSV line ends in <br>. The é written as one windows-1252 byte comes back as é, and
        // '#' and '%' survive.
        assertTrue(page, page.contains("Date;Caf\u00e9;Note<br>01.02.2024;8;#2 at 100%<br>"));
        show.dismiss();

        choose(fm, "log.csv", "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename field is prefilled with the name without its extension.
        assertEquals("log", ((EditText) rename.findViewById(R.id.edittext_edit)).getText().toString());
        // A name of only a space is refused: the field gets an error and the dialog stays open.
        ok(" ");
        assertTrue(rename.isShowing());
        assertEquals("Enter a file name", ((EditText) rename.findViewById(R.id.edittext_edit)).getError().toString());
        // The typed base name gets the old .csv extension back, and the list reloads to show it.
        ok("week");
        assertFalse(rename.isShowing());
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("..", "week.csv"), rows(fm));

        // old.csv is written behind Filemanager's back, so reloadFiles is needed before the rename
        // can see it as an existing target.
        write(dir, "old.csv", "old");
        fm.reloadFiles();
        choose(fm, "week.csv", "Rename");
        // The first ok submits "old", which collides and opens an overwrite question. The second
        // ok answers Yes to it.
        ok("old");
        ok(null); // Yes to overwrite
        assertEquals(List.of("..", "old.csv"), rows(fm));
        // The leftover old.csv held the 3 bytes "old". A longer file means the renamed log
        // replaced it.
        assertTrue(new File(dir, "old.csv").length() > 3);

        // Delete asks for confirmation first, so ok(null) confirms it. The list then shows only
        // "..".
        choose(fm, "old.csv", "Delete");
        ok(null);
        assertEquals(List.of(".."), rows(fm));
        assertFalse(new File(dir, "old.csv").exists());
        assertEquals("File deleted", ShadowToast.getTextOfLatestToast());
    }
}
