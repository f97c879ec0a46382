/*
 * Runs a time-recording screen. The user picks a client, a project and an activity in a selection
 * screen, then starts, pauses, resumes and stops a recording, and its elapsed hours and minutes
 * tick once a second. The recording state lives in the "prefs" SharedPreferences: "start" holds
 * the epoch millis floored to the minute, "pause" holds whether the interval is a pause, and the
 * current selections are kept there too. onStop writes that state and onStart reads it back, so a
 * recording survives the activity closing. setRecordState closes the current interval, writes it
 * to the Data table through insertEntry under a short-recording rule, and opens the next one. The
 * time picker moves the start and can also correct the previous entry's end.
 */
package net.obdalin.timelog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.MobileAds;

import app.prefs.AdManager;
import app.prefs.PermissionOkListener;
import app.prefs.CreateConfirmListener;
import app.prefs.DialogDismissListener;
import app.prefs.DismissClickListener;
import app.prefs.IgnoreToastClickListener;
import app.prefs.PermissionRequestListener;
import app.prefs.SkipClickListener;
import app.prefs.TagEditDialogListener;
import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Main extends AppCompatActivity {

    /**
     * Recomputed by showTimePicker from the displayed start text before each picker opens, so the
     * picker matches the current time format.
     */
    public boolean is24Hour = true;

    public TextView dateView;
    public TextView startView;
    public TextView endView;
    public TextView recView;
    public TextView hoursView;
    public TextView colonView;
    public TextView minutesView;

    public Button clientButton;
    public Button projectButton;
    public Button activityButton;
    public Button startButton;
    public Button stopButton;
    public Button fromButton;
    public Button pauseButton;
    public Button continueButton;
    public Button tagsButton;
    public Button notesButton;

    public TimeLogHelper timeLogHelper;

    public SharedPreferences prefs;
    public SharedPreferences defaultPrefs;
    public SharedPreferences.Editor prefsEditor;

    public NotificationManagerCompat notificationManager;

    public Handler handler;

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat timeFormat;

    /**
     * Holds the start time being edited in the picker; onTimeSet takes the year, month and day
     * from it.
     */
    public Calendar dateCalendar = Calendar.getInstance();
    /**
     * Receives the new start built in onTimeSet, then is shifted by a day where needed.
     */
    public Calendar startCalendar = Calendar.getInstance();

    /**
     * The SystemClock.elapsedRealtime value matching the recording start; tickRunnable shows
     * elapsedRealtime minus this, so changes to the wall clock do not disturb a running display.
     */
    public long baseElapsed;
    public boolean paused = false;
    public boolean running = false;

    public String storageDir;

    public TimePickerDialog timePickerDialog;

    public AlertDialog infoDialog;

    /**
     * Time of the last accepted back press, used for the press-twice-to-exit rule in onKeyDown.
     */
    public long lastBackPress = 0;

    /**
     * When false, onDestroy skips cancelling notification 1 and shutting down the Transfer state.
     */
    public boolean stopOnDestroy = true;
    public boolean darkTheme;

    public Toast exitToast;

    public Menu optionsMenu;

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate and setContentView, so the layout
        // inflates with them.
        timeLogHelper = new TimeLogHelper();
        darkTheme = timeLogHelper.applyTheme(this);
        timeLogHelper.applyLanguage(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // With false, defaults from the settings XML are written only the first time, and values
        // the user chose are kept.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        prefs = getSharedPreferences("prefs", MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // This single editor is shared by every method; each change is written with an explicit
        // commit.
        prefsEditor = prefs.edit();

        timeLogHelper.createTables(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {
                // Request code 1 is matched in onRequestPermissionsResult.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }

        storageDir = Environment.getExternalStorageDirectory().getPath() + "/MPS-TimeLog";

        File timelogdir = new File(storageDir);
        if (!timelogdir.exists()) {
            timelogdir.mkdirs();
        }

        notificationManager = NotificationManagerCompat.from(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager systemNotificationManager = getSystemService(NotificationManager.class);
            if (systemNotificationManager != null) {
                // The channel id is the app-name string. showNotification passes the same string
                // as its channel id, so the two must stay equal on Android O and later.
                NotificationChannel notificationChannel = new NotificationChannel(getString(R.string.activity_app_name), getString(R.string.activity_app_name), NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                systemNotificationManager.createNotificationChannel(notificationChannel);
            }
        }

        dateView = findViewById(R.id.textview_date);
        startView = findViewById(R.id.textview_start);
        endView = findViewById(R.id.textview_end);
        recView = findViewById(R.id.textview_rec);
        hoursView = findViewById(R.id.textview_hours);
        colonView = findViewById(R.id.textview_colon);
        minutesView = findViewById(R.id.textview_minutes);
        handler = new Handler();
        // The elapsed display starts at 00:00 until tickRunnable takes over.
        hoursView.setText("00");
        colonView.setText(":");
        minutesView.setText("00");

        clientButton = findViewById(R.id.button_client);
        clientButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Select.class);
                // The first element names the level being chosen and matches the request code (1
                // client, 2 project, 3 activity, 4 tags); onActivityResult checks that code. The
                // button tags read here are set in onStart before any click can arrive.
                String[] row = {"1", "1", clientButton.getText().toString(),
                        projectButton.getText().toString(), activityButton.getText().toString(),
                        clientButton.getTag().toString(), projectButton.getTag().toString(),
                        activityButton.getTag().toString(), ""};
                intent.putExtra("row", row);
                startActivityForResult(intent, 1);
            }
        });
        clientButton.requestFocus();

        projectButton = findViewById(R.id.button_project);
        projectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Select.class);
                String[] row = {"2", "1", clientButton.getText().toString(),
                        projectButton.getText().toString(), activityButton.getText().toString(),
                        clientButton.getTag().toString(), projectButton.getTag().toString(),
                        activityButton.getTag().toString(), ""};
                intent.putExtra("row", row);
                startActivityForResult(intent, 2);
            }
        });

        activityButton = findViewById(R.id.button_activity);
        activityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Select.class);
                String[] row = {"3", "1", clientButton.getText().toString(),
                        projectButton.getText().toString(), activityButton.getText().toString(),
                        clientButton.getTag().toString(), projectButton.getTag().toString(),
                        activityButton.getTag().toString(), ""};
                intent.putExtra("row", row);
                startActivityForResult(intent, 3);
            }
        });

        fromButton = findViewById(R.id.button_from);
        fromButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showTimePicker();
            }
        });

        pauseButton = findViewById(R.id.button_pause);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the running interval and opens a pause interval. setRecordState sets
                // aside the current tags and notes because pause is true.
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                showNotification(Main.this, R.string.notification_ticker2, R.string.notification_text2);

                setRecordState(Main.this, true, true, false, R.drawable.ic_pause_on, getString(R.string.textview_pause));
            }
        });

        continueButton = findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                showNotification(Main.this, R.string.notification_ticker3, R.string.notification_text);

                // Closes the pause interval and opens a normal one. resume is true, so the tags
                // and notes set aside at pause come back.
                setRecordState(Main.this, true, false, true, R.drawable.ic_rec_on, getString(R.string.textview_record));
            }
        });

        tagsButton = findViewById(R.id.button_tags);
        tagsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Select.class);
                // For tags only the last element carries data: the currently chosen tag ids.
                String[] row = {"4", "1", "", "", "", "", "", "", tagsButton.getTag().toString()};
                intent.putExtra("row", row);
                startActivityForResult(intent, 4);
            }
        });

        notesButton = findViewById(R.id.button_notes);
        notesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotesDialog(Main.this);
            }
        });

        startButton = findViewById(R.id.button_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showNotification(Main.this, R.string.notification_ticker, R.string.notification_text);

                // Client and project are locked while recording; from, pause, tags and notes
                // become usable only now.
                clientButton.setEnabled(false);
                projectButton.setEnabled(false);
                fromButton.setEnabled(true);
                pauseButton.setEnabled(true);
                tagsButton.setEnabled(true);
                notesButton.setEnabled(true);

                startButton.setVisibility(View.GONE);
                stopButton.setVisibility(View.VISIBLE);

                // rec true with no stored "start" opens the first interval without writing an
                // entry.
                setRecordState(Main.this, true, false, false, R.drawable.ic_rec_on, getString(R.string.textview_record));
            }
        });

        stopButton = findViewById(R.id.button_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Id 0 is the ongoing notification that showNotification posts.
                notificationManager.cancel(0);

                clientButton.setEnabled(true);
                projectButton.setEnabled(true);
                fromButton.setEnabled(false);
                pauseButton.setEnabled(false);
                tagsButton.setEnabled(false);
                notesButton.setEnabled(false);

                startButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);

                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);

                // rec false closes the interval and clears "start", so nothing new opens.
                setRecordState(Main.this, false, false, false, R.drawable.ic_rec_off, "");
            }
        });

        Button protocolButton = findViewById(R.id.button_protocol);
        protocolButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Main.this, Protocol.class);
                // Request code 6; onActivityResult finishes this activity when the result carries
                // "exit".
                startActivityForResult(intent, 6);
            }
        });

        // initialise the mobile ads SDK
        if (new TimeLogHelper().isNetworkAvailable(this)) {
            // The ads SDK is initialised only when a network is available.
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        }

        AdManager adManager = new AdManager();
        adManager.showAdOrPromo(this, R.id.linearlayout_main);

        dateFormat = new SimpleDateFormat(timeLogHelper.getDateFormat(this), Locale.getDefault());
        timeLogHelper.saveProtocol(this, "");

        // Dates the display today and zeroes the times and the elapsed base before onStart
        // restores any running recording.
        resetDisplay();
    }

    /**
     * Stores the outcome of request 1 under "permission". The file manager and transfer menu items
     * check this flag, and they treat a missing flag as granted.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    prefsEditor.putBoolean("permission", true);
                    prefsEditor.commit();

                    File timelogdir = new File(storageDir);
                    if (!timelogdir.exists()) {
                        timelogdir.mkdirs();
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    prefsEditor.putBoolean("permission", false);
                    prefsEditor.commit();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // The explanation dialog appears only when the system reports that a
                        // rationale should be shown; otherwise the denial is only recorded.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            int icon = darkTheme ? R.drawable.ic_action_warning_dark : R.drawable.ic_action_warning_light;
                            builder.setIcon(icon);
                            builder.setTitle(R.string.dialog_permission);
                            builder.setMessage(R.string.message_permission);
                            builder.setCancelable(false);
                            builder.setNeutralButton(R.string.button_repeat, new PermissionRequestListener(this));
                            builder.setPositiveButton(R.string.button_ok, new PermissionOkListener(this));
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the screen from the saved state: the selections first, then either the running
     * recording or the idle layout.
     */
    @Override
    public void onStart() {
        super.onStart();

        String start = prefs.getString("start", "");
        String clientId = prefs.getString("client_id", "");
        String clientText = prefs.getString("client_text", "");
        String projectId = prefs.getString("project_id", "");
        String projectText = prefs.getString("project_text", "");
        String activityId = prefs.getString("activity_id", "");
        String activityText = prefs.getString("activity_text", "");
        String tagsId = prefs.getString("tags_id", "");
        String notes = prefs.getString("notes", "");

        dateFormat = new SimpleDateFormat(timeLogHelper.getDateFormat(this), Locale.getDefault());
        timeFormat = new SimpleDateFormat(timeLogHelper.getTimeFormat(this), Locale.getDefault());

        // Each level is restored only when its saved text is non-empty; the cascade below handles
        // empty levels.
        if (clientText.length() > 0) {
            clientButton.setTag(clientId);
            clientButton.setText(clientText);
            clientButton.setEnabled(true);
        }

        if (projectText.length() > 0) {
            projectButton.setTag(projectId);
            projectButton.setText(projectText);
            projectButton.setEnabled(true);
        }

        tagsButton.setTag(tagsId);
        notesButton.setTag(notes);

        if (activityText.length() > 0) {
            activityButton.setTag(activityId);
            activityButton.setText(activityText);
            activityButton.setEnabled(true);
        }

        // The first empty level shows the select label, and every level below it is blanked and
        // disabled. For example, a saved client with no project enables the project button and
        // disables activity.
        if (clientText.length() == 0) {
            clientButton.setText(R.string.button_select);
            clientButton.setTag("");
            projectButton.setText("");
            projectButton.setTag("");
            activityButton.setText("");
            activityButton.setTag("");

            clientButton.setEnabled(true);
            projectButton.setEnabled(false);
            activityButton.setEnabled(false);
        } else if (projectText.length() == 0) {
            projectButton.setText(R.string.button_select);
            projectButton.setTag("");
            activityButton.setText("");
            activityButton.setTag("");

            projectButton.setEnabled(true);
            activityButton.setEnabled(false);
        } else if (activityText.length() == 0) {
            activityButton.setText(R.string.button_select);
            activityButton.setTag("");

            activityButton.setEnabled(true);
        }

        // A non-empty "start" means a recording is running, even if the activity was closed in
        // between.
        if (start.length() > 0) {
            clientButton.setEnabled(false);
            projectButton.setEnabled(false);
            startButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.VISIBLE);
            fromButton.setEnabled(true);
            pauseButton.setEnabled(true);
            tagsButton.setEnabled(true);
            notesButton.setEnabled(true);

            long realNow = new Date().getTime();
            // Maps the wall-clock start onto the elapsedRealtime timeline. With start 10:00:00 and
            // now 10:25:30, baseElapsed is 25.5 minutes before the current elapsedRealtime, so the
            // display shows 00:25.
            baseElapsed = Long.parseLong(start) - realNow + SystemClock.elapsedRealtime();

            // Starts the tick loop at once; onStop removes it again.
            handler.postDelayed(tickRunnable, 0);
            running = true;

            paused = prefs.getBoolean("pause", false);
            if (paused) {
                pauseButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                recView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                        .getDrawable(R.drawable.ic_pause_on), null, null, null);
                recView.setText(R.string.textview_pause);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
                continueButton.setVisibility(View.GONE);
                recView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                        .getDrawable(R.drawable.ic_rec_on), null, null, null);
                recView.setText(R.string.textview_record);
            }

            dateView.setText(dateFormat.format(Long.parseLong(start)));
            startView.setText(timeFormat.format(Long.parseLong(start)));
            startView.setTag(start);
        } else {
            // Start is allowed only when a real activity is chosen, not the select placeholder.
            if (activityButton.getText().toString().length() > 0 && !activityButton.getText().toString()
                    .equals(getString(R.string.button_select))) {
                startButton.setEnabled(true);
            } else {
                startButton.setEnabled(false);
            }

            startButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.GONE);
            fromButton.setEnabled(false);
            pauseButton.setEnabled(false);
            tagsButton.setEnabled(false);
            notesButton.setEnabled(false);

            recView.setCompoundDrawablesWithIntrinsicBounds(getResources()
                    .getDrawable(R.drawable.ic_rec_off), null, null, null);
            recView.setText("");

            // After a stop the start tag still holds the last interval's millis; it is reformatted
            // because the date and time formats may have changed in settings.
            if (startView.getTag() != null) {
                dateView.setText(dateFormat.format(Long.parseLong(startView.getTag().toString())));
                startView.setText(timeFormat.format(Long.parseLong(startView.getTag().toString())));

                if (endView.getTag() != null) {
                    endView.setText(timeFormat.format(Long.parseLong(endView.getTag().toString())));
                }
            }
        }
    }

    /**
     * Saves the selections so onStart can restore them, and stops the tick loop while the screen
     * is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();

        String clientText = clientButton.getText().toString();
        String projectText = projectButton.getText().toString();
        String activityText = activityButton.getText().toString();
        String clientId = clientButton.getTag().toString();
        String projectId = projectButton.getTag().toString();
        String activityId = activityButton.getTag().toString();
        String tagsId = tagsButton.getTag().toString();
        String notes = notesButton.getTag().toString();

        // The select placeholder is stored as empty text and id, so onStart's cascade treats that
        // level as unset.
        if (clientText.equals(getString(R.string.button_select))) {
            clientText = "";
            clientId = "";
        }

        if (projectText.equals(getString(R.string.button_select))) {
            projectText = "";
            projectId = "";
        }

        if (activityText.equals(getString(R.string.button_select))) {
            activityText = "";
            activityId = "";
        }

        prefsEditor.putString("client_text", clientText);
        prefsEditor.putString("project_text", projectText);
        prefsEditor.putString("activity_text", activityText);
        prefsEditor.putString("client_id", clientId);
        prefsEditor.putString("project_id", projectId);
        prefsEditor.putString("activity_id", activityId);
        prefsEditor.putString("tags_id", tagsId);
        prefsEditor.putString("notes", notes);
        prefsEditor.commit();

        handler.removeCallbacks(tickRunnable);
        running = false;
    }

    /**
     * Static entry point that writes an interval using this activity's current selections.
     */
    public static void addEntry(Main main, String start, String end) {
        main.insertEntry(start, end);
    }

    /**
     * Static entry point to the start-time picker.
     */
    public static void pickStartTime(Main main) {
        main.showTimePicker();
    }

    /**
     * Requires startView's tag to hold start millis. The from button that opens this is enabled
     * only while a recording runs.
     */
    public final void showTimePicker() {
        dateCalendar.setTimeInMillis(Long.parseLong(startView.getTag().toString()));

        hour = dateCalendar.get(Calendar.HOUR_OF_DAY);
        minute = dateCalendar.get(Calendar.MINUTE);

        // The picker uses 12-hour mode only when the displayed start carries an AM/PM marker, in
        // English or in German.
        is24Hour = !startView.getText().toString().contains("AM") &&
                !startView.getText().toString().contains("PM") &&
                !startView.getText().toString().contains("vorm.") &&
                !startView.getText().toString().contains("nachm.");

        timePickerDialog = new TimePickerDialog(this, timeSetListener, hour, minute, is24Hour);
        timePickerDialog.updateTime(hour, minute);
        timePickerDialog.show();
    }

    /**
     * The time the picker opened with; onTimeSet compares against it and does nothing when the
     * user keeps the same time.
     */
    public int hour;
    public int minute;

    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

        // Moves the recording start to the picked time, realigns the elapsed display, optionally
        // corrects the previous entry's end, and stores the new start.
        public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
            if ((hour != selectedHour) || (minute != selectedMinute)) {
                // The loop is stopped while the base changes and reposted at the end, so only one
                // loop runs.
                handler.removeCallbacks(tickRunnable);

                hour = selectedHour;
                minute = selectedMinute;

                // Builds the picked time on the old start's date, at a whole minute.
                startCalendar.set(dateCalendar.get(Calendar.YEAR),
                        dateCalendar.get(Calendar.MONTH),
                        dateCalendar.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
                startCalendar.set(Calendar.MILLISECOND, 0);

                // advance or rewind next or previous day
                long now = new Date().getTime();
                long then = startCalendar.getTimeInMillis();

                // The new start is pulled into the past. At 09:10, picking 23:30 on today's date
                // would lie in the future, so it becomes yesterday 23:30. If the old start was
                // yesterday 08:00 and the pick is 08:30 at 09:00 today, the result is 25 hours
                // back, so one day is added: today 08:30.
                if (then > now) {
                    startCalendar.setTimeInMillis(then - AlarmManager.INTERVAL_DAY);
                } else {
                    if (now - then > AlarmManager.INTERVAL_DAY) {
                        startCalendar.setTimeInMillis(then + AlarmManager.INTERVAL_DAY);
                    }
                }

                // Same alignment as in onStart: the display shows now minus the new start.
                baseElapsed = SystemClock.elapsedRealtime() -
                        (now - startCalendar.getTimeInMillis());

                dateView.setText(dateFormat.format(startCalendar.getTime()));
                startView.setText(timeFormat.format(startCalendar.getTime()));
                startView.setTag(String.valueOf(startCalendar.getTimeInMillis()));

                String start = prefs.getString("start", "");
                long from = Long.parseLong(start);
                // then now holds the stored old start floored to the minute. It detects a previous
                // entry that ended exactly where this recording began.
                then = (from - (from % 60000));

                // The latest entry is the one with the greatest end.
                String lastStart = timeLogHelper.querySingleString(Main.this,
                        "SELECT start FROM Data ORDER BY end DESC LIMIT 0, 1");
                String lastEnd = timeLogHelper.querySingleString(Main.this,
                        "SELECT end FROM Data ORDER BY end DESC LIMIT 0, 1");

                if (lastStart.length() > 0 && lastEnd.length() > 0) {
                    // A correction applies when the new start is at or after the latest entry's
                    // start and either falls inside that entry or that entry ended at the old
                    // start. With an entry 09:00–10:00 and recording from 10:00, picking 09:45
                    // makes its end 09:45, and picking 10:15 makes it 10:15.
                    if (Long.parseLong(lastStart) <= startCalendar.getTimeInMillis() &&
                            (Long.parseLong(lastEnd) >= startCalendar.getTimeInMillis() ||
                                    Long.parseLong(lastEnd) == then)) {
                        String correction = defaultPrefs.getString("correction",
                                getString(R.string.default_correction));

                        // The "correction" setting chooses: "ask" confirms in a dialog, "adjust"
                        // updates at once, and any other value leaves the entry alone.
                        if (correction.equals("ask")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
                            builder.setTitle(R.string.dialog_correction);
                            builder.setMessage(R.string.message_correction);
                            builder.setNegativeButton(R.string.button_no, null);
                            builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The id is looked up again when Yes is clicked, and the end
                                    // is taken from startCalendar at that moment.
                                    timeLogHelper.execSql(Main.this, "UPDATE Data SET end = '" +
                                            startCalendar.getTimeInMillis() + "' WHERE _id = " +
                                            timeLogHelper.querySingleString(Main.this,
                                                    "SELECT _id FROM Data ORDER BY end DESC LIMIT 0, 1") + ";");
                                }
                            });
                            builder.show();
                        } else if (correction.equals("adjust")) {
                            timeLogHelper.execSql(Main.this, "UPDATE Data SET end = '" +
                                    startCalendar.getTimeInMillis() + "' WHERE _id = " +
                                    timeLogHelper.querySingleString(Main.this,
                                            "SELECT _id FROM Data ORDER BY end DESC LIMIT 0, 1") + ";");
                        }
                    }
                }

                // Persists the new start so onStart and setRecordState use it.
                prefsEditor.putString("start", String.valueOf(startCalendar.getTimeInMillis()));
                prefsEditor.commit();

                handler.postDelayed(tickRunnable, 0);
            }
        }
    };

    /**
     * Shows the elapsed time as HH:MM once a second. For delta 5,430,000 ms this is 5430 s and 90
     * min, giving hours 1 and minutes 30, shown as "01:30".
     */
    public Runnable tickRunnable = new Runnable() {

        public void run() {
            long now = SystemClock.elapsedRealtime();
            long delta = now - baseElapsed;

            long seconds = delta / 1000;
            long minutes = seconds / 60;
            long hours = minutes / 60;
            minutes %= 60;

            hoursView.setText((hours < 10 ? "0" : "") + hours);
            // While recording, the colon alternates between ":" and a blank each tick; while
            // paused it stays ":".
            colonView.setText(!paused && colonView.getText().toString().equals(":") ? " " : ":");
            minutesView.setText(minutes < 10 ? "0" + minutes : String.valueOf(minutes));

            // While paused, the digits are shown and hidden on alternate ticks instead.
            if (paused) {
                if (!hoursView.isShown()) {
                    hoursView.setVisibility(View.VISIBLE);
                    minutesView.setVisibility(View.VISIBLE);
                } else {
                    hoursView.setVisibility(View.GONE);
                    minutesView.setVisibility(View.GONE);
                }
            }

            if (running) {
                // The end field follows the wall clock while recording.
                endView.setText(timeFormat.format(new Date().getTime()));
            }

            // Once 24 hours have elapsed, the start can no longer be changed.
            if (hours >= 24) {
                if (fromButton.isEnabled()) {
                    fromButton.setEnabled(false);
                }
            }
            // The loop reschedules itself; every other place that posts it removes it first, so
            // two loops never run together.
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Edits the note held as notesButton's tag. Input is limited to 255 characters and passed
     * through the helper's quote filter.
     */
    public static void showNotesDialog(Main main) {
        View view = main.getLayoutInflater().inflate(R.layout.dialog_notes, null);
        final EditText editText = view.findViewById(R.id.edittext_edit1);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        editText.addTextChangedListener(main.timeLogHelper.quoteFilter);
        editText.setText(main.notesButton.getTag().toString());
        editText.setFocusableInTouchMode(true);
        editText.requestFocus();

        AlertDialog.Builder builder = new AlertDialog.Builder(main);
        builder.setTitle(R.string.dialog_note);
        builder.setView(view);
        builder.setNegativeButton(R.string.button_cancel, new SkipClickListener(main));
        builder.setPositiveButton(R.string.button_ok, new DismissClickListener(main));
        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        dialog.show();

        // getButton returns the button only after show. Replacing its click listener keeps the
        // dialog from closing by itself, so TagEditDialogListener, which receives the dialog,
        // decides when to close it.
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(new TagEditDialogListener(main, editText, dialog));
    }

    /**
     * Writes one interval with the current client, project, activity, tags and notes.
     */
    public final void insertEntry(String start, String end) {
        timeLogHelper.execSql(this, "INSERT INTO Data (client, project, activity, start, end, tags, notes) " +
                "VALUES ('" + clientButton.getTag().toString() + "', '" +
                projectButton.getTag().toString() + "', '" +
                (paused ? "-1" : activityButton.getTag().toString()) + "', '" +
                start + "', '" + end + "', '" +
                tagsButton.getTag().toString() + "', '" +
                notesButton.getTag().toString().replace("'", "''") + "');");

        // Passes the id of the newest row to saveProtocol.
        timeLogHelper.saveProtocol(this, timeLogHelper.querySingleString(this, "SELECT _id FROM Data ORDER BY _id DESC LIMIT 0, 1"));

        // Tags and notes belong to one entry only, so they are cleared after each insert.
        tagsButton.setTag("");
        notesButton.setTag("");
    }

    @SuppressLint("SetTextI18n")
    public final void resetDisplay() {
        dateView.setText(dateFormat.format(new Date().getTime()));
        startView.setText("00:00");
        startView.setTag(null);
        endView.setText("00:00");
        endView.setTag(null);

        // A base of the current elapsedRealtime makes the elapsed time zero.
        baseElapsed = SystemClock.elapsedRealtime();

        tagsButton.setTag("");
        notesButton.setTag("");
    }

    /**
     * Closes the interval that began at the stored "start" and opens the next one at the current
     * whole minute. rec says whether a new interval starts, pause marks it as a pause, and resume
     * restores the tags and notes set aside when the pause began. Both ends are floored to the
     * minute: at 10:37:42.500 then becomes 10:37:00.000.
     */
    public static void setRecordState(Main main, boolean rec, boolean pause, boolean resume, int image, String text) {
        long now;
        long then;

        now = new Date().getTime();
        then = now;
        then -= (then % 60000);

        // Any running tick loop is stopped first; it is reposted only when a new interval opens.
        main.handler.removeCallbacks(main.tickRunnable);

        if (rec) {
            // Aligns the elapsed display to the floored minute. At 10:37:42.500 the base lies
            // 42,500 ms back, so the display shows 00:00 and turns to 00:01 at 10:38:00.
            main.baseElapsed = then - now + SystemClock.elapsedRealtime();
            main.handler.postDelayed(main.tickRunnable, 0);
        }

        main.running = rec;

        main.hoursView.setVisibility(View.VISIBLE);
        main.minutesView.setVisibility(View.VISIBLE);
        main.colonView.setText(":");

        if (rec) {
            main.dateView.setText(main.dateFormat.format(then));
            main.startView.setText(main.timeFormat.format(then));
            // The tag is stored as a Long here; readers use toString, so it parses the same as the
            // String tags set elsewhere.
            main.startView.setTag(then);
        }

        main.endView.setText(main.timeFormat.format(then));
        main.endView.setTag(null);

        main.recView.setCompoundDrawablesWithIntrinsicBounds(main.getResources().getDrawable(image), null, null, null);
        main.recView.setText(text);

        // Tags and notes are set aside before insertEntry below clears them, so a later resume can
        // restore them.
        if (pause) {
            main.prefsEditor.putString("tags_id" + "_pause", main.tagsButton.getTag().toString());
            main.prefsEditor.putString("notes" + "_pause", main.notesButton.getTag().toString());
        }

        // The old start is read before the write below replaces it; empty means no interval was
        // open and nothing is written.
        String start = main.prefs.getString("start", "");

        if (start.length() > 0) {
            String recMode = "";
            long current = new Date().getTime();
            String end = String.valueOf(current - (current % 60000));

            // Intervals of at most one whole minute follow the "short_rec" setting. For example,
            // 10:37 to 10:38 gives 60000, which counts as short; 10:37 to 10:39 is entered
            // directly.
            if ((Long.parseLong(end) - Long.parseLong(start)) <= 60000) {
                recMode = main.defaultPrefs.getString("short_rec", main.getString(R.string.default_short_rec));

                if (recMode.equals("ask")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(main);
                    builder.setTitle(R.string.dialog_short_rec);
                    builder.setMessage(R.string.message_short_rec);
                    builder.setNegativeButton(R.string.button_no, new IgnoreToastClickListener(main));
                    builder.setPositiveButton(R.string.button_yes, new CreateConfirmListener(main, start, end));
                    // The dialog does not block. recMode stays "ask", so neither branch below
                    // runs, and the entry is made by CreateConfirmListener, which receives start
                    // and end.
                    AlertDialog newdialog = builder.show();
                    newdialog.setOnDismissListener(new DialogDismissListener(main));
                }
            } else {
                recMode = "enter";
            }

            if (recMode.equals("enter")) {
                main.insertEntry(start, end);
                Toast.makeText(main, R.string.toast_new_successful, Toast.LENGTH_LONG).show();
            } else if (recMode.equals("ignore")) {
                main.tagsButton.setTag("");
                main.notesButton.setTag("");
                Toast.makeText(main, R.string.toast_new_ignore, Toast.LENGTH_LONG).show();
            }
        }

        // Stopping clears "start", so onStart shows the idle layout.
        main.prefsEditor.putString("start", rec ? String.valueOf(then) : "");
        main.prefsEditor.putBoolean("pause", pause);

        if (resume) {
            main.tagsButton.setTag(main.prefs.getString("tags_id" + "_pause", ""));
            main.notesButton.setTag(main.prefs.getString("notes" + "_pause", ""));
        }

        // The saved pause slots are cleared whenever the new interval is not a pause; for a new
        // pause they keep the values written above.
        if (!pause) {
            main.prefsEditor.putString("tags_id" + "_pause", "");
            main.prefsEditor.putString("notes" + "_pause", "");
        }

        main.prefsEditor.commit();

        // Updated last so insertEntry above still saw the state of the closed interval.
        main.paused = pause;
    }

    /**
     * Shows links to the website, imprint and privacy policy, plus a rate button that opens a
     * store page.
     */
    public final void showInfoDialog() {
        View view = getLayoutInflater().inflate(R.layout.dialog_info, null);
        Button button = view.findViewById(R.id.button_website);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.website_url))));
            }
        });

        button = view.findViewById(R.id.button_imprint);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.imprint_url))));
            }
        });

        button = view.findViewById(R.id.button_privacy_policy);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getResources().getString(R.string.privacy_policy_url))));
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(Main.this);
        builder.setTitle(R.string.dialog_info);
        builder.setView(view);
        builder.setNeutralButton(R.string.button_rate, new  DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                boolean success = false;
                int text = R.string.url_free_market;

                try {
                    // Compares an MD5 of the package name against two fixed digests to choose
                    // between the two store links.
                    if (timeLogHelper.md5(getPackageName()).equals("edb83848d2766f5aa13f0febfb303df7") ||
                            timeLogHelper.md5(getPackageName()).equals("b099451ab6a4ca0db95ed4c0dfe0364b")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                                .getString(R.string.url_pro_market))));
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources()
                                .getString(R.string.url_free_market))));
                    }

                    // Reached only when startActivity did not throw; an exception means nothing on
                    // the device can open the link.
                    success = true;
                } catch (Exception e) {
                    // no app could open the link; a toast is shown below
                }

                if (!success) {
                    // The same check picks the fallback toast: toast_market for matching packages,
                    // otherwise the store URL text itself.
                    if (timeLogHelper.md5(getPackageName()).equals("edb83848d2766f5aa13f0febfb303df7") ||
                            timeLogHelper.md5(getPackageName()).equals("b099451ab6a4ca0db95ed4c0dfe0364b")) {
                        text = R.string.toast_market;
                    }

                    Toast.makeText(Main.this, getResources().getString(text), Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                infoDialog.dismiss();
            }
        });
        infoDialog = builder.show();

        // In landscape the dialog is widened to fill the window.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (infoDialog.getWindow() != null) {
                infoDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Posts the ongoing recording notification as id 0 on the channel created in onCreate. Tapping
     * it opens this activity.
     */
    public static void showNotification(Main main, int ticker, int text) {
        PendingIntent contentIntent = PendingIntent.getActivity(main, 0,
                new Intent(main, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(main, main.getString(R.string.activity_app_name));
        mBuilder.setSmallIcon(R.drawable.ic_stat_rec);
        mBuilder.setTicker(main.getString(ticker));
        mBuilder.setContentTitle(main.getString(R.string.activity_app_name));
        mBuilder.setContentText(main.getString(text));
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setContentIntent(contentIntent);

        Notification note = mBuilder.build();
        // Replaces the flags with the ongoing flag, so the user cannot swipe the notification
        // away; the stop button cancels it.
        note.flags = Notification.FLAG_ONGOING_EVENT;
        main.notificationManager.notify(0, note);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so the hardware menu key in onKeyUp can open the overflow item.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_more) {
            // Posting defers opening the menu until the current item selection has been handled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openOptionsMenu();
                }
            }, 0);

        } else if (item.getItemId() == R.id.item_settings) {
            Intent intent = new Intent(Main.this, Settings.class);
            startActivityForResult(intent, 5);

        } else if (item.getItemId() == R.id.item_filemanager) {
            // A missing "permission" flag counts as granted; only a recorded denial shows the
            // warning.
            if (prefs.getBoolean("permission", true)) {
                File timelogdir = new File(storageDir);
                if (!timelogdir.exists()) {
                    if (timelogdir.getParentFile().canWrite()) {
                        timelogdir.mkdirs();
                    }
                }

                Intent intent = new Intent(Main.this, Filemanager.class);
                intent.putExtra("file_path", storageDir);
                // The file manager lists only export, PDF and backup files in the storage folder.
                ArrayList<String> fileExtensions = new ArrayList<String>();
                fileExtensions.add(".csv");
                fileExtensions.add(".htm");
                fileExtensions.add(".html");
                fileExtensions.add(".pdf");
                fileExtensions.add(".backup");
                intent.putExtra("accepted_file_extensions", fileExtensions);
                intent.putExtra("send", true);
                startActivity(intent);
            } else {
                timeLogHelper.showPermissionWarning(this, darkTheme);
            }

        } else if (item.getItemId() == R.id.item_transfer) {
            if (prefs.getBoolean("permission", true)) {
                Intent intent = new Intent(Main.this, Transfer.class);
                startActivity(intent);
            } else {
                timeLogHelper.showPermissionWarning(this, darkTheme);
            }

        } else if (item.getItemId() == R.id.item_info) {
            showInfoDialog();

        } else if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(Main.this, Help.class);
            intent.putExtra("site", "main");
            startActivity(intent);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The hardware menu key opens the same overflow menu as the more item.
            optionsMenu.performIdentifierAction(R.id.item_more, 0);
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // Back must be pressed twice within 3 seconds to exit. The first press at time t shows
            // a toast, and a second press before t+3000 finishes.
            if (lastBackPress < (System.currentTimeMillis() - 3000)) {
                exitToast = Toast.makeText(this, R.string.toast_end, Toast.LENGTH_LONG);
                exitToast.show();
                lastBackPress = System.currentTimeMillis();
            } else {
                if (exitToast != null) {
                    exitToast.cancel();
                }

                finish();
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Shuts down the static transfer state: the flag is cleared, the thread reference dropped
        // and the server socket closed, ignoring close errors.
        if (stopOnDestroy) {
            notificationManager.cancel(1);

            Transfer.transferActive = false;
            if (Transfer.serverThread != null) {
                Transfer.serverThread = null;
            }

            try {
                if (Transfer.serverSocket != null) {
                    Transfer.serverSocket.close();
                }
            } catch (IOException e) {
                // errors while closing the socket are ignored
            }
        }

        super.onDestroy();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Reapplies the language, then reopens any showing dialog so it is rebuilt for the new
        // configuration.
        timeLogHelper.applyLanguage(this);

        if (infoDialog != null) {
            if (infoDialog.isShowing()) {
                infoDialog.dismiss();
                showInfoDialog();
            }
        }

        if (timePickerDialog != null) {
            if (timePickerDialog.isShowing()) {
                timePickerDialog.dismiss();
                // The picker is rebuilt from the stored start, not from any time changed but not
                // yet confirmed.
                showTimePicker();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            // An intent carrying "transferstart" opens the transfer screen.
            if (extras.getBoolean("transferstart")) {
                Intent transferIntent = new Intent(Main.this, Transfer.class);
                startActivity(transferIntent);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A new client, project or activity resets the display. An activity chosen during a
        // recording keeps the display, since that recording continues.
        if (requestCode == 1 || requestCode == 2 ||
                (requestCode == 3 && prefs.getString("start", "").length() == 0)) {
            if (resultCode == RESULT_OK) {
                resetDisplay();
            }
        } else if (requestCode == 4) {
            String[] row = {};
            if (data != null) {
                // The selection screen returns the chosen tag ids as the first element of "row";
                // they are saved where onStart reads "tags_id".
                row = data.getStringArrayExtra("row");
            }

            if ((row != null) && (row.length > 0)) {
                prefsEditor.putString("tags_id", row[0]);
                prefsEditor.commit();
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                // A settings result with no data restarts this activity with its own intent, and
                // reposts the recording notification when a recording is running.
                if (data == null) {
                    stopOnDestroy = false;
                    Intent refresh = getIntent();
                    finish();
                    if (prefs.getString("start", "").length() > 0) {
                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                                new Intent(this, Main.class), PendingIntent.FLAG_UPDATE_CURRENT);

                        // Channels exist only from Android O on; older versions accept any channel
                        // id.
                        String mChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getString(R.string.activity_app_name) : "Hourbook App";

                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, mChannel);
                        mBuilder.setSmallIcon(R.drawable.ic_stat_rec);
                        mBuilder.setTicker(getString(R.string.notification_text));
                        mBuilder.setContentTitle(getString(R.string.activity_app_name));
                        mBuilder.setContentText(getString(R.string.notification_text));
                        mBuilder.setWhen(System.currentTimeMillis());
                        mBuilder.setContentIntent(contentIntent);

                        Notification note = mBuilder.build();
                        note.flags = Notification.FLAG_ONGOING_EVENT;
                        notificationManager.notify(0, note);
                    }
                    startActivity(refresh);
                    stopOnDestroy = true;
                } else if (data.hasExtra("reset")) {
                    resetDisplay();
                }
            }
        } else if (requestCode == 6) {
            if ((resultCode == RESULT_OK) && (data != null)) {
                // A missing "exit" extra defaults to true, so any OK result with data finishes
                // this activity.
                if (data.getBooleanExtra("exit", true)) {
                    finish();
                }
            }
        }
    }
}
