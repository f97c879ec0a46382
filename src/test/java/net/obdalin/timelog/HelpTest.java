/*
 * Checks what Help loads when Filter's help menu item opens it. The base URL chooses the asset
 * folder by the language preference, and the page's "style.css" link is rewritten to a stylesheet
 * named after the theme and button-color preferences. A link clicked inside the page goes back
 * through the same loading path.
 */
package net.obdalin.timelog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import net.obdalin.timelog.free.R;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    static Help openFromFilter() {
        // Filter queries tables that Main creates when it is set up, so Main must run first.
        Robolectric.buildActivity(Main.class).setup(); // makes the database Filter reads
        Filter filter = Robolectric.buildActivity(Filter.class, new Intent()).setup().get();
        filter.onOptionsItemSelected(filter.menu.findItem(R.id.item_help));
        Intent intent = shadowOf(filter).getNextStartedActivity();
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    /** Filter's help shows the English filter page, line breaks kept, with the light stylesheet; a clicked link loads its page. */
    @Test
    public void filterPageEnglish() throws Exception {
        Help help = openFromFilter();
        // Help hands the page to loadDataWithBaseURL with the asset's own URL as base, so relative
        // links and the stylesheet resolve inside the help folder.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(help.webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help/filter.htm", page.baseUrl);
        assertTrue(page.data, page.data.contains("<h1>Filter</h1>") && page.data.contains("Limits the"));
        assertTrue(page.data.contains("style_light_blue.css"));
        String source = new String(help.getAssets().open("help/filter.htm").readAllBytes(), "UTF-8");
        // Exact equality proves the stylesheet name is the only change made to the asset text.
        assertEquals(source.replace("style.css", "style_light_blue.css"), page.data);

        String url = "file:///android_asset/help/protocol.htm";
        // shouldOverrideUrlLoading returns true, so Help handles the link itself, and the page it
        // loads becomes the latest loadDataWithBaseURL call.
        assertTrue(shadowOf(help.webView).getWebViewClient().shouldOverrideUrlLoading(help.webView, url));
        assertEquals(url, shadowOf(help.webView).getLastLoadDataWithBaseURL().baseUrl);
        assertFalse(shadowOf(help.webView).getLastLoadDataWithBaseURL().data.isEmpty());
    }

    /** Language "de" picks the German page; a dark theme with red buttons swaps in style_dark_red.css. */
    @Test
    public void filterPageGermanDark() {
        // commit writes synchronously, so the preferences are in place before Filter and Help are
        // created.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("language", "de").putString("theme", "dark").putString("button_color", "red").commit();
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(openFromFilter().webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/help-de/filter.htm", page.baseUrl);
        assertTrue(page.data, page.data.contains("Beschr&auml;nkt"));
        // Checking for the quoted "style.css" proves the original link was replaced, not just
        // joined by a second one.
        assertTrue(page.data.contains("style_dark_red.css") && !page.data.contains("\"style.css\""));
    }
}
