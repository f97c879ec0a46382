/*
 * Shows bundled HTML help in a WebView. The page is named by the "site" extra, or "index" when it
 * is absent, and comes from a German folder when the chosen or default language starts with "de".
 * loadHtmlAsset reads each page from the assets and rewrites its stylesheet reference to match the
 * theme and button color. Links clicked in the page go back through the same loader. Back steps
 * through the WebView history before leaving.
 */
package net.obdalin.timelog;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.TimeLogHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;

import net.obdalin.timelog.free.R;

public class Help extends AppCompatActivity {

    public TimeLogHelper helper;
    
	public WebView webView;
	public boolean isDarkTheme;
	public String buttonColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        helper = new TimeLogHelper();
        // applyTheme's return value chooses between the dark and light stylesheets in
        // loadHtmlAsset.
        isDarkTheme = helper.applyTheme(this);
        helper.applyLanguage(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);
        
        setTitle(R.string.activity_help);
        
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String language = preferences.getString("language", "");
        // Becomes part of the stylesheet file name and defaults to "blue".
        buttonColor = preferences.getString("button_color", "blue");

        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// disable hardware acceleration
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// load the requested page from the assets
				view.loadDataWithBaseURL(url, loadHtmlAsset(url), "text/html", "UTF-8", null);
				return true;
			}
        });
        webView.requestFocus();

        if (language.length() == 0) {
            language = Locale.getDefault().toString();
		}

        // show help for activity
        String name = getIntent().getStringExtra("site");
        if (name == null || name.length() == 0) {
            name = "index";
        }

        String file = "file:///android_asset/help" + (language.substring(0, 2).equals("de") ? "-de" : "") + "/" + name + ".htm";
        webView.loadDataWithBaseURL(file, loadHtmlAsset(file), "text/html", "UTF-8", null);

	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        helper.applyLanguage(this);
        super.onConfigurationChanged(newConfig);
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		// If it wasn't the Back key or there's no web page history, bubble up to the default
		// system behavior (probably exit the activity)
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu actions
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return true;
    }

    public final String loadHtmlAsset(String url) {
        StringBuilder buf = new StringBuilder();
        String line;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getAssets().open(url.substring(22)), Charset.forName("UTF-8")));
            while ((line = in.readLine()) != null) {
				if (line.contains("style.css")) {
					line = line.replace("style.css", "style" + "_" + (isDarkTheme ? "dark" : "light") + "_" + buttonColor + ".css");
				}
                buf.append(line).append("\n");
            }
            in.close();
        } catch(Exception e) {
            buf.append(getString(R.string.dialog_error));
        }
        return buf.toString();
    }

}
