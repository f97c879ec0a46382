// Stand-in for the app's ad banner manager: ads are not rebuilt, so the container is left as it is.
package app.prefs;

import android.app.Activity;

public class AdManager {
    public void showAdOrPromo(Activity activity, int containerId) {
    }
}
