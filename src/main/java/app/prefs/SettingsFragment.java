/*
 * Hosts the settings screen: it loads the preference layout, reads the "prefs" timer store and the
 * default preferences, and attaches a change listener to each list preference. It also handles
 * database backup and restore. Backup copies the database file into backupDir and may open a share
 * chooser. Restore starts a file picker, and its result in onActivityResult asks for confirmation
 * before the database is overwritten. After a restore, and from ArchiveCheckListener,
 * clearSavedSelection wipes the saved timer selection and reports the reset to the calling
 * activity.
 */
package app.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.obdalin.timelog.Filemanager;
import net.obdalin.timelog.free.R;

public class SettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Store named "prefs" holding the running timer's start and the saved client, project and
	 * activity ids and texts. It is set in onCreatePreferences, so the listeners rely on that
	 * having run.
	 */
	public SharedPreferences timerPrefs;

	/**
	 * Default preference store behind this screen; ButtonColorChangeListener compares the picked
	 * colour with the value stored here.
	 */
	public SharedPreferences defaultPrefs;

	/**
	 * Replaced with a new editor on each clearSavedSelection call.
	 */
	public SharedPreferences.Editor prefEditor;

	/**
	 * Helper used for database queries, theme and language, table creation and filter reset.
	 */
	public TimeLogHelper helper = new TimeLogHelper();

	/**
	 * Send checkbox of the most recently opened backup dialog; backupDatabase reads it to decide
	 * whether to share the copy, and it is null until a backup dialog has been shown.
	 */
	public CheckBox backupCheckBox;

	/**
	 * Result of applying the theme; chooses the dark or light warning icon in the restore dialog.
	 */
	public boolean darkTheme;

	// Backups go to the "Backup" folder inside the app's storage folder
	public File backupDir = new File(Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog/Backup");

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Preferences must be loaded from the XML before findPreference can return them below.
		setPreferencesFromResource(R.xml.settings, rootKey);
		timerPrefs = requireActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
		darkTheme = helper.applyTheme(requireActivity());

		// listPreference also sets each summary to the current entry, so labels are right before
		// any change; the listeners keep them current afterwards.
		ListPreference date = listPreference("date");
		date.setOnPreferenceChangeListener(new DateSummaryListener(this, date));
		ListPreference dateSeparator = listPreference("dateseparator");
		dateSeparator.setOnPreferenceChangeListener(new DateSeparatorSummaryListener(this, dateSeparator));
		ListPreference time = listPreference("time");
		time.setOnPreferenceChangeListener(new TimeSummaryListener(this, time));
		ListPreference dotComma = listPreference("dotcomma");
		dotComma.setOnPreferenceChangeListener(new DecimalSeparatorSummaryListener(this, dotComma));
		ListPreference duration = listPreference("duration");
		duration.setOnPreferenceChangeListener(new DurationSummaryListener(this, duration));
		ListPreference firstDay = listPreference("firstday");
		firstDay.setOnPreferenceChangeListener(new FirstDaySummaryListener(this, firstDay));
		ListPreference theme = listPreference("theme");
		theme.setOnPreferenceChangeListener(new ThemePreferenceListener(this, theme));
		ListPreference correction = listPreference("correction");
		correction.setOnPreferenceChangeListener(new CorrectionSummaryListener(this, correction));
		ListPreference shortRec = listPreference("short_rec");
		shortRec.setOnPreferenceChangeListener(new ShortRecSummaryListener(this, shortRec));
		ListPreference dateExport = listPreference("date_export");
		dateExport.setOnPreferenceChangeListener(new DateExportSummaryListener(this, dateExport));
		ListPreference sortExport = listPreference("sort_export");
		sortExport.setOnPreferenceChangeListener(new ListPrefSummaryListener(this, sortExport));
		ListPreference pdfFormat = listPreference("pdfformat");
		pdfFormat.setOnPreferenceChangeListener(new ListPrefSummaryListener(this, pdfFormat));
		ListPreference language = listPreference("language");
		language.setOnPreferenceChangeListener(new LanguageChangeListener(this, language));
		listPreference("button_color").setOnPreferenceChangeListener(new ButtonColorChangeListener(this));

		// Changes go through ArchiveCheckListener, while a tap also runs the running-timer
		// warning.
		Preference showArchive = findPreference("showarchive");
		showArchive.setOnPreferenceChangeListener(new ArchiveCheckListener(this));
		showArchive.setOnPreferenceClickListener(new ArchiveBlockedClickListener(this));

		// Backup asks for a file name and whether to send the copy
		findPreference("backup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				View view = getLayoutInflater().inflate(R.layout.dialog_backup, null);
				final EditText nameEdit = view.findViewById(R.id.edittext_edit);
				backupCheckBox = view.findViewById(R.id.checkbox_send);
				new AlertDialog.Builder(requireActivity()).setTitle(preference.getTitle()).setView(view)
					.setNegativeButton(R.string.button_cancel, null)
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The name is trimmed, so a name made only of spaces counts as empty
							// and shows the error toast.
							String name = nameEdit.getText().toString().trim();
							if (name.length() > 0) {
								// mkdirs creates the backup folder and its parents when missing;
								// if the folder cannot be made, the copy fails and backupDatabase
								// shows its failure toast.
								backupDir.mkdirs();
								// backupDatabase is static and takes the fragment, so it reads the
								// backupCheckBox set when this dialog opened.
								backupDatabase(SettingsFragment.this, backupDir, name);
							} else {
								Toast.makeText(requireActivity(), R.string.toast_file_filename_empty, Toast.LENGTH_LONG).show();
							}
						}
					}).show();
				return true;
			}
		});

		// Restore picks a .backup file; the result arrives in onActivityResult
		findPreference("restore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The file manager opens in backupDir and lists only .backup files; request code 1
				// is the one the restore confirmation checks.
				Intent intent = new Intent(requireActivity(), Filemanager.class);
				intent.putExtra("file_path", backupDir.getPath());
				ArrayList<String> extensions = new ArrayList<String>();
				extensions.add(".backup");
				intent.putStringArrayListExtra("accepted_file_extensions", extensions);
				startActivityForResult(intent, 1);
				return true;
			}
		});
	}

	// Finds a list preference and shows its current entry as summary
	public ListPreference listPreference(String key) {
		ListPreference preference = findPreference(key);
		preference.setSummary(preference.getEntry());
		return preference;
	}

	// Result of the backup file picker: asks for confirmation, then restores the database
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// A cancelled or failed pick, meaning any result other than RESULT_OK, shows no dialog.
		if (resultCode == Activity.RESULT_OK) {
			int warningIconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;

			new AlertDialog.Builder(requireActivity()).setIcon(warningIconId).setTitle(R.string.dialog_restore).setMessage(R.string.message_restore)
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The confirmation appears for any request code, but only code 1 from the
						// restore picker leads to a copy.
						if (requestCode == 1) {
							if (data.hasExtra("file_path")) {
								String restore_filename = data.getStringExtra("file_path");
								if (restore_filename != null) {
									File backupFile = new File(restore_filename);

									FileInputStream fromFile = null;
									OutputStream toFile = null;
									try {
										fromFile = new FileInputStream(backupFile.getPath());
										// The target is the folder that holds the app database
										// "MPS-TimeLog"; the file is overwritten in place under
										// that name.
										String restorePath = requireActivity().getDatabasePath("MPS-TimeLog").getParent();
										if (restorePath != null) {
											// True when the folder exists or was just created; if
											// creation fails, nothing is copied and no toast
											// appears.
											boolean make_dir_restore = false;
											File targetDirectory = new File(restorePath);
											if (!targetDirectory.exists()) {
												make_dir_restore = targetDirectory.mkdirs();
											} else {
												make_dir_restore = true;
											}

											if (make_dir_restore) {
												toFile = new FileOutputStream(targetDirectory.getPath() + "/MPS-TimeLog");
												// Copies in 1024-byte chunks until read reports the
												// end; a 2500-byte backup takes reads of 1024, 1024
												// and 452 bytes.
												byte[] buffer = new byte[1024];
												int restore_count;
												while ((restore_count = fromFile.read(buffer)) > 0) {
													toFile.write(buffer, 0, restore_count);
												}

												toFile.flush();
												toFile.close();
												fromFile.close();

												Toast.makeText(requireActivity(), R.string.toast_restored_successful, Toast.LENGTH_SHORT).show();

												// After the file is replaced the helper creates
												// tables on the restored database, the saved
												// selection is cleared because its ids belong to the
												// replaced data, and filters are reset.
												helper.createTables(requireActivity());

												clearSavedSelection(SettingsFragment.this, true);

												helper.clearFilters(requireActivity());
											}
										} else {
											Toast.makeText(requireActivity(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
										}

									} catch (FileNotFoundException e) {
										Toast.makeText(requireActivity(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();

										e.printStackTrace();
									} catch (IOException e) {
										Toast.makeText(requireActivity(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();

										e.printStackTrace();
									} finally {
										// Closes any stream left open when an exception stopped
										// the copy part way.
										try {
											if (toFile != null) toFile.close();
											if (fromFile != null) fromFile.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								} else {
									Toast.makeText(requireActivity(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}).show();
		}
	}

	// Copies the database into the given directory and optionally offers to share the copy
	public static void backupDatabase(SettingsFragment fragment, File backup_directory, String filename) {
		// Streams start as null so the finally block closes only those that were opened.
		FileInputStream fileInputStream = null;
		FileOutputStream fileOutputStream = null;
		try {
			// The source is the live database file; the copy goes into backup_directory as the
			// name plus ".backup", so "work" gives work.backup.
			String inFileName = fragment.requireActivity().getDatabasePath("MPS-TimeLog").toString();
			fileInputStream = new FileInputStream(inFileName);
			FileChannel fileChannel = fileInputStream.getChannel();

			String outFileName = backup_directory.getPath() + "/" + filename + ".backup";
			fileOutputStream = new FileOutputStream(outFileName);
			FileChannel fileChannelOut = fileOutputStream.getChannel();

			// Copies from position 0 for the file's full current size in one transferTo call.
			fileChannel.transferTo(0, fileChannel.size(), fileChannelOut);

			fileInputStream.close();
			fileChannel.close();
			fileOutputStream.close();
			fileChannelOut.close();

			// Sharing is offered only if a backup dialog set the checkbox, it is ticked, and the
			// copied file exists.
			if (fragment.backupCheckBox != null) {
				if (fragment.backupCheckBox.isChecked()) {
					File backup_file = new File(backup_directory.getPath(), filename + ".backup");

					if (backup_file.exists()) {
						Intent share = new Intent(Intent.ACTION_SEND);

						// Before Android 7.0 (API 24) a file Uri is passed directly. From 7.0 on,
						// a file Uri shared with another app throws FileUriExposedException, so a
						// FileProvider content Uri with authority "<package>.provider" and
						// temporary read permission is used instead.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup_file));
						} else {
							Uri backup_uri = FileProvider.getUriForFile(fragment.requireActivity(), fragment.requireActivity().getPackageName() + ".provider",
							backup_file);

							share.putExtra(Intent.EXTRA_STREAM, backup_uri);
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}

						// Any MIME type is declared so every app that accepts shared files can
						// appear in the chooser.
						share.setType("*/*");
						fragment.startActivity(Intent.createChooser(share, fragment.getString(R.string.chooser_send_backup)));
					}
				}
			}

			// The success toast shows after the chooser starts, whether or not sharing was asked
			// for.
			Toast.makeText(fragment.requireActivity(), R.string.toast_backup_successful, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(fragment.requireActivity(), R.string.toast_backup_unsuccessful, Toast.LENGTH_LONG).show();
		} finally {
			try {
				if (fileOutputStream != null) fileOutputStream.close();
				if (fileInputStream != null) fileInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clears the saved timer start and the saved project and activity ids and texts in "prefs",
	 * and the client id and text only when resetClient is true. It then sets RESULT_OK with a
	 * "reset" extra on the hosting activity so the caller learns that the selection was reset.
	 */
	public static void clearSavedSelection(SettingsFragment fragment, boolean resetClient) {
		fragment.prefEditor = fragment.timerPrefs.edit();
		fragment.prefEditor.putString("start", "");
		if (resetClient) {
			fragment.prefEditor.putString("client_text", "");
		}
		fragment.prefEditor.putString("project_text", "");
		fragment.prefEditor.putString("activity_text", "");
		if (resetClient) {
			fragment.prefEditor.putString("client_id", "");
		}
		fragment.prefEditor.putString("project_id", "");
		fragment.prefEditor.putString("activity_id", "");
		// apply writes to disk in the background, but the in-memory values change at once, so
		// later reads see the cleared selection.
		fragment.prefEditor.apply();

		Intent returnIntent = new Intent();
		returnIntent.putExtra("reset", "");
		fragment.requireActivity().setResult(Activity.RESULT_OK, returnIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs before the superclass so the app language is applied again whenever the device
		// configuration changes.
		helper.applyLanguage(requireActivity());

		super.onConfigurationChanged(newConfig);
	}
}
