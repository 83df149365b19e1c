/*
 * Tests the "Track info" context-menu action on both playlist screens under Robolectric. Each test
 * builds a list of two asset tracks and one stream pointing at a loopback HTTP server that this
 * class runs. It then picks context-menu group 6 on a row and checks that a progress dialog
 * appears first. After host.pump() it checks the info dialog's visible text fields. The server
 * counts requests for /7.html, and tests read and reset that count to see how many status pages
 * were fetched. ManagedDialogs routes showDialog and removeDialog to the platform code, so dialogs
 * behave as on a device, including across recreation.
 */
package com.galvolix.thechainsmokerssongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** "Track info" (context menu group 6) on both screens: progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.ManagedDialogs.class, instrumentedPackages = "trackinfotest.own.sandbox")
public class TrackInfoTest {
    /**
     * Robolectric's ShadowActivity keeps its own dialog map: it prepares a dialog only when it is
     * created, removeDialog does not dismiss it, and nothing is saved with the instance state.
     * The screens rest on the platform's managed dialogs (Activity.showDialog/removeDialog, saved
     * and restored with the instance state), so these run the platform's code. The instrumented
     * package that names nothing gives this class its own sandbox: in one shared with other
     * tests, activities built after them keep the plain ShadowActivity.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity {
        /**
         * The activity being shadowed; the reflector calls below are made on it.
         */
        @RealObject
        private Activity real;

