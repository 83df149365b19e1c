// Stand-in for the app's ad service, which is not rebuilt: no ad is ever shown.
package com.galvolix.thechainsmokerssongs2019;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Leaves the screens' ad containers empty.
 */
final class AdHelper {
    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    /** Shows no ad: the container is emptied. */
    static void loadAd(final Activity activity, final LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
        Log.i(TAG, "No ad for " + activity.getClass().getSimpleName());
    }

    static void onActivityRestart() {
        Log.i(TAG, "Activity restarted");
    }
}
