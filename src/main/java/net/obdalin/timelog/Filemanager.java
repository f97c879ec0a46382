/*
 * Lets the user browse directories and pick a file, filtering the listing by extension and
 * offering show, send, rename and delete actions on a long press. onCreate reads the intent extras
 * into fields, and reloadFiles rebuilds the shared files list that FileAdapter draws; it runs on
 * each resume and after every navigation, rename or delete. onCreateContextMenu stores the pressed
 * entry in selectedFile and adds items whose group id names the action and whose item id is the
 * list position; onContextItemSelected then dispatches on that group id. A plain tap on a file
 * returns its path to the caller, except in send mode, where it opens the same context menu.
 */
package net.obdalin.timelog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.prefs.TimeLogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obdalin.timelog.free.R;

public class Filemanager extends AppCompatActivity {
	/**
	 * Wraps the same list object as files, so reloadFiles changes that list in place and then
	 * calls notifyDataSetChanged.
	 */
	public FileAdapter adapter;
	/**
	 * Name suffixes a file must end with to be listed; the empty array set in onCreate lets every
	 * file through.
	 */
	public String[] acceptedExtensions;
	public ArrayList<File> files;
	/**
	 * Starts at the root "/" unless the "file_path" extra names another start directory.
	 */
	public File currentDirectory;
	public ListView listView;
	public TimeLogHelper themeHelper;
	/**
	 * Result of applyTheme; it picks the viewer's text color and the light or dark warning icon.
	 */
	public boolean darkTheme;
	/**
	 * Set in onCreateContextMenu before any context item is chosen; the show action and the send
	 * MIME type read it.
	 */
	public File selectedFile;
	public boolean showHiddenFiles = false;
	public boolean sendMode = false;
	/**
	 * Read from the "button_color" preference; "red" and "gray" pick those icon tints, and every
	 * other value gives blue.
	 */
	public String buttonColor = "blue";

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Group ids 1 to 4 are show, send, rename and delete, as assigned in onCreateContextMenu.
		int groupId = item.getGroupId();
		if (groupId == 1) {
			// Show: html and csv files in a dialog, pdf files in an external viewer
			if (this.selectedFile.getName().endsWith(".htm") || this.selectedFile.getName().endsWith(".html") || this.selectedFile.getName().endsWith(".csv")) {
				View dialogView = getLayoutInflater().inflate(R.layout.dialog_show, null);
				final ProgressBar progressBar = dialogView.findViewById(R.id.progressbar_show);
				final WebView webView = dialogView.findViewById(R.id.webview_show);
				webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				// The progress bar stays up until the page finishes loading; only then is the web
				// view made visible.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						progressBar.setVisibility(View.GONE);
						webView.setVisibility(View.VISIBLE);
					}
				});
				StringBuilder builder = new StringBuilder();
				BufferedReader reader = null;
				try {
					// The text color follows the theme, because the web view background is made
					// transparent below.
					String textColor = this.darkTheme ? "white" : "black";
					if (this.selectedFile.getName().endsWith(".csv")) {
						// CSV is read as CP1252, and each line becomes one HTML line followed by
						// <br>. For example, the lines "a;b" and "c;d" give a body of
						// "a;b<br>c;d<br>", which is loaded as a UTF-8 string.
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.selectedFile), "CP1252"));
						builder.append("<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">");
						builder.append("<html><body>");
						builder.append("<head><style type=\"text/css\">body{color:");
						builder.append(textColor);
						builder.append("; font-size:small; white-space:nowrap; padding:0; margin:0;}</style></head>");
						String line;
						while ((line = reader.readLine()) != null) {
							builder.append(line);
							builder.append("<br>");
						}
						builder.append("</body></html>");
						webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "UTF-8", null);
					} else {
						// HTML files are read as UTF-8 and their lines are joined with no newline.
						// Only lines that equal exactly "<html>" or "<head>" are rewritten, so
						// indented or inline tags pass through unchanged.
						reader = new BufferedReader(new InputStreamReader(new FileInputStream(this.selectedFile), Charset.forName("UTF-8")));
						String line;
						while ((line = reader.readLine()) != null) {
							if (line.equals("<html>")) {
								builder.append("<html><body>");
								continue;
							}
							if (line.equals("<head>")) {
								// Inject the theme's text color and a smaller font
								builder.append("<head><style type=\"text/css\">body{color:");
								builder.append(textColor);
								// The "<head>" line is replaced by the rest of the style rule. In
								// the dark theme the output becomes "<head><style
								// ...>body{color:white; font-size:small; ...}</style>".
								line = "; font-size:small; padding:0; margin:0;} table{font-size:small; white-space:nowrap;}</style>";
							}
							builder.append(line);
						}
						webView.loadDataWithBaseURL(null, builder.toString(), "text/html", "UTF-8", null);
					}
					if (reader != null) {
						reader.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A transparent background lets the dialog's own background show behind the page.
				webView.setBackgroundColor(Color.TRANSPARENT);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				dialogBuilder.setTitle(this.selectedFile.getName());
				dialogBuilder.setView(dialogView);
				dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialogBuilder.show();
				return true;
			}
			// The show item exists only for .htm, .html, .csv and .pdf names, so only PDFs get
			// past this check.
			if (!this.selectedFile.getName().endsWith(".pdf")) {
				return true;
			}
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				viewIntent.setDataAndType(Uri.fromFile(this.selectedFile), "application/pdf");
			} else {
				viewIntent.setDataAndType(FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", this.selectedFile), "application/pdf");
				viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			// When no installed app can handle the intent, a toast is shown instead of starting
			// it.
			if (getPackageManager().queryIntentActivities(viewIntent, 0).size() <= 0) {
				Toast.makeText(this, R.string.toast_pdf_viewer_error, Toast.LENGTH_LONG).show();
				return true;
			}
			startActivity(viewIntent);
			return true;
		} else if (groupId == 2) {
			// The item id holds the list position recorded when the menu was built.
			File file = (File) this.listView.getItemAtPosition(item.getItemId());
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
				sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
			} else {
				sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", file));
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			// selectedFile and the file at this position are the same entry, since both come from
			// the position of the long press.
			if (this.selectedFile.getName().endsWith(".pdf")) {
				sendIntent.setType("application/pdf");
			} else {
				sendIntent.setType("text/plain");
			}
			startActivity(Intent.createChooser(sendIntent, getString(R.string.chooser_send_file)));
			return true;
		} else if (groupId == 3) {
			final File file = (File) this.listView.getItemAtPosition(item.getItemId());
			View dialogView = getLayoutInflater().inflate(R.layout.dialog_rename, null);
			String fileName = file.getName();
			// The name is split at its last dot, and the extension is kept apart from the editable
			// part. For "log.v2.csv" the extension is ".csv" and the base is "log.v2". A name with
			// no dot has an empty extension. ".nomedia" has an empty base.
			int dotIndex = fileName.lastIndexOf(".");
			final String extension = dotIndex >= 0 ? fileName.substring(dotIndex) : "";
			final String baseName = fileName.substring(0, fileName.length() - extension.length());
			final EditText editText = dialogView.findViewById(R.id.edittext_edit);
			editText.setText(baseName);
			// The whole base name is selected, so typing replaces it.
			editText.selectAll();
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
			editText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
				}

				@Override
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
					// A shown error is cleared as soon as the user edits the text.
					if (editText.getError() != null) {
						editText.setError(null);
					}
				}

				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {
				}
			});
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.dialog_rename);
			dialogBuilder.setView(dialogView);
			dialogBuilder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			// This listener is a placeholder. The real handler is attached after show() so that a
			// tap doesn't always close the dialog.
			dialogBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			final AlertDialog dialog = dialogBuilder.create();
			if (dialog.getWindow() != null) {
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
			// getButton only returns the button once the dialog is shown, so show() must run
			// before the listener is replaced below.
			dialog.show();
			// Own click handler so the dialog stays open on invalid input
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Surrounding spaces are trimmed. An empty name shows an error on the field
					// and leaves the dialog open. An unchanged base name just closes it.
					String newName = editText.getText().toString().trim();
					if (newName.length() > 0) {
						if (!newName.equals(baseName)) {
							try {
								// The target stays in the same directory and keeps the original
								// extension, so only the base name can change.
								final File target = new File(file.getParent(), newName + extension);
								if (!target.exists()) {
									// If renameTo fails, a toast is shown and the dialog stays
									// open for another try.
									if (!file.renameTo(target)) {
										Toast.makeText(Filemanager.this, R.string.toast_rename_unsuccessful, Toast.LENGTH_LONG).show();
										return;
									}
									// The list is reloaded before dismissing, so the new name is
									// visible at once.
									Filemanager.this.reloadFiles();
									dialog.dismiss();
									Toast.makeText(Filemanager.this, R.string.toast_file_renamed, Toast.LENGTH_SHORT).show();
								} else {
									// An existing target needs a second confirmation before it is
									// replaced.
									AlertDialog.Builder warningBuilder = new AlertDialog.Builder(Filemanager.this);
									warningBuilder.setIcon(Filemanager.this.darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
									warningBuilder.setTitle(R.string.dialog_warning);
									warningBuilder.setMessage(R.string.message_file_overwrite);
									warningBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface warningDialog, int which) {
										}
									});
									warningBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface warningDialog, int which) {
											// The existing target is removed first so renameTo can
											// take its name. The rename dialog behind the warning
											// is dismissed only on success.
											target.delete();
											if (!file.renameTo(target)) {
												Toast.makeText(Filemanager.this, R.string.toast_rename_unsuccessful, Toast.LENGTH_LONG).show();
												return;
											}
											Filemanager.this.reloadFiles();
											dialog.dismiss();
											Toast.makeText(Filemanager.this, R.string.toast_file_renamed, Toast.LENGTH_SHORT).show();
										}
									});
									warningBuilder.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(Filemanager.this, R.string.toast_rename_unsuccessful, Toast.LENGTH_LONG).show();
							}
						} else {
							dialog.dismiss();
						}
					} else {
						editText.setError(Filemanager.this.getString(R.string.toast_file_filename_empty));
					}
				}
			});
			return true;
		} else if (groupId == 4) {
			final File file = (File) this.listView.getItemAtPosition(item.getItemId());
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setIcon(this.darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light);
			dialogBuilder.setTitle(R.string.dialog_delete);
			// The confirmation message includes the file's name.
			dialogBuilder.setMessage(getString(R.string.message_delete3, file.getName()));
			dialogBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialogBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// On success the list is reloaded; a false result or an exception shows
						// the failure toast.
						if (!file.delete()) {
							Toast.makeText(Filemanager.this, R.string.toast_delete_unsuccessful, Toast.LENGTH_SHORT).show();
							return;
						}
						Filemanager.this.reloadFiles();
						Toast.makeText(Filemanager.this, R.string.toast_file_deleted, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(Filemanager.this, R.string.toast_delete_unsuccessful, Toast.LENGTH_SHORT).show();
					}
				}
			});
			dialogBuilder.show();
			return true;
		}
		// Items from other groups are consumed as well.
		return true;
	}

	@Override
    public void onConfigurationChanged(Configuration configuration) {
		this.themeHelper.applyLanguage(this);
		super.onConfigurationChanged(configuration);
	}

	@Override
	public void onCreate(Bundle bundle) {
		this.themeHelper = new TimeLogHelper();
		// The theme and language are applied before super.onCreate and setContentView, because a
		// theme must be set before views are inflated.
		this.darkTheme = this.themeHelper.applyTheme(this);
		this.themeHelper.applyLanguage(this);
		super.onCreate(bundle);
		setContentView(R.layout.filemanager);
		setTitle(R.string.activity_filemanager);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// An empty default gives blue icons in FileAdapter.
		this.buttonColor = PreferenceManager.getDefaultSharedPreferences(this).getString("button_color", "");
		TextView emptyView = findViewById(R.id.textview_empty);
		this.listView = findViewById(R.id.listview);
		// With the activity registered here, a long press on a row calls onCreateContextMenu.
		this.listView.setOnCreateContextMenuListener(this);
		this.listView.setEmptyView(emptyView);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = (File) Filemanager.this.listView.getItemAtPosition(position);
				// Picking a file finishes the activity with RESULT_OK and the file's absolute path
				// under "file_path". In send mode the context menu opens instead.
				if (file.isFile()) {
					if (!Filemanager.this.sendMode) {
						Intent intent = new Intent();
						intent.putExtra("file_path", file.getAbsolutePath());
						Filemanager.this.setResult(RESULT_OK, intent);
						Filemanager.this.finish();
					} else {
						Filemanager.this.listView.showContextMenuForChild(view);
					}
				} else {
					// The ".." placeholder moves up one level. At the root getParentFile is null,
					// so the directory stays the same. Any other directory is entered.
					if (file.getName().equals("..")) {
						File parentDirectory = Filemanager.this.currentDirectory.getParentFile();
						if (parentDirectory != null) {
							Filemanager.this.currentDirectory = parentDirectory;
						}
					} else {
						Filemanager.this.currentDirectory = file;
					}
					Filemanager.this.reloadFiles();
				}
			}
		});
		// The defaults are set before the extras are read. No listing happens here; onResume runs
		// afterwards and calls reloadFiles with the final values.
		this.currentDirectory = new File("/");
		this.files = new ArrayList<File>();
		this.adapter = new FileAdapter(this, this.files);
		this.listView.setAdapter(this.adapter);
		this.acceptedExtensions = new String[0];
		if (getIntent().hasExtra("file_path")) {
			this.currentDirectory = new File(getIntent().getStringExtra("file_path"));
		}
		if (getIntent().hasExtra("show_hidden_files")) {
			this.showHiddenFiles = getIntent().getBooleanExtra("show_hidden_files", false);
		}
		if (getIntent().hasExtra("accepted_file_extensions")) {
			ArrayList<String> extensions = getIntent().getStringArrayListExtra("accepted_file_extensions");
			// The list is copied into an array for ExtensionFilter.
			this.acceptedExtensions = extensions.toArray(new String[extensions.size()]);
		}
		if (getIntent().hasExtra("send")) {
			this.sendMode = getIntent().getBooleanExtra("send", false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
		// selectedFile must be set here, because onContextItemSelected reads it later. A directory
		// gets no items, so no menu appears for it.
		this.selectedFile = (File) this.listView.getItemAtPosition(info.position);
		if (!this.selectedFile.isDirectory()) {
			if (this.selectedFile.getName().endsWith(".htm") || this.selectedFile.getName().endsWith(".html") || this.selectedFile.getName().endsWith(".csv") || this.selectedFile.getName().endsWith(".pdf")) {
				// Each item uses the list position as its item id, so the handler can find the
				// entry again. Show is offered only for viewable types, and send only in send
				// mode.
				menu.add(1, info.position, 1, R.string.menu_show);
			}
			if (this.sendMode) {
				menu.add(2, info.position, 1, R.string.menu_send);
			}
			menu.add(3, info.position, 1, R.string.menu_rename);
			menu.add(4, info.position, 1, R.string.item_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_filemanager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity. Help opens the Help screen with "site" set to "filemanager".
		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.item_help) {
			Intent intent = new Intent(this, Help.class);
			intent.putExtra("site", "filemanager");
			startActivity(intent);
		}
		return true;
	}

	@Override
	public void onResume() {
		// Listing on every resume picks up changes made while another screen was in front.
		reloadFiles();
		super.onResume();
	}

	public void reloadFiles() {
		this.files.clear();
		// A ".." entry is added everywhere except the external storage root. This includes "/",
		// where tapping it does nothing because there is no parent.
		if (!this.currentDirectory.getPath().equals(Environment.getExternalStorageDirectory().getPath())) {
			this.files.add(new File(".."));
		}
		ExtensionFilter extensionFilter = new ExtensionFilter(this.acceptedExtensions);
		System.out.println(this.currentDirectory);
		// listFiles returns null for an unreadable path or one that is not a directory; in that
		// case the list keeps only the ".." entry, if any.
		File[] listedFiles = this.currentDirectory.listFiles(extensionFilter);
		if (listedFiles != null && listedFiles.length > 0) {
			for (File file : listedFiles) {
				// Hidden entries are skipped unless showHiddenFiles is true.
				if (!(file.isHidden() && !this.showHiddenFiles)) {
					this.files.add(file);
				}
			}
			// The ".." entry is sorted together with the listed files.
			Collections.sort(this.files, new FileComparator());
		}
		this.adapter.notifyDataSetChanged();
	}

	// Accepts directories and files ending with one of the extensions; no extensions accepts everything.
	public class ExtensionFilter implements FilenameFilter {
		public String[] extensions;

		public ExtensionFilter(String[] extensions) {
			this.extensions = extensions;
		}

		@Override
		public boolean accept(File dir, String name) {
			// Directories always pass so the user can navigate into them.
			if (new File(dir, name).isDirectory()) {
				return true;
			}
			if (this.extensions == null || this.extensions.length <= 0) {
				return true;
			}
			for (String extension : this.extensions) {
				// The match is a case-sensitive suffix test. With {".pdf"}, "a.pdf" passes and
				// "a.PDF" does not.
				if (name.endsWith(extension)) {
					return true;
				}
			}
			return false;
		}
	}

	public class FileAdapter extends ArrayAdapter<File> {
		public List<File> items;

		public FileAdapter(Context context, List<File> list) {
			// The adapter is backed by the caller's list, and items points to that same list.
			super(context, R.layout.filemanager_row, android.R.id.text1, list);
			this.items = list;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			int fileIcon;
			int folderIcon;
			if (view == null) {
				// A recycled row is reused; a new one is inflated only when none is given.
				view = getLayoutInflater().inflate(R.layout.filemanager_row, parent, false);
			}
			File file = this.items.get(position);
			TextView textView = view.findViewById(R.id.textview_text);
			textView.setSingleLine(true);
			textView.setText(file.getName());
			// The tint is chosen in two steps: "red" or else blue, then "gray" overrides. Tracing
			// "gray": the first step gives blue, and the second replaces it with gray.
			if (Filemanager.this.buttonColor.equals("red")) {
				fileIcon = R.drawable.ic_listview_file_red;
			} else {
				fileIcon = R.drawable.ic_listview_file_blue;
			}
			if (Filemanager.this.buttonColor.equals("gray")) {
				fileIcon = R.drawable.ic_listview_file_gray;
			}
			if (Filemanager.this.buttonColor.equals("red")) {
				folderIcon = R.drawable.ic_listview_folder_red;
			} else {
				folderIcon = R.drawable.ic_listview_folder_blue;
			}
			if (Filemanager.this.buttonColor.equals("gray")) {
				folderIcon = R.drawable.ic_listview_folder_gray;
			}
			// Entries for which isFile is false, including directories and "..", get the folder
			// icon.
			textView.setCompoundDrawablesWithIntrinsicBounds(file.isFile() ? Filemanager.this.getResources().getDrawable(fileIcon) : Filemanager.this.getResources().getDrawable(folderIcon), null, null, null);
			return view;
		}

	}

	// Directories before files, otherwise by name ignoring case.
	public class FileComparator implements Comparator {
		public FileComparator() {
		}

		@Override
		public int compare(Object first, Object second) {
			File file = (File) first;
			File file2 = (File) second;
			// The same File reference compares equal.
			if (file == file2) {
				return 0;
			}
			// A directory before a file returns -1; for example, directory "b" sorts ahead of file
			// "A.csv".
			if (file.isDirectory() && file2.isFile()) {
				return -1;
			}
			// This is false only when a file is compared with a directory, which returns 1. Two
			// directories, two files, or entries that are neither are ordered by name ignoring
			// case.
			if (!file.isFile() || !file2.isDirectory()) {
				return file.getName().compareToIgnoreCase(file2.getName());
			}
			return 1;
		}
	}
}
