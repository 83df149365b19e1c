/*
 * Drives each player screen as a user would and checks what AudioService and the views report
 * after each step. The parameters run every test twice, and each run swaps which screen is under
 * test and which one is the other. The open method, run before each test, launches the screen,
 * reads its track string arrays and records every local broadcast in heard as an action name plus
 * an optional state. The helpers click a view, a menu item or a row, then call host.pump, so
 * assertions only see state after the service and the views have caught up. host.advance moves the
 * media clock, which is how preparation, track ends, errors and blinking are reached.
 */
package com.galvolix.thechainsmokerssongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The player controls of each screen, driven through its views and menus, against AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerControlsTest {
    /**
     * Package prefix for broadcast actions, extras and the shared-preferences file name.
     */
    private static final String P = "com.galvolix.thechainsmokerssongs2019.";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each pair is (screen under test, other screen), so both screens are checked and each
        // also serves as the idle bystander.
        return Arrays.asList(new Object[][] {{"Audio525578", "Audio525579"}, {"Audio525579", "Audio525578"}});
    }

    private final String screen, other;
    /**
     * Broadcasts seen since setup, in arrival order, such as "STATE_CHANGED Preparing" or "ERROR".
     */
    private final List<String> heard = new ArrayList<>();
    private AppHost host;
    private AudioService service;
    private Activity a;
    /**
     * Parallel arrays for the screen under test, looked up by name, so titles[i], files[i] and
     * types[i] describe row i.
     */
    private String[] titles, files, types;

    public PlayerControlsTest(final String screen, final String other) {
        this.screen = screen;
        this.other = other;
    }

    @Before
    public void open() {
        host = new AppHost();
        a = launch(screen);
        service = host.service(AudioService.class);
        titles = array("titles");
        files = array("files");
        types = array("types");
        // Only broadcasts carrying all three actions' DEFAULT category reach the receiver, since
        // the filter requires that category.
        final IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                final String state = intent.getStringExtra(P + "extra.STATE");
                // Strips P and the ten characters of "broadcast.", so P +
                // "broadcast.STATE_CHANGED" with state Playing is recorded as "STATE_CHANGED
                // Playing".
                heard.add(intent.getAction().substring(P.length() + 10) + (state != null ? " " + state : ""));
            }
        }, filter);
    }

    private Activity launch(final String name) {
        final Activity activity = host.launch(name).get();
        host.pump();
        return activity;
    }

    private String[] array(final String name) {
        // Resolves a resource such as Audio525578_track_titles at run time, because the array name
        // depends on the parameter.
        return a.getResources().getStringArray(a.getResources().getIdentifier(screen + "_track_" + name, "array", a.getPackageName()));
    }

    private void click(final Activity activity, final int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private void menu(final int id) {
        shadowOf(a).clickMenuItem(id);
        host.pump();
    }

    private static View row(final Activity activity, final int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void tap(final int position) {
        row(a, position).performClick();
        host.pump();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Idle means the play button shows, pause is hidden, and the elapsed time reads 0:00.
     */
    private static void assertIdle(final Activity activity) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /**
     * Sends the service's STOP action directly, as something outside the screens would, rather
     * than using the screen's menu.
     */
    private void stopByAction() {
        host.app.startService(new Intent(AudioService.getStopAction(), null, host.app, AudioService.class));
        host.pump();
    }

    /**
     * Takes the next activity the screen started and requires it to be a plain-text ACTION_SEND.
     */
    private String sharedText() {
        final Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The share label of a row as the screens build it: the title, then the address of an online item. */
    private String label(final int i) {
        return a.getString(R.string.listening_to, titles[i] + ("asset".equals(types[i]) ? "" : " " + files[i]));
    }

    /**
     * Index of the current track in the service's playlist, the only cursor these tests read.
     */
    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void tappedRowPreparesThenPlaysAndTheControlsFollow() {
        // Every source takes 1000 ms to prepare, so right after the tap only Preparing has been
        // broadcast, yet the pause button already shows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_MILLIS, 1000));
        tap(1);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing"), heard);
        assertEquals(titles[1], text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        host.advance(1000);
        assertTrue(service.isPlaying());
        assertEquals("STATE_CHANGED Playing", heard.get(1));
        // The total time reads 3:00 and the seek bar's maximum equals TRACK_MILLIS, so both are
        // taken from the prepared duration.
        assertEquals("3:00", text(a, R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertTrue(row(a, 1).isActivated());
        assertFalse(row(a, 0).isActivated());
    }

    @Test
    public void pauseBlinksPlayResumesAndStopGoesIdle() {
        tap(0);
        host.advance(5000);
        click(a, R.id.pause);
        // The position is captured at the moment of pausing, so the resume can be checked against
        // it within 100 ms.
        final int position = service.getPosition();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        final View time = a.findViewById(R.id.time_current);
        final int shown = time.getVisibility();
        // While paused, the elapsed time toggles its visibility every 500 ms. It differs after one
        // half-second and matches again after the next.
        host.advance(500);
        assertNotEquals(shown, time.getVisibility());
        host.advance(500);
        assertEquals(shown, time.getVisibility());

        click(a, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition(), 100);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        // The menu stop keeps an item and leaves the state Stopped. The STOP action after a fresh
        // tap also clears the item, so hasItem becomes false.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertIdle(a);
        tap(0);
        stopByAction();
        assertFalse(service.hasItem());
        assertIdle(a);
    }

    @Test
    public void previousAndNextMoveTheServiceOrElseTheListsCursor() {
        tap(0);
        click(a, R.id.next);
        assertEquals(1, index());
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getTitle());
        assertTrue(row(a, 1).isActivated());
        click(a, R.id.prev);
        assertEquals(0, index());
        assertEquals(titles[0], service.getTitle());

        // The other screen has no list in the service, so next and previous there only move its
        // own row highlight. Two nexts from no selection reach row 1, and prev returns to row 0,
        // while the service stays on this screen's list at index 0.
        final Activity b = launch(other);
        click(b, R.id.next);
        click(b, R.id.next);
        assertTrue(row(b, 1).isActivated());
        click(b, R.id.prev);
        assertTrue(row(b, 0).isActivated());
        assertFalse(row(b, 1).isActivated());
        assertEquals(screen, service.getPlaylist().folder);
        assertEquals(0, index());
    }

    @Test
    public void draggingTheSeekBarSeeksAndTheTimeFollows() {
        tap(0);
        final SeekBar bar = a.findViewById(R.id.seekbar);
        // A D-pad right press moves a SeekBar by its key increment, which by default is a
        // twentieth of the maximum. 180000 / 20 gives about 9000 ms, shown as 0:09.
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        host.pump();
        assertEquals(AppHost.TRACK_MILLIS / 20, service.getPosition(), 200);
        assertTrue(heard.contains("POSITION_CHANGED"));
        assertEquals("0:09", text(a, R.id.time_current));
    }

    @Test
    public void finishedTrackAdvancesByTheRepeatMode() {
        // Starting one row before the end, the first finished track moves on to the last row, and
        // the second finishes the list with repeat off, so playback stops.
        final int last = titles.length - 1;
        tap(last - 1);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(last, index());
        assertTrue(service.isPlaying());
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertIdle(a);

        // The first repeat click selects ONE_TRACK, so the last track plays again when it ends.
        // The second click selects ALL_TRACKS, and the next finish wraps to row 0.
        click(a, R.id.indicator_repeat);
        tap(last);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(last, index());
        assertTrue(service.isPlaying());
        click(a, R.id.indicator_repeat);
        host.advance(AppHost.TRACK_MILLIS);
        assertEquals(0, index());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingTracksShowTheirErrorAndAreSkippedUntilAllFailed() {
        // A null media info makes every source fail, so each row is tried once before the service
        // gives up and stops.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(titles.length - 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(titles.length, service.errorCount);
        assertEquals(titles.length, heard.stream().filter("ERROR"::equals).count());
        // The attempts wrap from the tapped last row. With four rows they go 3, 0, 1, 2, making
        // four errors, and the title is left naming row 2, which is titles[length - 2].
        assertEquals(a.getString(R.string.unable_to_play_track, titles[titles.length - 2]), text(a, R.id.track_title));
        assertIdle(a);
    }

    @Test
    public void shuffleAndRepeatChangeTheListsAndAreStored() {
        final ImageView shuffle = a.findViewById(R.id.indicator_shuffle), repeat = a.findViewById(R.id.indicator_repeat);
        final Object sequentialColour = shuffle.getColorFilter(), offColour = repeat.getColorFilter();
        click(a, R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistShuffle.SHUFFLE, service.getShuffleMode());
        assertNotEquals(sequentialColour, shuffle.getColorFilter());
        final String[] toasts = {a.getString(R.string.repeating_current_song), a.getString(R.string.repeating_all_songs), a.getString(R.string.repeat_is_off)};
        for (int i = 0; i < 3; i++) {
            click(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Starting from OFF, each click moves to the next enum value: ONE_TRACK, then
            // ALL_TRACKS, then back to OFF. Each step has its own toast, and only ONE_TRACK uses
            // the repeat-one icon.
            assertEquals(Playlist.PlaylistRepeat.values()[(i + 1) % 3], service.getRepeatMode());
            assertEquals(i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp,
                    shadowOf(repeat.getDrawable()).getCreatedFromResId());
            // The repeat icon returns to its starting colour filter only on the third click, when
            // repeat is off again.
            assertEquals(i == 2, offColour.equals(repeat.getColorFilter()));
        }
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffle.SEQUENTIAL, service.getShuffleMode());
        assertEquals(sequentialColour, shuffle.getColorFilter());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistRepeat.ONE_TRACK, service.getRepeatMode());
        // Both modes persist under their enum names in the AudioActivity preferences, so they
        // outlive the screen.
        assertEquals("ONE_TRACK", host.app.getSharedPreferences(P + "AudioActivity", 0).getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", host.app.getSharedPreferences(P + "AudioActivity", 0).getString("PLAYLIST_MODE", null));

        // Playing a row of the other screen keeps ONE_TRACK and SHUFFLE, so the modes belong to
        // the service and not to one list.
        final Activity b = launch(other);
        row(b, 0).performClick();
        host.pump();
        assertEquals(other, service.getPlaylist().folder);
        assertEquals(Playlist.PlaylistRepeat.ONE_TRACK, service.getRepeatMode());
        assertEquals(Playlist.PlaylistShuffle.SHUFFLE, service.getShuffleMode());
    }

    /**
     * Audio525579's list comes from its manager, and the screen sets its stored mode through the
     * field. Next through the list, from row 0, visits every track once; while the visits keep the
     * list order (a shuffle can come out so) the list is refreshed, up to twelve lists.
     */
    @Test
    public void storedShuffleShufflesTheListFromAudio525579sManager() {
        click(a, R.id.indicator_shuffle);
        menu(R.id.repeat_mode_all);
        // From here on, a points at Audio525579, so menu, tap and click act on that screen.
        a = launch("Audio525579");
        final List<Integer> listOrder = new ArrayList<>(), visited = new ArrayList<>();
        // Both lists start empty and equal, so the loop runs at least once. It repeats only while
        // a walk came out in list order, because a shuffle can return the identity order.
        for (int list = 0; list < 12 && visited.equals(listOrder); list++) {
            if (list > 0) {
                menu(R.id.refresh);
            }
            tap(0);
            assertEquals(Playlist.PlaylistShuffle.SHUFFLE, service.getShuffleMode());
            listOrder.clear();
            visited.clear();
            // The loop increment clicks next after recording each index, so size clicks with
            // ALL_TRACKS end back on 0. The sorted visits must be 0 to n-1, so each track is heard
            // exactly once.
            for (int i = 0; i < service.getPlaylist().size(); i++, click(a, R.id.next)) {
                listOrder.add(i);
                visited.add(index());
            }
            assertEquals(0, index());
            assertEquals(listOrder, visited.stream().sorted().collect(Collectors.toList()));
        }
        // Within twelve lists, at least one walk must differ from list order, which shows the
        // stored shuffle was applied.
        assertNotEquals(listOrder, visited);
    }

    @Test
    public void otherScreenStaysIdleWhileThisListPlays() {
        // The other screen stays open while this screen's row 1 plays and is then paused.
        final Activity b = launch(other);
        tap(1);
        host.advance(3000);
        click(a, R.id.pause);
        host.advance(500);
        assertEquals(titles[1], text(a, R.id.track_title));
        // The bystander shows no track and 0:00 total, with its seek bar disabled. Its elapsed
        // time stays steadily visible, so the pause blink is limited to the screen whose list is
        // paused.
        assertEquals(b.getString(R.string.no_track), text(b, R.id.track_title));
        assertEquals("0:00", text(b, R.id.time_total));
        assertFalse(b.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, b.findViewById(R.id.time_current).getVisibility());
        assertIdle(b);
        click(a, R.id.play);
        assertEquals(View.GONE, b.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shareSendsThePlayingTitleOrTheCurrentRowOrADefaultTitle() {
        // With nothing played yet, the share text is listening_to filled with one of the
        // default_titles, and any one of them passes.
        menu(R.id.share);
        final String fallback = sharedText();
        boolean isDefault = false;
        for (String title : a.getResources().getStringArray(R.array.default_titles)) {
            isDefault |= fallback.equals(a.getString(R.string.listening_to, title));
        }
        assertTrue(fallback, isDefault);

        tap(2);
        menu(R.id.share);
        assertEquals(label(2), sharedText());
        // After a STOP action the service has no item, yet sharing still uses row 2, the list's
        // current row.
        stopByAction();
        menu(R.id.share);
        assertEquals(label(2), sharedText());

        // Builds the row's context menu by hand and picks the item whose title matches the share
        // label, then selects it as if it had been chosen.
        final ContextMenuBuilder rowMenu = new ContextMenuBuilder(a);
        row(a, 1).createContextMenu(rowMenu);
        MenuItem share = null;
        for (int i = 0; i < rowMenu.size(); i++) {
            if (a.getString(R.string.audio_context_menu_share).equals(rowMenu.getItem(i).getTitle().toString())) {
                share = rowMenu.getItem(i);
            }
        }
        assertTrue(a.onContextItemSelected(share));
        assertEquals(label(1), sharedText());

        // After the stop there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playingOrPausedRunsInTheForegroundWithANotificationOpeningThisScreen() {
        final NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        tap(0);
        // Starting playback promotes the service to the foreground, with a notification titled
        // with the track.
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(titles[0], notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification's content intent reopens this same screen class and marks the launch
        // with fromNotification.
        final Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(a.getClass().getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Pausing keeps the service in the foreground, with exactly one notification posted.
        click(a, R.id.pause);
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(1, shadowOf(manager).size());
        // The STOP action ends the foreground state, removes the notification and has the service
        // stop itself.
        stopByAction();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, shadowOf(manager).size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
