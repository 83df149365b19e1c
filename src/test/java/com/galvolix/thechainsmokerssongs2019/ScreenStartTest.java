/*
 * Launches each screen through AppHost and checks what it shows right after startup. The bundled
 * Audio525578 list is pumped and compared row by row with its title resources. For Audio525579,
 * only the intents started before any pump are examined, to find the LOAD addressed to its
 * manager. Both screens must also show the idle player: the no-track title, 0:00 for both times,
 * Play visible and Pause gone.
 */
package com.galvolix.thechainsmokerssongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each screen opened through its launcher entry shows its list and idle controls. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStartTest {
    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertIdleControls(final Activity activity) {
        assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }

    private static String rowTitle(final RecyclerView recycler, final int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so an
        // off-screen position throws here.
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    @Test
    public void bundledListShowsItsTitles() {
        final AppHost host = new AppHost();
        final Activity activity = host.launch("Audio525578").get();
        host.pump();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final String[] titles = activity.getResources().getStringArray(R.array.Audio525578_track_titles);
        // The row count must equal the number of titles before the titles are compared one by one.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(recycler, i));
        }
        assertIdleControls(activity);
    }

    @Test
    public void expandableListAsksItsManagerToLoad() {
        final AppHost host = new AppHost();
        final Activity activity = host.launch("Audio525579").get();
        Intent load = null;
        // Scans every started service intent and keeps the last match; a null action is skipped
        // before endsWith is tried. No pump has run, so the manager has not handled the LOAD yet.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            if (started.getAction() != null && started.getAction().endsWith("Audio525579.PlaylistManager.action.LOAD")) {
                load = started;
            }
        }
        assertNotNull(load);
        // Matching the action alone is not enough: the intent must also be addressed to the
        // manager class.
        assertEquals(Audio525579_PlaylistManager.class.getName(), load.getComponent().getClassName());
        assertIdleControls(activity);
    }
}