        @Implementation
        @Override
        protected boolean showDialog(final int id, final Bundle args) {
            // A direct call through the reflector skips this shadow and runs Activity's own
            // showDialog. Calling real.showDialog here would land back in this method again.
            return reflector(Platform.class, real).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void removeDialog(final int id) {
            reflector(Platform.class, real).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Platform {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void removeDialog(int id);
        }
    }

    /**
     * Every test except the bad-page one runs once on each screen, each time with a fresh AppHost.
     */
    private static final String[] SCREENS = {"Audio525578", "Audio525579"};
    /**
     * The fields are read in this order: 5 current listeners, online 1, peak 9, max 32, unique 7,
     * bitrate 128. Everything after the sixth comma is the title, so its own commas are kept.
     */
    private static final String STATUS = "<html><body>5,1,9,32,7,128,Song, with, commas</body></html>";

    /** A status page server on the loopback interface; counts the pages it served. */
    private final ServerSocket socket;
    /**
     * Counts only GET /7.html requests. JUnit makes a new instance per test, so the count starts
     * at 0 in each test, but the screens looped inside one test share it.
     */
    private final AtomicInteger pages = new AtomicInteger();
    /**
     * Volatile because a test sets it on its own thread while the server thread reads it.
     */
    private volatile String page = STATUS;

    public TrackInfoTest() throws IOException {
        socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        final Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    // The timeout ends a read on a client that never finishes its headers. Without
                    // it, that client would hold up the single accept loop.
                    client.setSoTimeout(5000);
                    final InputStream in = client.getInputStream();
                    final StringBuilder request = new StringBuilder();
                    // Reads one byte at a time until the blank line that ends the headers, or
                    // until end of stream; a request body is never read.
                    for (int c; request.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0; ) {
                        request.append((char) c);
                    }
                    // The trailing space makes the match exact, so a longer path such as /7.htmlx
                    // is not counted.
                    if (request.toString().startsWith("GET /7.html ")) {
                        pages.incrementAndGet();
                    }
                    final OutputStream out = client.getOutputStream();
                    // HTTP/1.0 with no Content-Length, so the body ends when try-with-resources
                    // closes the socket. Every path gets the same page.
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    // the next request, or the end when the socket is closed
                }
            }
        });
        // Daemon, so a server thread left running never keeps the JVM alive; closing the socket
        // makes accept throw and ends the loop.
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void closeServer() throws IOException {
        // Runs after each test, and after the unreachable-server test closes the socket early;
        // closing it a second time is harmless.
        socket.close();
    }

    private String streamUrl() {
        // Used as the stream item's URL; the counted status requests are for /7.html under this
        // root.
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /**
     * Opens a screen whose list holds two assets and a stream at url: Audio525578 adopts the list
     * the playback service holds under its id, Audio525579 loads it from its saved playlist file.
     */
    private static ActivityController<? extends Activity> open(final AppHost host, final String screen,
                                                               final String url) throws IOException {
        // The playlist is named after the screen, for example "Audio525578/playlist_0" or
        // "Audio525579/playlist_1".
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                screen + (screen.endsWith("8") ? "/playlist_0" : "/playlist_1"), "List");
        // Row 0 is track1.wav "One"/"First", row 1 is track2.wav "Two" with an empty description,
        // and row 2 is the stream "Radio"/"Live".
        final Playlist list = builder.addTracks(new String[] {"track1.wav", "track2.wav", url},
                new String[] {"One", "Two", "Radio"}, new String[] {"First", "", "Live"},
                new String[] {"asset", "asset", "stream"}).build();
        // Only the trailing "8" picks the screen: Audio525578 gets the list through the service,
        // and any other screen gets it through the saved file.
        if (screen.endsWith("8")) {
            host.service(AudioService.class).setPlaylist(list);
        } else {
            new Playlist.PlaylistLoader(list).save(host.app, "Audio525579_playlist.json");
        }
        final ActivityController<? extends Activity> controller = host.launch(screen);
        // The rows must be bound before ask looks up their view holders; a missing holder makes
        // ask throw NullPointerException.
        host.pump();
        return controller;
    }

    /** Chooses "Track info" in the context menu the row's view fills through the adapter. */
    private static void ask(final Activity activity, final int row) {
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem info = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item in group 6. If there is none, null reaches
            // onContextItemSelected.
            if (menu.getItem(i).getGroupId() == 6) {
                info = menu.getItem(i);
            }
        }
        activity.onContextItemSelected(info);
    }

    private static Dialog shown() {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        // Dismissed or cancelled dialogs count as none, so shown() == null means no dialog is up.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static boolean progressShown() {
        return shown() instanceof ProgressDialog;
    }

    /** The text of the info dialog's view, or null when the view is hidden. */
    private static String info(final int id) {
        final Dialog dialog = shown();
        assertTrue(dialog != null && !(dialog instanceof ProgressDialog));
        final TextView view = dialog.findViewById(id);
        // A hidden section comes back as null, which is what the assertions compare against.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String nl(final String a, final String b) {
        // Joins with the platform line separator. For example, nl(nl("One", ""), "Tagged") puts a
        // blank line between the item title and the tag title.
        return a + System.getProperty("line.separator") + b;
    }

    /**
     * Only the item's own title and description may show; the stream, artist, album and year
     * sections must all be hidden.
     */
    private static void assertItemOnly(final String title, final String description) {
        assertEquals(title, info(R.id.title_text));
        assertEquals(description, info(R.id.description_text));
        assertEquals(null, info(R.id.shoutcast_text));
        assertEquals(null, info(R.id.artist_text));
        assertEquals(null, info(R.id.album_text));
        assertEquals(null, info(R.id.year_text));
    }

    private void assertStatusShown(final Activity activity) {
        assertEquals(nl(nl("Radio", ""), "Song, with, commas"), info(R.id.title_text));
        // Built from STATUS: the online status, current 5 of unique 7, peak 9, max 32 and 128
        // kbps, one per line in that order.
        assertEquals(nl(nl(nl(nl(activity.getString(R.string.metadata_status_online),
                activity.getString(R.string.metadata_current_listeners, 5, 7)),
                activity.getString(R.string.metadata_peak_listeners, 9)),
                activity.getString(R.string.metadata_max_listeners, 32)),
                activity.getString(R.string.metadata_bitrate, 128)), info(R.id.shoutcast_text));
        assertEquals("Live", info(R.id.description_text));
    }

    @Test
    public void assetRowShowsItemAndFileTagsHidingEmptySections() throws IOException {
        // Each DataSource key becomes "asset@" plus its offset. The tags registered here are then
        // found when the app builds a source from the same asset's descriptor and offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String screen : SCREENS) {
            final AppHost host = new AppHost();
            final AssetFileDescriptor file = host.app.getAssets().openFd(screen + "/track1.wav");
            final DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The key depends only on the offset, so the descriptor can be closed before the
            // screen opens.
            file.close();
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
            // The tag is in bits per second; 128000 is shown as 128 through metadata_bitrate.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
            final Activity activity = open(host, screen, streamUrl()).get();

            ask(activity, 0);
            assertTrue(progressShown());
            host.pump();
            assertEquals(nl(nl("One", ""), "Tagged"), info(R.id.title_text));
            assertTrue(info(R.id.shoutcast_text).endsWith(activity.getString(R.string.metadata_bitrate, 128)));
            assertEquals("First", info(R.id.description_text));
            assertEquals(null, info(R.id.artist_text));

            // Dismissing first ensures shown() returns row 1's dialog next, not this one.
            shown().dismiss();
            ask(activity, 1);
            host.pump();
            // track2.wav has no registered tags and an empty description, so only the title
            // remains.
            assertItemOnly("Two", null);
        }
    }

    @Test
    public void streamRowShowsStatusPage() throws IOException {
        for (String screen : SCREENS) {
            final AppHost host = new AppHost();
            final Activity activity = open(host, screen, streamUrl()).get();
            ask(activity, 2);
            assertTrue(progressShown());
            host.pump();
            assertStatusShown(activity);
            // Exactly one status page per screen; the count is reset for the next screen.
            assertEquals(1, pages.getAndSet(0));
        }
    }

    @Test
    public void unreachableServerShowsWhatTheItemHolds() throws IOException {
        final String url = streamUrl();
        // Closing the socket before the screens open makes the fetch fail, so the dialog falls
        // back to the item's own text.
        socket.close();
        for (String screen : SCREENS) {
            final AppHost host = new AppHost();
            final Activity activity = open(host, screen, url).get();
            ask(activity, 2);
            host.pump();
            assertItemOnly("Radio", "Live");
        }
    }

    @Test
    public void pageWithoutStatusFieldsIsRememberedOnAudio525578() throws IOException {
        // No seven-field body, so parsing yields StreamMetadata.empty().
        page = "<html><body>Not a status page</body></html>";
        final AppHost host = new AppHost();
        final Audio525578 activity = (Audio525578) open(host, "Audio525578", streamUrl()).get();
        ask(activity, 2);
        host.pump();
        // A bad page leaves no dialog at all and records the stream URL in lastBadHtml.
        assertEquals(null, shown());
        assertEquals(streamUrl(), activity.lastBadHtml);
        assertEquals(1, pages.get());

        // The second ask makes no new request, because pages stays at 1, and it shows the item's
        // own fields instead.
        ask(activity, 2);
        host.pump();
        assertItemOnly("Radio", "Live");
        assertEquals(1, pages.get());
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws IOException {
        for (String screen : SCREENS) {
            final AppHost host = new AppHost();
            final Activity activity = open(host, screen, streamUrl()).get();
            ask(activity, 2);
            final Dialog progress = shown();
            // Cancelled before the pump. A count of 0 means no request reached the server, and the
            // latest dialog is still the progress one, so no info dialog was ever created.
            progress.cancel();
            host.pump();
            assertFalse(progress.isShowing());
            assertSame(progress, ShadowDialog.getLatestDialog());
            assertEquals(0, pages.get());
        }
    }

    @Test
    public void recreatedScreenRestoresDialogOrFetch() throws IOException {
        for (String screen : SCREENS) {
            final AppHost host = new AppHost();
            final ActivityController<? extends Activity> controller = open(host, screen, streamUrl());
            ask(controller.get(), 2);
            host.pump();
            // Recreating while the info dialog shows brings it back from the saved instance state.
            controller.recreate();
            host.pump();
            assertStatusShown(controller.get());

            shown().dismiss();
            ask(controller.get(), 2);
            // Recreating while the progress dialog shows must bring it back and still finish with
            // the status.
            controller.recreate();
            assertTrue(progressShown());
            host.pump();
            assertStatusShown(controller.get());
            // Two pages in all, one per ask, so neither recreation adds a counted fetch.
            assertEquals(2, pages.getAndSet(0));
        }
    }

    @Test
    public void statusPageParsing() {
        // Fields map as current 3, online 0, peak 4, max 50, unique 2, bitrate 64 and title "A,
        // B,C". Tag case does not matter.
        final StreamMetadata m = HtmlFetchTask.parse("<HTML><head></head><BODY>3,0,4,50,2,64,A, B,C</body></HTML>");
        assertEquals("A, B,C", m.getTitle());
        assertEquals(0, m.online);
        assertEquals(3, m.currentListeners);
        assertEquals(4, m.peakListeners);
        assertEquals(50, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(64, m.bitrate);
        // The shared empty instance is returned when the body is missing, when there are only six
        // fields, or when a field is not numeric.
        assertSame(StreamMetadata.empty(), HtmlFetchTask.parse("<html>no body</html>"));
        assertSame(StreamMetadata.empty(), HtmlFetchTask.parse("<body>1,1,1,1,1,128</body>"));
        assertSame(StreamMetadata.empty(), HtmlFetchTask.parse("<body>a,b,c,d,e,f,g</body>"));
    }
}
