/*
 * Hosts the settings screen. It applies the helper's theme and language, shows an up arrow and
 * places a SettingsFragment into the layout's settings container. Its menu has a help item that
 * opens Help on the "settings" page, and up finishes the activity.
 */
package net.obdalin.timelog;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.prefs.SettingsFragment;
import app.prefs.TimeLogHelper;

import net.obdalin.timelog.free.R;

public class Settings extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Theme and language are applied before super.onCreate so the layout and fragment are
        // built with them.
        TimeLogHelper helper = new TimeLogHelper();
        helper.applyTheme(this);

        helper.applyLanguage(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.settings);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // put the settings fragment into the container, replacing its content
        fragmentTransaction.replace(R.id.settings, new SettingsFragment());
        // commit() schedules the transaction, so the fragment is attached shortly after onCreate
        // rather than at once.
        fragmentTransaction.commit();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }

    /**
     * Every item is reported as handled, including ones matched by neither branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu actions
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.item_help) {
            Intent intent = new Intent(this, Help.class);
            intent.putExtra("site", "settings");
            startActivity(intent);
        }

        return true;
    }

}
