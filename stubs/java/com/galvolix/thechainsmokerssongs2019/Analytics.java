// Stand-in for the app's analytics service, which is not rebuilt: events only go to the log.
package com.galvolix.thechainsmokerssongs2019;

import android.util.Log;

/**
 * Logs analytics events instead of sending them.
 */
final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void logEvent(final String category, final String action, final String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
