/*
 * Checks AudioService's playback rules at two levels. One test drives a bare Playlist through
 * advance and previous, where the step helper checks both the returned flag and the resulting
 * index. The other tests start the app through AppHost, tap a row with the open helper, and then
 * steer time and media with Robolectric's ShadowMediaPlayer. Each later test builds its own
 * AppHost, and host.pump must run after each launch or click so that queued work reaches the
 * service and the views.
 */
package com.galvolix.thechainsmokerssongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.Set;

/** The service's rules: the play order by repeat mode, the error skip and a PLAY that waits for its list. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of the extra keys that the PLAY intent is built from, as in X + "TRACK_INDEX".
     */
    private static final String X = "com.galvolix.thechainsmokerssongs2019.extra.";
    private static final Playlist.PlaylistAddMode AUTO = Playlist.PlaylistAddMode.AUTOMATIC, MANUAL = Playlist.PlaylistAddMode.MANUAL;

    /**
     * Checks the boolean that advance or previous returned and also where the cursor ended, so a
     * refused move that still shifted the index would fail.
     */
    private static void step(final boolean moved, final boolean result, final int index, final Playlist p) {
        assertEquals(moved, result);
        assertEquals(index, p.getCurrentIndex());
    }

    /**
     * The first pump lets the RecyclerView lay out before the row is looked up, because
     * findViewHolderForAdapterPosition only finds rows that are bound. The second pump delivers
     * the click's work to the service.
     */
    private static Activity open(final AppHost host, final String screen, final int row) {
        final Activity activity = host.launch(screen).get();
        host.pump();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
        return activity;
    }

    @Test
    public void advanceFollowsTheRepeatModeAndPreviousStepsBack() {
        final String[] none = {};
        // Three tracks with no extra data and no track selected yet, so the first advance lands on
        // index 0.
        final Playlist p = new Playlist.PlaylistBuilder("F/p", "t").addTracks(new String[] {"a", "b", "c"}, none, none, none).build();
        // With the default repeat mode, both advance modes step forward, the last track refuses to
        // advance, and the first track refuses to go back.
        step(true, p.advance(AUTO), 0, p);
        step(true, p.advance(MANUAL), 1, p);
        step(true, p.advance(AUTO), 2, p);
        step(false, p.advance(AUTO), 2, p);
        step(true, p.previous(), 1, p);
        step(true, p.previous(), 0, p);
        step(false, p.previous(), 0, p);

        // With ONE_TRACK, an automatic advance replays the same track and returns true, while a
        // manual advance moves on as usual, so from the last track it is refused.
        p.repeatMode = Playlist.PlaylistRepeat.ONE_TRACK;
        p.setCurrentIndex(2);
        step(true, p.advance(AUTO), 2, p);
        step(false, p.advance(MANUAL), 2, p);
        p.setCurrentIndex(0);
        step(true, p.advance(MANUAL), 1, p);

        // ALL_TRACKS wraps both ways: advancing from 2 lands on 0, and previous from 0 lands on 2.
        p.repeatMode = Playlist.PlaylistRepeat.ALL_TRACKS;
        p.setCurrentIndex(2);
        step(true, p.advance(AUTO), 0, p);
        step(true, p.previous(), 2, p);

        p.repeatMode = Playlist.PlaylistRepeat.OFF;
        p.shuffleMode = Playlist.PlaylistShuffle.SHUFFLE;
        // After shuffle the cursor is reset to -1, so three manual advances must visit all three
        // indices once, whatever order the shuffle produced.
        p.shuffle();
        p.setCurrentIndex(-1);
        final int[] order = new int[3];
        final Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            assertTrue(p.advance(MANUAL));
            order[i] = p.getCurrentIndex();
            seen.add(order[i]);
        }
        assertEquals(3, seen.size());
        // Repeat is OFF, so the last shuffled track refuses to advance, and previous walks back
        // through the shuffled order rather than the index order.
        step(false, p.advance(AUTO), order[2], p);
        step(true, p.previous(), order[1], p);
        step(true, p.previous(), order[0], p);
    }

    @Test
    public void aTrackThatFailsIsSkippedPastTheEndAndASuccessfulStartResetsTheCount() {
        final AppHost host = new AppHost();
        final ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        final int[] sources = {0};
        // Only the first source asked for gets the failing media, because the counter starts at 0
        // and the post-increment makes every later call succeed. The array is there so the lambda
        // can change the counter.
        ShadowMediaPlayer.setMediaInfoProvider(source -> sources[0]++ == 0 ? failing : new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 0));
        open(host, "Audio525578", 2);
        final AudioService service = host.service(AudioService.class);
        assertTrue(service.isPlaying());
        // At 1000 ms the scheduled error fires on row 2. The skip lands on row 0, which starts
        // cleanly and resets errorCount to 0.
        host.advance(1000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);
    }

    @Test
    public void playForAListTheServiceDoesNotHoldWaitsUntilItsManagerLoadsIt() {
        final AppHost host = new AppHost();
        open(host, "Audio525579", 0);
        // Both screens have played once, so the service now holds Audio525578's list and not
        // Audio525579's.
        final Activity screen = open(host, "Audio525578", 0);
        final AudioService service = host.service(AudioService.class);
        assertEquals("Audio525578/playlist_0", service.getPlaylist().id);
        // A PLAY for a list the service does not hold. It carries the list id, the track to start,
        // a title to show meanwhile, and a PendingIntent that starts the list's manager loading
        // Audio525579_playlist.json.
        final Intent play = new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", "Audio525579/playlist_1").putExtra(X + "TITLE", "Loading")
                .putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio525579_PlaylistManager.createLoadIntent(host.app, "Audio525579_playlist.json"), 0));

        // The first command only shows the given title and starts the load. The held playlist and
        // its index stay as they were until the manager has loaded the list.
        service.onStartCommand(play, 0, 1);
        service.setAutoPlay(false);
        host.pump();
        assertEquals("Loading", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("Audio525578/playlist_0", service.getPlaylist().id);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // The same PLAY sent after the load has been pumped now switches to the loaded list at
        // track 1 and plays, even though auto play was turned off between the two commands.
        service.onStartCommand(play, 0, 2);
        host.pump();
        assertEquals("Audio525579/playlist_1", service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
