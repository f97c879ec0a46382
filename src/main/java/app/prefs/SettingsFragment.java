package app.prefs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

import net.obdalin.timelog.free.R;

/**
 * Settings screen that backs up and restores the "MPS-TimeLog" database and resets the saved
 * client, project and activity selection.
 */
public class SettingsFragment extends b.m.f {

	public SharedPreferences timerPrefs;

	public SharedPreferences colorPrefs;

	public SharedPreferences.Editor prefEditor;

	public TimeLogHelper database = new TimeLogHelper();

	public CheckBox backupCheckBox;

	public boolean darkTheme;

	// Result of the backup file picker: asks for confirmation, then restores the database
	@Override
	public void F(final int requestCode, int resultCode, final Intent data) {
		// Nothing happens unless the picker returned RESULT_OK. The restore only runs after the
		// user answers yes.
		if (resultCode == Activity.RESULT_OK) {
			int warningIconId = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;

			new AlertDialog.Builder(i0()).setIcon(warningIconId).setTitle(R.string.dialog_restore).setMessage(R.string.message_restore)
				.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				}).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only request code 1 carries a backup path in the "file_path" extra. Any
						// other code closes the dialog with no effect.
						if (requestCode == 1) {
							if (data.hasExtra("file_path")) {
								String restore_filename = data.getStringExtra("file_path");
								if (restore_filename != null) {
									File backupFile = new File(restore_filename);

									FileInputStream fromFile;
									try {
										fromFile = new FileInputStream(backupFile.getPath());
										// The backup overwrites the live database file in the
										// app's database directory. That directory is created
										// first when it is missing.
										String restorePath = i0().getDatabasePath("MPS-TimeLog").getParent();
										if (restorePath != null) {
											boolean make_dir_restore = false;
											File targetDirectory = new File(restorePath);
											if (!targetDirectory.exists()) {
												make_dir_restore = targetDirectory.mkdirs();
											} else {
												make_dir_restore = true;
											}

											if (make_dir_restore) {
												OutputStream toFile = new FileOutputStream(targetDirectory.getPath() + "/MPS-TimeLog");
												byte[] buffer = new byte[1024];
												int restore_count;
												// read returns -1 at end of stream, which ends the
												// copy.
												while ((restore_count = fromFile.read(buffer)) > 0) {
													toFile.write(buffer, 0, restore_count);
												}

												toFile.flush();
												toFile.close();
												fromFile.close();

												Toast.makeText(i0(), R.string.toast_restored_successful, Toast.LENGTH_SHORT).show();

												// Runs after the copy, so it acts on the restored
												// file rather than the old one.
												database.createTables(i0());

												// Ids saved before the restore may not exist in the
												// restored data, so the whole selection is cleared,
												// including the client.
												clearSavedSelection(SettingsFragment.this, true);

												database.clearFilters(i0());
											}
										} else {
											Toast.makeText(i0(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
										}

									} catch (FileNotFoundException e) {
										Toast.makeText(i0(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();

										e.printStackTrace();
									} catch (IOException e) {
										Toast.makeText(i0(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();

										e.printStackTrace();
									}
								} else {
									Toast.makeText(i0(), R.string.toast_restored_unsuccessful, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}).show();
		}
	}

	// Copies the database into the given directory and optionally offers to share the copy
	public static void backupDatabase(SettingsFragment fragment, File backup_directory, String filename) {
		try {
			String inFileName = fragment.i0().getDatabasePath("MPS-TimeLog").toString();
			FileInputStream fileInputStream = new FileInputStream(inFileName);
			FileChannel fileChannel = fileInputStream.getChannel();

			// The output is "<backup_directory>/<filename>.backup"; for example "log" gives
			// ".../log.backup". An existing file with that name is truncated and overwritten.
			String outFileName = backup_directory.getPath() + "/" + filename + ".backup";
			FileOutputStream fileOutputStream = new FileOutputStream(outFileName);
			FileChannel fileChannelOut = fileOutputStream.getChannel();

			// Copies from offset 0 for the size the database file has at this moment.
			fileChannel.transferTo(0, fileChannel.size(), fileChannelOut);

			fileInputStream.close();
			fileChannel.close();
			fileOutputStream.close();
			fileChannelOut.close();

			// Sharing is offered only when the checkbox exists, is checked and the copy is on
			// disk. Otherwise only the toast follows.
			if (fragment.backupCheckBox != null) {
				if (fragment.backupCheckBox.isChecked()) {
					File backup_file = new File(backup_directory.getPath(), filename + ".backup");

					if (backup_file.exists()) {
						Intent share = new Intent(Intent.ACTION_SEND);

						if (Build.VERSION.SDK_INT < 24) {
							share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(backup_file));
						} else {
							Uri backup_uri = FileProvider.b(fragment.i0(), fragment.i0().getPackageName() + ".provider",
							backup_file);

							share.putExtra(Intent.EXTRA_STREAM, backup_uri);
							share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						}

						share.setType("*/*");
						fragment.t0(Intent.createChooser(share, fragment.x(R.string.chooser_send_backup)));
					}
				}
			}

			Toast.makeText(fragment.i0(), R.string.toast_backup_successful, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(fragment.i0(), R.string.toast_backup_unsuccessful, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears "start" and the project and activity text and ids. The client fields are cleared only
	 * when resetClient is true.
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
		// apply saves in the background, but reads through timerPrefs see the empty values at
		// once.
		fragment.prefEditor.apply();

		Intent returnIntent = new Intent();
		// RESULT_OK with a "reset" extra tells the caller that the selection was cleared.
		returnIntent.putExtra("reset", "");
		fragment.i0().setResult(Activity.RESULT_OK, returnIntent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Runs on every configuration change, before the superclass handles the change.
		database.applyLanguage(i0());

		super.onConfigurationChanged(newConfig);
	}
}
