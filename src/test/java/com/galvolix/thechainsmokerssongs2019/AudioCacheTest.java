/*
 * Tests the audio cache under Robolectric through AppHost, against a real local HTTP server. setUp
 * builds a fresh host and records every AudioCache and FileDownloader broadcast into got. The
 * server offers three paths: a complete 40,000-byte file, an HTML page and a slowly streamed file.
 * Tests drive the service by intents, direct calls or screens and call pump() to let the work
 * finish. They then check broadcasts with assertSeen, service state, files on disk and the saved
 * cache map, and static cache registrations are cleared around each test so none leaks between
 * them.
 */
package com.galvolix.thechainsmokerssongs2019;

import static com.galvolix.thechainsmokerssongs2019.CacheItem.CacheState.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The audio cache's jobs through AudioCacheService's intents, bound calls and broadcasts, and the screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action, extra and broadcast name the tests use, and it must match the
     * service's strings exactly.
     */
    private static final String P = "com.example.thechainsmokerssongs2019.";
    /**
     * Filled from a fixed seed so the content is identical every run and the byte-for-byte
     * comparison of the downloaded file holds.
     */
    private static final byte[] BODY = new byte[40000];
    static {
        new Random(7).nextBytes(BODY);
    }

    /**
     * Broadcasts in arrival order, which tests clear to look only at what one action caused.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * Serves the HTTP exchanges on their own threads, so the slow response keeps sending while the
     * test continues; tearDown shuts it down.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private AppHost host;
    private AudioCacheService cache;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Clearing first also removes registrations a previous test may have left.
        forgetStatics();
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        // PROGRESS comes from FileDownloader and the rest from AudioCache, and one filter collects
        // both.
        final IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String name : "STATUS_CHANGE ALREADY_IN_CACHE DOWNLOADING DOWNLOADED DELETED LOADED SAVED CANCELLED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so this lets broadcasts sent with
        // CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                got.add(intent);
            }
        }, filter);
        // Port 0 picks a free port, which is read back into base once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/file.wav", ex -> send(ex, "audio/wav", BODY));
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes(UTF_8)));
        server.createContext("/slow.wav", ex -> {
            ex.getResponseHeaders().add("Content-Type", "audio/wav");
            // A zero length means chunked transfer with no Content-Length, so the client cannot
            // learn the total size in advance.
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // Fifty 1000-byte chunks 100 ms apart take about five seconds, long enough for the
                // cancel test to act midway.
                for (int i = 0; i < 50; i++) {
                    out.write(BODY, 0, 1000);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(0);
        pool.shutdownNow();
        forgetStatics();
    }

    /**
     * The service's registry of cache maps is static: it outlives a test, with the maps of its
     * services.
     */
    private static void forgetStatics() {
        // These are the names the tests here select, and registering null for each drops its map.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat", "Audio525578_cache.dat"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    private static void send(final HttpExchange ex, final String type, final byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        // The exact length is sent, so the downloader sees a known total, 40,000 for BODY.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void start(final String action, final String extra, final String value) {
        // Builds the intent as the app would, with action and extra names under P and an explicit
        // component, then pumps so the effects are visible on return.
        host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        host.pump();
    }

    /** The broadcasts received, by the last part of their names; STATUS_CHANGE with its status. */
    private List<String> seen() {
        final List<String> names = new ArrayList<>();
        for (Intent i : got) {
            final String a = i.getAction();
            // For example, a STATUS_CHANGE with status QUEUED becomes "QUEUED status", and an
            // action ending in .DOWNLOADED becomes "DOWNLOADED".
            names.add(a.endsWith("STATUS_CHANGE") ? i.getStringExtra(P + "extra.STATUS") + " status" : a.substring(a.lastIndexOf('.') + 1));
        }
        return names;
    }

    /** The names were received in this order (others may come between). */
    private void assertSeen(final String... names) {
        final List<String> seen = seen();
        int at = 0;
        for (String name : names) {
            // Each search starts after the previous match; expecting A, B in [A, X, B] finds A at
            // 0, then B at 1 of the rest [X, B].
            final int found = seen.subList(at, seen.size()).indexOf(name);
            assertTrue(name + " in order in " + seen, found >= 0);
            // Moving past the match keeps a repeated name from being matched twice by one
            // broadcast.
            at += found + 1;
        }
    }

    @Test
    public void downloadIntentFetchesTheFileRecordsItAndSavesTheCache() throws Exception {
        // Selecting a file first makes the download's record land in a map that is then saved to
        // audio_cache.dat.
        cache.selectFile("audio_cache.dat");
        host.pump();
        got.clear();
        final String uri = base + "/file.wav";
        start("DOWNLOAD", "FROM_URI", uri);
        assertSeen("QUEUED status", "DOWNLOADING status", "DOWNLOADING", "DOWNLOADED status", "DOWNLOADED", "SAVED");
        // The first PROGRESS broadcast must already report the full 40,000-byte total from the
        // Content-Length header.
        assertEquals(BODY.length, got.get(seen().indexOf("PROGRESS")).getLongExtra(P + "extra.TOTAL_BYTES", 0));
        final File file = new File(cache.getFilePath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(cache.hasFile(uri));
        assertEquals(DOWNLOADED, cache.getItem(uri).state);
        // After the job ends the service must leave foreground and remove its download
        // notification.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
        // Reading the map back from its file checks that the record was saved, not only held in
        // memory.
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat", 8).isCached(uri));

        got.clear();
        // A second request for a cached file is answered at once with ALREADY_IN_CACHE and no
        // download.
        assertTrue(cache.requestDownload(uri));
        host.pump();
        assertEquals(Arrays.asList("READY status", "ALREADY_IN_CACHE"), seen());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // With the file removed the record alone no longer counts, so the next request downloads
        // again.
        assertTrue(file.delete());
        got.clear();
        cache.requestDownload(uri);
        host.pump();
        assertSeen("DOWNLOADING", "DOWNLOADED");
    }

    @Test
    public void serverErrorAndHtmlPageEndInError() {
        // A 404 for the missing path and a text/html response must both end in ERROR and leave no
        // file behind.
        for (String uri : new String[] {base + "/missing.wav", base + "/page"}) {
            got.clear();
            cache.requestDownload(uri);
            host.pump();
            assertSeen("QUEUED status", "ERROR status", "ERROR");
            assertFalse(seen().contains("DOWNLOADED"));
            assertFalse(cache.hasFile(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelDuringADownloadLeavesNoPartialFile() throws Exception {
        final String uri = base + "/slow.wav";
        // Only queues the download, and the next line hands the queued intent to FileDownloader by
        // hand so nothing else pending runs meanwhile.
        cache.requestDownload(uri);
        // The downloader's own thread runs the transfer while the test goes on.
        host.service(FileDownloader.class).onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        final File part = new File(cache.getFilePath(uri));
        // Polls up to 100 times 20 ms, about two seconds, until the first bytes reach disk.
        for (int i = 0; i < 100 && part.length() == 0; i++) {
            Thread.sleep(20);
        }
        assertTrue(part.length() > 0);
        cache.cancelDownload(uri);
        host.pump();
        assertSeen("QUEUED status", "DOWNLOADING", "CANCELLED status");
        assertEquals(CANCELLED, cache.getItem(uri).state);
        // The partly written file must be removed on cancel rather than left in the cache
        // directory.
        assertFalse(part.exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsFlag() {
        final String uri = base + "/file.wav";
        cache.requestDownload(uri);
        host.pump();
        final File file = new File(cache.getFilePath(uri));
        assertTrue(file.exists());
        got.clear();
        start("DELETE", "FROM_URI", uri);
        assertSeen("DELETED");
        assertEquals(file.getPath(), got.get(got.size() - 1).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.hasFile(uri));

        // Flagging the item as cached with no file behind it checks delete in that case: no
        // DELETED broadcast, and the state goes back to READY.
        cache.setItemFlag(uri, true);
        got.clear();
        start("DELETE", "FROM_URI", uri);
        assertFalse(cache.hasFile(uri));
        assertEquals(READY, cache.getItem(uri).state);
        assertFalse(seen().contains("DELETED"));
    }

    @Test
    public void saveAndLoadRoundTripACacheFileAndSelectFileSwitches() {
        // The assertion after selecting a.dat shows this flag carries into that file's map.
        cache.setItemFlag("s", true); // before any file is selected
        cache.selectFile("a.dat");
        host.pump();
        assertTrue(cache.hasFile("s"));
        cache.setItemFlag("k", true);
        cache.setItemStatus("k", PAUSED);
        got.clear();
        start("SAVE_CACHE", "FILENAME", "a.dat");
        assertSeen("SAVED");
        cache.selectFile("b.dat");
        host.pump();
        assertFalse(cache.isTracked("k"));
        // j goes into b.dat's map only, so the later load of a.dat must not contain it.
        cache.setItemFlag("j", true);
        start("SAVE_CACHE", "FILENAME", "a.dat"); // saves a.dat's own map, not the current one

        AudioCacheService.registerCache("a.dat", null); // as in a new process: only the file holds it
        // LOAD_CACHE rebuilds the map from a.dat, and selecting it makes that map current so k's
        // flag and PAUSED state can be checked.
        start("LOAD_CACHE", "FILENAME", "a.dat");
        cache.selectFile("a.dat");
        assertTrue(cache.hasFile("k"));
        assertEquals(PAUSED, cache.getItem("k").state);
        assertFalse(cache.isTracked("j"));
    }

    @Test
    public void mergeAndDeleteFoldsTheScreenFileInOnce() {
        cache.selectFile("Audio525578_cache.dat");
        host.pump();
        cache.setItemFlag("k", true);
        cache.selectFile("audio_cache.dat"); // saves the file it leaves
        host.pump();
        // The screen's file must exist, and k must be gone from the now current map, before the
        // merge.
        final File screenFile = host.app.getFileStreamPath("Audio525578_cache.dat");
        assertTrue(screenFile.exists());
        assertFalse(cache.isTracked("k"));
        got.clear();
        cache.mergeAndDelete("Audio525578_cache.dat");
        host.pump();
        assertSeen("LOADED");
        assertTrue(cache.hasFile("k"));
        assertFalse(screenFile.exists());
        // The second merge finds no file, so it must start no service at all.
        cache.mergeAndDelete("Audio525578_cache.dat");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        cache.selectFile("a.dat");
        host.pump();
        final String uri = base + "/file.wav";
        cache.requestDownload(uri);
        cache.selectFile("b.dat"); // before the download ends
        got.clear();
        host.pump();
        assertSeen("DOWNLOADED");
        // The download finished for a.dat, so the current b.dat map must not track the uri while
        // a.dat's saved map has it cached.
        assertFalse(cache.isTracked(uri));
        assertTrue(AudioCacheMap.read(host.app, "a.dat", 8).isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
        cache.selectFile("a.dat");
        assertEquals(DOWNLOADED, cache.getItem(uri).state);
        assertArrayEquals(BODY, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
    }

    @Test
    public void downloadAndPlayFromTheScreensMenu() throws Exception {
        // The list's file item gets the test server's address through the list the screen saved.
        final ActivityController<? extends Activity> first = host.launch("Audio525579");
        host.pump();
        // Destroying the first screen makes it write Audio525579_playlist.json, which the next
        // lines rewrite.
        first.pause().stop().destroy();
        host.pump();
        final File list = host.app.getFileStreamPath("Audio525579_playlist.json");
        final String port = String.valueOf(server.getAddress().getPort());
        Files.write(list.toPath(), new String(Files.readAllBytes(list.toPath()), UTF_8)
                .replace("localhost:8000", "127.0.0.1:" + port).getBytes(UTF_8));
        final Activity screen = host.launch("Audio525579").get();
        host.pump();

        // The id and group must match those the screen's context menu uses for this entry.
        final RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
        downloadAndPlay.setGroupId(11);
        screen.onContextItemSelected(downloadAndPlay);
        host.pump();
        final String uri = base + "/file.wav";
        // After pump the file must be cached, and AudioService must be playing that same uri.
        assertTrue(cache.hasFile(uri));
        final AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals(uri, audio.getCurrentItem().fromUri);
    }

    @Test
    public void eachScreenSyncsTheCacheWithItsFilesAndThePlayer() throws Exception {
        // Fakes an active Wi-Fi network so the screens treat the device as online.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (String name : new String[] {"Audio525578", "Audio525579"}) {
            final ActivityController<? extends Activity> screen = host.launch(name);
            host.pump();
            final AudioCacheMap map = AudioCacheService.findCache("audio_cache.dat");
            // Records track1.wav as cached under kept.wav and creates that file, while track2.wav
            // is flagged with no file, so the sync must keep one and drop the other.
            map.setFileName("track1.wav", "kept.wav");
            map.setCached("track1.wav", true);
            new File(cache.getCacheDirectory(), "kept.wav").createNewFile();
            cache.setItemFlag("track2.wav", true); // with no file
            final RecyclerView rows = screen.get().findViewById(R.id.recycler);
            // Clicking the first row starts playback, so the cache item should then show PLAYING.
            rows.findViewHolderForAdapterPosition(0).itemView.performClick();
            host.pump();
            // Cycling through stop and restart triggers the screen's sync with the cache and
            // player when it resumes.
            screen.pause().stop().restart().resume();
            host.pump();
            assertTrue(name, cache.hasFile("track1.wav"));
            assertFalse(name, cache.hasFile("track2.wav"));
            assertEquals(name, PLAYING, cache.getItem("track1.wav").state);

            // Pausing and resuming again checks that the paused player state is copied into the
            // cache item.
            screen.get().findViewById(R.id.pause).performClick();
            host.pump();
            screen.pause().stop().restart().resume();
            host.pump();
            assertEquals(name, PAUSED, cache.getItem("track1.wav").state);
            screen.pause().stop().destroy();
            host.pump();
        }
    }

    @Test
    public void mapMergesEvictsTheOldestCachedRecordAndLooksUpKeysAndPaths() throws IOException {
        final String dir = cache.getCacheDirectory();
        final List<String> deleted = new ArrayList<>();
        // Capacity 2, with a listener that records the three arguments of each deletion callback.
        final AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + path + " " + ok));
        map.setStatus("u0", QUEUED);
        map.setFileName("u1", "song.mp3");
        map.setCached("u1", true);
        // Paths resolve inside the cache directory, and lookups of unknown keys or paths give ""
        // and state NONE rather than null.
        assertEquals(new File(dir, "song.mp3").getPath(), map.getPath("u1"));
        assertEquals("u1", map.getKey(new File(dir, "song.mp3").getPath()));
        assertEquals("", map.getKey(new File(dir, "other.mp3").getPath()));
        assertEquals("", map.getPath("untracked"));
        assertEquals(NONE, map.getItem("untracked").state);
        // "song.mp3" already belongs to u1 in the map, so a new name on that base gets "-1" before
        // the extension; tune.mp3 gets it because the file exists on disk.
        assertEquals("song-1.mp3", map.createFileName("http://host/a/song.mp3"));
        assertTrue(new File(dir, "tune.mp3").createNewFile());
        assertEquals("tune-1.mp3", map.createFileName("http://host/tune.mp3"));

        assertTrue(new File(dir, "song.mp3").createNewFile());
        // A third record exceeds capacity 2, and eviction picks the oldest cached record, u1, over
        // the older uncached u0 and deletes its file.
        map.setStatus("u2", QUEUED); // one past the size: the oldest cached record goes with its file
        assertEquals(Arrays.asList("u1 " + new File(dir, "song.mp3").getPath() + " true"), deleted);
        assertFalse(new File(dir, "song.mp3").exists());
        assertFalse(map.contains("u1"));
        assertTrue(map.contains("u0"));
        // Now u0 and u2 are both uncached, so the oldest, u0, is dropped and no deletion callback
        // fires.
        map.setStatus("u3", QUEUED); // none cached: the oldest record goes
        assertFalse(map.contains("u0"));
        assertTrue(map.contains("u2"));
        assertEquals(1, deleted.size());

        final AudioCacheMap into = new AudioCacheMap(8, null);
        into.setFileName("k", "old.mp3");
        into.setStatus("j", PAUSED);
        final AudioCacheMap from = new AudioCacheMap(8, null);
        from.setFileName("k", "new.mp3");
        from.setCached("k", true);
        from.setStatus("n", DOWNLOADED);
        // Merging lets from's entry for k win (new.mp3, cached), keeps j, which only into has, and
        // adds n.
        into.merge(from);
        assertEquals(new File(dir, "new.mp3").getPath(), into.getPath("k"));
        assertTrue(into.isCached("k"));
        assertEquals(PAUSED, into.getStatus("j"));
        assertEquals(DOWNLOADED, into.getStatus("n"));
    }
}
