/*
 * Drives the two playlist managers, Audio525578_PlaylistManager and Audio525579_PlaylistManager,
 * under Robolectric by starting the same LOAD, EXPAND, SAVE and CANCEL intents the screens build,
 * then running the host's queue with AppHost.pump. A receiver registered in setUp turns every
 * manager broadcast into a string such as "A79 PLAYLIST_LOADED FRESH", so each test can compare
 * the ordered event log. The test and a manager share state in two places: the manager's static
 * playlist slot, written through M.share and read through M.shared, and the JSON file in app
 * storage, which rewrite and write alter to fake age or damage. Reflection reaches the managers'
 * static status readers and the private setStatus, so tests can force the status-driven branches
 * of the screens.
 */
package com.galvolix.thechainsmokerssongs2019;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Both playlist managers load, expand and save a list for their screens through the intents the
 * screens build, and the screens act on the broadcasts that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers are sent and answer with extras under this one prefix, so the intent builders
     * and the receiver use it for A78 and A79 alike.
     */
    private static final String EXTRA = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 3,600,000. It is the max age the screens put on their LOAD,
     * and the bound the staleness cases sit on either side of.
     */
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    /** A manager as its screen addresses it: prefix, service, list id and the four resource arrays. */
    private enum M {
        /**
         * The two managers expose their prefix under different accessor names, getPackagePrefix
         * and getActionPrefix. Whatever they return has "action." or "broadcast." appended to form
         * the actions below.
         */
        A78(Audio525578_PlaylistManager.getPackagePrefix(), Audio525578_PlaylistManager.class, "Audio525578/playlist_0",
                R.array.Audio525578_track_files, R.array.Audio525578_track_titles,
                R.array.Audio525578_track_descriptions, R.array.Audio525578_track_types),
        A79(Audio525579_PlaylistManager.getActionPrefix(), Audio525579_PlaylistManager.class, "Audio525579/playlist_1",
                R.array.Audio525579_track_files, R.array.Audio525579_track_titles,
                R.array.Audio525579_track_descriptions, R.array.Audio525579_track_types);

        final String prefix;
        final Class<? extends IntentService> cls;
        final String listId;
        /**
         * Resource ids in the order files, titles, descriptions, types. expand reads them by
         * index, so reordering the constructor arguments would swap the extras.
         */
        final int[] arrays;

        M(String prefix, Class<? extends IntentService> cls, String listId, int... arrays) {
            this.prefix = prefix;
            this.cls = cls;
            this.listId = listId;
            this.arrays = arrays;
        }

        String screen() {
            // Returns the text before the first slash, so "Audio525579/playlist_1" gives
            // "Audio525579". An id without a slash makes indexOf return -1 and substring throw.
            return listId.substring(0, listId.indexOf('/'));
        }

        String file() {
            // For example "Audio525579_playlist.json". It is the file name every LOAD, EXPAND and
            // SAVE in these tests passes.
            return screen() + "_playlist.json";
        }

        /**
         * Writes the manager's static playlist slot; the two managers name this setter
         * differently, hence the branch. Passing null empties the slot, which setUp relies on.
         */
        void share(Playlist p) {
            if (this == A78) Audio525578_PlaylistManager.setCurrentPlaylist(p);
            else Audio525579_PlaylistManager.setSharedPlaylist(p);
        }

        Playlist shared() {
            return this == A78 ? Audio525578_PlaylistManager.getCurrentPlaylist() : Audio525579_PlaylistManager.getSharedPlaylist();
        }

        Object call(String method, Context app) throws Exception {
            // Invokes, by name, a static manager method taking a ContextWrapper, with a null
            // receiver. It serves readStatus and the is… readers, and any reflection failure
            // propagates to the caller.
            return cls.getDeclaredMethod(method, ContextWrapper.class).invoke(null, app);
        }
    }

    private AppHost host;
    /**
     * Ordered log filled by the receiver. Tests compare it whole, or only its tail through
     * lastEvents.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The static slots outlive a test instance. A list left behind by an earlier test would
        // otherwise satisfy an EXPAND sent without one.
        M.A78.share(null);
        M.A79.share(null);
        host = new AppHost();
        final IntentFilter filter = new IntentFilter();
        // One filter covers all five broadcasts of both managers, ten actions in all.
        for (M m : M.values()) {
            for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        // Added so that broadcasts carrying the default category still match. A filter lacking any
        // category an intent carries does not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records "manager broadcast status": the status extra when there is one, else the stored status.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Anything not starting with A78's prefix is counted as A79.
                final M m = intent.getAction().startsWith(M.A78.prefix) ? M.A78 : M.A79;
                final String status = intent.getStringExtra(EXTRA + "STATUS");
                try {
                    // The substring drops the prefix plus the 10 characters of "broadcast.", so
                    // prefix + "broadcast.PLAYLIST_SAVED" becomes "PLAYLIST_SAVED". The status
                    // extra wins; readStatus fills in when the extra is absent, giving for example
                    // "A79 PLAYLIST_SAVED SAVED".
                    events.add(m + " " + intent.getAction().substring(m.prefix.length() + 10) + " "
                            + (status != null ? status : m.call("readStatus", host.app)));
                } catch (Exception e) {
                    // Rethrown unchecked so that a failed reflective read inside the receiver
                    // still fails the test.
                    throw new AssertionError(e);
                }
            }
        }, filter);
    }

    // intents as the screens build them (loadPlaylist / startPlaylistLoad, expandPlaylist, savePlaylist)

    private Intent intent(M m, String action) {
        // Explicit intent: the component routes it to the manager class, while the action prefix +
        // "action." + name selects the operation.
        return new Intent(m.prefix + "action." + action, null, host.app, m.cls);
    }

    private Intent load(M m, Long maxAge) {
        final Intent i = intent(m, "LOAD").putExtra(EXTRA + "FILENAME", m.file());
        // A null maxAge leaves the extra out entirely, so the manager applies its own default. The
        // cast unboxes the value so it is stored as a long extra, which getLongExtra reads.
        return maxAge == null ? i : i.putExtra(EXTRA + "MAX_AGE_MILLISECS", (long) maxAge);
    }

    private Intent expand(M m, boolean withList) {
        // With withList, the slot first receives an empty list carrying the screen's id and owner
        // class, e.g. com.galvolix.thechainsmokerssongs2019.Audio525579. Without it the slot is
        // untouched, which after setUp means null.
        if (withList) {
            final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
            builder.id = m.listId;
            builder.ownerClass = "com.galvolix.thechainsmokerssongs2019." + m.screen();
            m.share(builder.build());
        }
        // The four resource extras follow m.arrays order. SAVE_AFTER_EXPANDING is set, and the
        // expected logs follow every PLAYLIST_EXPANDED with a PLAYLIST_SAVED.
        return intent(m, "EXPAND").putExtra(EXTRA + "FILES_RES_ID", m.arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", m.arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", m.arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", m.arrays[3])
                .putExtra(EXTRA + "FILENAME", m.file()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent save(M m) {
        return intent(m, "SAVE").putExtra(EXTRA + "FILENAME", m.file());
    }

    private void send(Intent... intents) {
        // All intents are queued before a single pump. The manager therefore meets them in the
        // given order, and one pump yields all their broadcasts.
        for (Intent i : intents) {
            host.app.startService(i);
        }
        host.pump();
    }

    /** A CANCEL reaching the manager on the main thread before its worker runs the queued work. */
    private void cancel(M m) {
        // Calling onStartCommand on the service instance takes effect at once, whereas intents
        // from send wait for pump. This puts the CANCEL ahead of anything sent afterwards.
        host.service(m.cls).onStartCommand(intent(m, "CANCEL"), 0, 0);
    }

    private void setStatus(M m, PlaylistStatus status) throws Exception {
        final Method set = m.cls.getDeclaredMethod("setStatus", PlaylistStatus.class);
        // setStatus is private on the service instance, hence setAccessible. The value it stores
        // is what readStatus returns afterwards, so tests can pose as EXPANDING or SAVING without
        // running an operation.
        set.setAccessible(true);
        set.invoke(host.service(m.cls), status);
    }

    /** Manager intents the screen started that the host has not yet delivered. */
    private List<Intent> pending(M m) {
        // Keeps only intents whose component is this manager, so started intents of the other
        // manager and of AudioService are ignored.
        return shadowOf(host.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(m.cls.getName())).collect(Collectors.toList());
    }

    private List<String> lastEvents(int n) {
        // The last n entries in order. It throws if fewer than n events were recorded.
        return events.subList(events.size() - n, events.size());
    }

    private static Object field(Object owner, String name) throws Exception {
        // Looks only in the owner's own class, not its superclasses; an inherited field makes
        // getDeclaredField throw.
        final Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private Playlist stored(M m) throws Exception {
        // Reads the manager's file back through Playlist.PlaylistLoader, independently of any
        // manager, to check what a save left on disk.
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, m.file());
        return loader.toPlaylist(host.app);
    }

    /** Dates the saved file back by age and, when given, renames its first track. */
    private void rewrite(M m, long age, String firstTitle) throws Exception {
        final JSONObject json;
        try (InputStream in = host.app.openFileInput(m.file())) {
            // Reads the whole file as one token, because \A matches only at the start of input.
            json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
        // Setting the timestamp to now minus age dates the file back; a negative age puts it in
        // the future.
        json.put("timestamp", System.currentTimeMillis() - age);
        if (firstTitle != null) {
            json.getJSONArray("tracks").getJSONObject(0).put("title", firstTitle);
        }
        write(m, json.toString());
    }

    private void write(M m, String text) throws Exception {
        try (OutputStream out = host.app.openFileOutput(m.file(), Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static List<String> rows(Activity activity) {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        // Stops at once when the recycler has no adapter. findViewHolderForAdapterPosition returns
        // null for rows that are not laid out, so this expects every row to be on screen.
        for (int i = 0; recycler.getAdapter() != null && i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstOpeningExpandsShowsAndSavesTheList() throws Exception {
        final Activity activity = host.launch("Audio525579").get();
        // The screen's first LOAD carries the one-day max age. get(0) is the first LOAD the host
        // has not yet delivered.
        assertEquals(DAY, pending(M.A79).get(0).getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        // No file exists yet, so the LOAD reports NOT_FOUND. The screen reacts with EXPAND, and
        // the save after expanding produces the last broadcast.
        host.pump();
        assertEquals(asList("A79 PLAYLIST_NOT_LOADED NOT_FOUND", "A79 PLAYLIST_EXPANDED SAVED", "A79 PLAYLIST_SAVED SAVED"), events);
        assertEquals(asList(activity.getResources().getStringArray(R.array.Audio525579_track_titles)), rows(activity));
        final Playlist saved = stored(M.A79);
        // Size and owner class are compared as a pair, so one assertion reports both.
        assertEquals(asList(4, Audio525579.class.getName()), asList(saved.size(), saved.ownerClass));
    }

    @Test
    public void nextOpeningLoadsTheFileWithTheStoredModes() throws Exception {
        final ActivityController<? extends Activity> first = host.launch("Audio525579");
        host.pump();
        // Modes changed on the first screen; stopping it queues a SAVE, and the pump writes them
        // to the file.
        shadowOf(first.get()).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        first.pause().stop().destroy();
        host.pump();
        // At one hour old the file is under the one-day limit. The changed title shows that the
        // rows come from the file and not from the resources.
        rewrite(M.A79, HOUR, "Stored title");
        events.clear();

        final Activity activity = host.launch("Audio525579").get();
        host.pump();
        assertEquals(asList("A79 PLAYLIST_LOADED FRESH", "A79 PLAYLIST_SAVED SAVED"), events);
        assertEquals("Stored title", rows(activity).get(0));
        final Playlist shown = (Playlist) field(activity, "playlist");
        assertEquals(Playlist.PlaylistShuffle.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.PlaylistRepeat.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void fileOlderThanADayIsExpandedAgain() throws Exception {
        final ActivityController<? extends Activity> first = host.launch("Audio525579");
        host.pump();
        first.pause().stop().destroy();
        host.pump();
        events.clear();
        // One day plus one minute is 86,460,000 ms, above 86,400,000, so the file is STALE. The
        // list is rebuilt from the resources and saved over the stored title.
        rewrite(M.A79, DAY + 60000L, "Stored title");
        final Activity activity = host.launch("Audio525579").get();
        host.pump();
        assertEquals(asList("A79 PLAYLIST_NOT_LOADED STALE", "A79 PLAYLIST_EXPANDED SAVED", "A79 PLAYLIST_SAVED SAVED"), events);
        assertEquals(asList(activity.getResources().getStringArray(R.array.Audio525579_track_titles)), rows(activity));
        assertEquals("Track One", stored(M.A79).getItem(0).title);
    }

    @Test
    public void refreshSpinsUntilExpandedOrExpandingFails() {
        final Activity activity = host.launch("Audio525579").get();
        host.pump();
        events.clear();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // No action view means the refresh item is not spinning.
        assertNull(refresh.getActionView());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The click alone, before any pump, sets the spinning view and stores listIndex in the
        // activity's preferences.
        assertNotNull(refresh.getActionView());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        host.pump();
        assertEquals(asList("A79 PLAYLIST_EXPANDED SAVED", "A79 PLAYLIST_SAVED SAVED"), events);
        assertNull(refresh.getActionView());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The slot is cleared after the click has queued its EXPAND but before the pump runs it.
        M.A79.share(null); // the manager finds no list to expand
        host.pump();
        assertEquals(asList("A79 ERROR ERROR_EXPANDING"), lastEvents(1));
        // The spinner stops on the error just as it does on success.
        assertNull(refresh.getActionView());

        // Audio525578's list is all assets: no refresh item.
        final Activity bundled = host.launch("Audio525578").get();
        host.pump();
        assertNull(shadowOf(bundled).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void leavingSavesUnlessBusyAndComingBackReloadsOrExpands() throws Exception {
        final ActivityController<? extends Activity> screen = host.launch("Audio525579");
        host.pump();
        events.clear();

        screen.pause().stop();
        // Stopping the screen queues a SAVE.
        assertEquals(M.A79.prefix + "action.SAVE", pending(M.A79).get(0).getAction());
        host.pump();
        screen.restart().resume(); // after SAVED: load with a one-day max age
        assertEquals(M.A79.prefix + "action.LOAD", pending(M.A79).get(0).getAction());
        assertEquals(DAY, pending(M.A79).get(0).getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        host.pump();
        assertEquals(asList("A79 PLAYLIST_SAVED SAVED", "A79 PLAYLIST_LOADED FRESH", "A79 PLAYLIST_SAVED SAVED"), events);

        setStatus(M.A79, PlaylistStatus.EXPANDING);
        screen.pause().stop();
        // With EXPANDING stored, stopping the screen queues no SAVE.
        assertTrue(pending(M.A79).isEmpty());
        setStatus(M.A79, PlaylistStatus.EXPANDED);
        screen.restart().resume(); // after EXPANDED: expand again
        assertEquals(M.A79.prefix + "action.EXPAND", pending(M.A79).get(0).getAction());
        host.pump();
        assertEquals(asList("A79 PLAYLIST_EXPANDED SAVED", "A79 PLAYLIST_SAVED SAVED"), lastEvents(2));

        setStatus(M.A79, PlaylistStatus.SAVING);
        screen.pause().stop();
        // SAVING likewise keeps the screen from queuing another SAVE.
        assertTrue(pending(M.A79).isEmpty());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        for (M m : M.values()) {
            send(expand(m, true)); // a finished expansion leaves its builder with the manager
            events.clear();
            cancel(m);
            // The CANCEL delivered before these is still in effect for each of them, and the
            // expected log holds three cancellation errors.
            send(load(m, DAY), expand(m, true));
            assertEquals(asList(m + " ERROR CANCELLED_LOADING", m + " ERROR CANCELLED_EXPANDING",
                    m + " ERROR CANCELLED_EXPANDING"), events);
            assertEquals(0, m.shared().size()); // still the empty list sent to expand: nothing replaced it
        }
    }

    @Test
    public void missingFilenameOrListAndUnreadableFileEndInErrors() throws Exception {
        for (M m : M.values()) {
            // A LOAD without FILENAME, an EXPAND with an empty slot (null since setUp) and a SAVE
            // with no shared list each end in ERROR.
            send(intent(m, "LOAD"), expand(m, false), save(m));
            assertEquals(asList(m + " ERROR ERROR_LOADING", m + " ERROR ERROR_EXPANDING", m + " ERROR ERROR_SAVING"), events);
            events.clear();

            // An unparsable file sets the loader's hasError; the manager then stores
            // ERROR_LOADING and answers PLAYLIST_NOT_LOADED, on which the screens expand.
            write(m, "{not json");
            send(load(m, DAY));
            assertEquals(asList(m + " PLAYLIST_NOT_LOADED ERROR_LOADING"), events);
            // The failed load leaves the manager idle, so it reports neither loading nor
            // expanding.
            assertEquals(false, m.call("isLoadingOrExpanding", host.app));
            events.clear();
        }
    }

    @Test
    public void aPlayWaitingForAListGetsTheExpandedList() {
        // Key prefix of AudioService's extras, distinct from the managers' EXTRA.
        final String x = "com.galvolix.thechainsmokerssongs2019.extra.";
        final AudioService service = host.service(AudioService.class);
        for (M m : M.values()) {
            // The play request names a list id and hands over an EXPAND as a PendingIntent. After
            // the pump, the service must hold that list, at index 1, and be playing.
            service.onStartCommand(new Intent(AudioService.getPlayAction(), null, host.app, AudioService.class)
                    .putExtra(x + "TRACK_INDEX", 1).putExtra(x + "PLAYLIST_ID", m.listId)
                    .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, expand(m, true), 0)), 0, 1);
            host.pump();
            assertEquals(asList(m.listId, 1, true), asList(service.getPlaylist().id, service.getPlaylist().getCurrentIndex(), service.isPlaying()));
            // The service's list must equal the one the manager shared after expanding.
            assertEquals(m.shared(), service.getPlaylist());
        }
    }

    @Test
    public void storedStatusIsWhatTheReadersReport() throws Exception {
        for (M m : M.values()) {
            // Before any setStatus, the reader reports UNKNOWN.
            assertEquals(PlaylistStatus.UNKNOWN, m.call("readStatus", host.app));
            for (PlaylistStatus s : PlaylistStatus.values()) {
                setStatus(m, s);
                assertEquals(s, m.call("readStatus", host.app));
                // Truth table of the readers: EXPANDING counts for all three, LOADING only for
                // loading-or-expanding, SAVING only for saving-or-expanding.
                assertEquals(s == PlaylistStatus.EXPANDING, m.call("isExpanding", host.app));
                assertEquals(s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING, m.call("isLoadingOrExpanding", host.app));
                assertEquals(s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING, m.call("isSavingOrExpanding", host.app));
            }
        }
        setStatus(M.A79, PlaylistStatus.LOADING);
        setStatus(M.A78, PlaylistStatus.SAVED);
        assertEquals(PlaylistStatus.LOADING, M.A79.call("readStatus", host.app)); // each manager keeps its own
    }

    @Test
    public void audio525578ManagerLoadsExpandsAndSavesItsList() throws Exception {
        // Each step is pumped on its own: no file (NOT_FOUND), an expansion with its save, a FRESH
        // load of that file, then an explicit save.
        send(load(M.A78, DAY));
        send(expand(M.A78, true));
        send(load(M.A78, DAY));
        send(save(M.A78));
        assertEquals(asList("A78 PLAYLIST_NOT_LOADED NOT_FOUND", "A78 PLAYLIST_EXPANDED SAVED", "A78 PLAYLIST_SAVED SAVED",
                "A78 PLAYLIST_LOADED FRESH", "A78 PLAYLIST_SAVED SAVED"), events);
        final Playlist loaded = M.A78.shared();
        // The loaded list keeps the screen's folder name and owner class.
        assertEquals(asList("Audio525578", Audio525578.class.getName()), asList(loaded.folder, loaded.ownerClass));
        assertEquals(asList(host.app.getResources().getStringArray(R.array.Audio525578_track_titles)),
                IntStream.range(0, loaded.size()).mapToObj(i -> loaded.getItem(i).title).collect(Collectors.toList()));
    }

    @Test
    public void stalenessRule() throws Exception {
        for (M m : M.values()) {
            send(expand(m, true));
            // Built by the manager's own factory rather than load(); the two managers name it
            // differently.
            final Intent anyAge = m == M.A78 ? Audio525578_PlaylistManager.newLoadIntent(host.app, m.file())
                    : Audio525579_PlaylistManager.createLoadIntent(host.app, m.file());
            // One hour is fresh. One day plus one minute, one hour in the future, and the default
            // max age with that age are all stale. Ten days passes with the factory's intent.
            final Object[][] cases = {
                    {HOUR, load(m, DAY), "PLAYLIST_LOADED FRESH"},
                    {DAY + 60000L, load(m, DAY), "PLAYLIST_NOT_LOADED STALE"},
                    {-HOUR, load(m, DAY), "PLAYLIST_NOT_LOADED STALE"},      // saved in the future
                    {DAY + 60000L, load(m, null), "PLAYLIST_NOT_LOADED STALE"}, // no max age: one day
                    {10 * DAY, anyAge, "PLAYLIST_LOADED FRESH"},              // max age 0: any age
            };
            for (Object[] c : cases) {
                // Only the timestamp of the file the expansion saved is changed, and only the
                // newest event is checked. The message carries the age so a failing case can be
                // identified.
                rewrite(m, (Long) c[0], null);
                send((Intent) c[1]);
                assertEquals("age " + c[0], asList(m + " " + c[2]), lastEvents(1));
            }
        }
    }

    @Test
    public void jsonRoundTripKeepsEveryField() throws Exception {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio525579/playlist_1", "A title");
        builder.author = "An author";
        builder.imageUrl = "http://127.0.0.1/art.png";
        builder.description = "A description";
        builder.linkUrl = "http://127.0.0.1/page";
        builder.ownerClass = Audio525579.class.getName();
        builder.shuffleMode = Playlist.PlaylistShuffle.SHUFFLE;
        builder.repeatMode = Playlist.PlaylistRepeat.ONE_TRACK;
        builder.addTracks(new String[]{"track1.wav", "http://127.0.0.1/f.wav", "http://127.0.0.1/"},
                new String[]{"One", "Two", "Three"}, new String[]{"d1", "d2", "d3"}, new String[]{"asset", "file", "stream"});
        // The builder's private items list is reached by reflection. This adds an item with album,
        // artist and year, which addTracks takes no arguments for.
        @SuppressWarnings("unchecked") final List<AudioItem> items = (List<AudioItem>) field(builder, "items");
        items.add(new AudioItem("Four", "An album", "An artist", "2019", "d4", "track2.wav", AudioItem.Source.ASSET));
        final Playlist original = builder.build();
        // A non-zero current index checks that this value survives the round trip too.
        original.setCurrentIndex(2);

        final long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(original).save(host.app, "round.json");
        final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(host.app, "round.json");
        assertFalse(loader.hasError());
        // The stored timestamp is the save time, so it must fall between the time taken before the
        // save and now.
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(fields(original), fields(loader.toPlaylist(host.app)));
    }

    private static List<Object> fields(Playlist p) {
        // Flattens the playlist fields, then each item's fields, into one list, so a single equals
        // compares everything. A differing size or order fails it.
        final List<Object> all = new ArrayList<Object>(asList(p.id, p.title, p.author, p.imageUrl, p.description,
                p.linkUrl, p.folder, p.ownerClass, p.loadMode, p.shuffleMode, p.repeatMode, p.getCurrentIndex(), p.size()));
        for (int i = 0; i < p.size(); i++) {
            final AudioItem a = p.getItem(i);
            all.addAll(asList(a.title, a.album, a.artist, a.year, a.description, a.fromUri, a.source));
        }
        return all;
    }
}
