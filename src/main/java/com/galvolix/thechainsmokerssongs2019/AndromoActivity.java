/*
 * Gives every screen the same lifecycle. onCreate lets the subclass set its layout, then shows or
 * hides the action bar, with Up enabled by isParentReachable. It also posts onDelayedAdLoad to run
 * after creation finishes. onPostCreate always reports that there is no toolbar swatch, and
 * onStart logs a View event built from the two analytics hooks. ParentReachability matches the
 * declared parent class names against the activities this app's package declares.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content view through a hook, sets up the action bar with Up
 * when a parent screen exists, logs each start and loads the ad once after creation.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets this screen's layout. Called from onCreate. */
    protected abstract void setContentView();

    /**
     * Passed as the third argument of the View event that onStart logs each time the screen
     * starts.
     */
    protected abstract String getActivityTitleForAnalytics();

    /**
     * Passed as the first argument of that same View event.
     */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens that may be this one's parent. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * Read in onCreate to decide whether the action bar shows the Up arrow, and only when
     * isToolbarEnabled is true.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the action bar in onCreate, and then isParentReachable is never consulted.
     */
    protected abstract boolean isToolbarEnabled();

    /** Receives the toolbar colors; -1 for both means there is no swatch. */
    protected abstract void onToolbarSwatchReady(int primaryColor, int titleControlsColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout goes in before the action bar is looked up; a null action bar skips
        // the toolbar setup entirely.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting defers onDelayedAdLoad until the main thread has finished its current work,
        // which includes this onCreate, so the screen can appear before the ad loads.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // There is no toolbar image to take a swatch from.
        onToolbarSwatchReady(-1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on every start, so coming back to this screen from another one logs another View.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /** Runs once, posted from onCreate, for ads that load after the screen is shown. */
    public void onDelayedAdLoad() {
    }

    /**
     * Does nothing when the screen has no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** Ends a screen's menu creation after the inflater has filled menu; show decides if it shows. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The base class result is ignored; only show decides, and false keeps the menu from being
        // shown.
        super.onCreateOptionsMenu(menu);
        return show;
    }

    /**
     * Tells whether a screen has a parent to go up to.
     */
    static class ParentReachability {
        /** True when a class named in the activity's parent list is an activity of this app. */
        boolean isReachable(AndromoActivity activity, String style) {
            // A null parent list, or a failing package lookup, counts as unreachable.
            String[] parents = activity.getParentClassNamesArray();
            ActivityInfo[] activities;
            try {
                activities = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            if (parents == null || activities == null) {
                return false;
            }
            for (String parent : parents) {
                for (ActivityInfo info : activities) {
                    // Compares against the fully qualified class names the package info gives, so
                    // the parent names must be fully qualified as well.
                    if (info.name.equals(parent)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
