/*
 * Holds a playlist's metadata and tracks, which are fixed at construction from a PlaylistBuilder,
 * plus mutable playback state: current index, shuffle and repeat modes, and playback state.
 * Navigation works on positions in the play order. positionOf maps a track index to its position,
 * indexAt maps a position back, and advance and previous step between positions. The order array
 * is a permutation of track indices that starts as the identity and is shuffled in place;
 * orderMode lets a switch to SHUFFLE reshuffle lazily. PlaylistBuilder collects tracks and can be
 * cancelled from another thread, and PlaylistLoader stores a list as JSON in app-private storage
 * and reads it back.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and a play order. The play order is the list
 * order while shuffleMode is SEQUENTIAL and a shuffled order while it is SHUFFLE, however the field
 * was set: shuffle() makes a new one, and one is made when the order is first used after the mode
 * became SHUFFLE.
 */
public class Playlist {

    public enum PlaylistShuffle { SEQUENTIAL, SHUFFLE }

    public enum PlaylistRepeat { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistLoadMode { AUTOMATIC }

    /** MANUAL steps come from the user, AUTOMATIC ones from a finished track. */
    public enum PlaylistAddMode { MANUAL, AUTOMATIC }

    /**
     * Shared by all lists, and used only for the random draws in shuffle().
     */
    private static final Random RANDOM = new Random();

    public final String id;
    public final String title;
    public final String author;
    public final String imageUrl;
    public final String description;
    public final String linkUrl;
    /** The asset sub-folder: the id's part before '/', or "" when the id has none. */
    public final String folder;
    public final PlaylistLoadMode loadMode;
    /** Name of the activity class that shows this list. */
    public final String ownerClass;
    /**
     * Public and writable. A change to SHUFFLE takes effect the next time the order is used,
     * through isShuffled.
     */
    public PlaylistShuffle shuffleMode;
    public PlaylistRepeat repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items;
    /**
     * A permutation of 0..size-1 that gives the track index at each play position. Its length
     * matches items, which is only set in the constructor.
     */
    private final int[] order;
    /** The mode the order was last made or used under. */
    private PlaylistShuffle orderMode = PlaylistShuffle.SEQUENTIAL;
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, and getCurrentItem
     * then returns null for an out-of-range one.
     */
    private int currentIndex = -1;

    Playlist(final PlaylistBuilder b) {
        id = b.id;
        title = b.title;
        author = b.author;
        imageUrl = b.imageUrl;
        description = b.description;
        linkUrl = b.linkUrl;
        // For example, id "rock/best" gives folder "rock", while "rock" or a null id gives "".
        folder = id != null && id.indexOf('/') != -1 ? id.substring(0, id.indexOf('/')) : "";
        loadMode = b.loadMode;
        ownerClass = b.ownerClass;
        shuffleMode = b.shuffleMode;
        repeatMode = b.repeatMode;
        // A copy of the builder's list, so later changes to the builder do not reach this
        // playlist.
        items = new ArrayList<>(b.items);
        order = new int[items.size()];
        // Starts as the identity, so the play order equals the list order until the first shuffle.
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when index is out of range. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index, or null when index is out of range. */
    public String getItemUri(final int index) {
        return isValidIndex(index) ? items.get(index).fromUri : null;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(final int index) {
        // The -1 guard means that having no current track never matches, even when -1 is passed
        // in.
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the first match by AudioItem.isSameItem, so with duplicates the lowest index wins;
     * -1 when nothing matches.
     */
    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameItem(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, so a null uri finds the first item whose
            // fromUri is null.
            if (TextUtils.equals(items.get(i).fromUri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Position of a track in the play order, -1 for no track. */
    private int positionOf(final int index) {
        // Under SEQUENTIAL, index and position are the same number. For -1 the check stops before
        // isShuffled, so no reshuffle is triggered.
        if (index == -1 || !isShuffled()) {
            return index;
        }
        for (int pos = 0; pos < order.length; pos++) {
            if (order[pos] == index) {
                return pos;
            }
        }
        // Reached only when the index is not in the order, for example an index past the end.
        return -1;
    }

    private int indexAt(final int position) {
        // Under SEQUENTIAL the position is returned unchecked; under SHUFFLE a position outside
        // 0..size-1 throws, so callers keep it in range.
        return isShuffled() ? order[position] : position;
    }

    /** True while the play order is shuffled; makes a shuffled order if the mode became SHUFFLE since. */
    private boolean isShuffled() {
        // Example: the mode goes from SEQUENTIAL to SHUFFLE. The first call sees orderMode
        // SEQUENTIAL and shuffles, and later calls keep that order. Going back to SEQUENTIAL
        // updates orderMode, so a later return to SHUFFLE gives a new order.
        if (shuffleMode == PlaylistShuffle.SHUFFLE && orderMode != PlaylistShuffle.SHUFFLE) {
            shuffle();
        }
        orderMode = shuffleMode;
        return shuffleMode == PlaylistShuffle.SHUFFLE;
    }

    /**
     * Moves to the next track of the play order; with no current track, to the first one. An
     * AUTOMATIC step stays on the track under ONE_TRACK. Past the last track the list wraps under
     * ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean advance(final PlaylistAddMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK an automatic step replays the same track by leaving currentIndex
        // unchanged, while a MANUAL step still moves on. Without a valid current track, the step
        // goes on to the normal case below.
        if (mode == PlaylistAddMode.AUTOMATIC && repeatMode == PlaylistRepeat.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1, so the step lands on position 0. Example:
        // with 3 tracks and the current one at position 2, the step gives 3, which wraps to 0
        // under ALL_TRACKS and otherwise returns false.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != PlaylistRepeat.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; with no current track, to the first one.
     * Before the first track the list wraps under ALL_TRACKS; otherwise it stays and returns false.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this goes to position 0 rather than stepping back, so it never
        // wraps in that case. Example: the current track at position 0 gives -1, which becomes
        // size-1 under ALL_TRACKS.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != PlaylistRepeat.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Makes a new random play order. */
    public void shuffle() {
        // Fisher-Yates swap: each step swaps position i with a random j in 0..i, so every
        // permutation is equally likely. It permutes the order as it stands, without resetting to
        // the identity first.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = RANDOM.nextInt(i + 1);
            final int t = order[i];
            order[i] = order[j];
            order[j] = t;
        }
        // Marks the order as made so that isShuffled does not shuffle it again. shuffleMode is
        // left unchanged, so under SEQUENTIAL the new order stays unused.
        orderMode = PlaylistShuffle.SHUFFLE;
    }

    /** True when both lists play the same uris in the same order. */
    public boolean hasSameOrder(final Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int pos = 0; pos < order.length; pos++) {
            // Compares play positions, so two lists with the same tracks but different shuffles
            // differ. indexAt may make a first shuffled order for either list.
            if (!items.get(indexAt(pos)).matches(other.items.get(other.indexAt(pos)))) {
                return false;
            }
        }
        return true;
    }

    /** True when other is a list with the same id. */
    public boolean isSamePlaylist(final Playlist other) {
        // Two lists whose ids are both null count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True when other is this very instance. */
    public boolean isSameAs(final Object other) {
        return this == other;
    }

    /** Throws IllegalStateException unless called on the main thread. */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlist used off the main thread");
        }
    }

    /** True when any track of the resource arrays is online: type file or stream, or an http(s) file. */
    public static boolean isExpandable(final Context context, final int typesRes, final int filesRes) {
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(typesRes);
        final String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // When types is shorter than files, the remaining tracks have no type, so only the uri
            // check applies to them.
            final String type = i < types.length ? types[i] : null;
            if ("file".equals(type) || "stream".equals(type) || AudioItem.isOnlineUri(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Builds a Playlist from track arrays; a build can be cancelled from another thread. */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public String author;
        public String imageUrl;
        public String description;
        public String linkUrl;
        public String ownerClass;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public PlaylistShuffle shuffleMode = PlaylistShuffle.SEQUENTIAL;
        public PlaylistRepeat repeatMode = PlaylistRepeat.OFF;

        private final ArrayList<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in addTracks and the
         * checks in build().
         */
        private volatile PlaylistLoader.AsyncLoaderState state = PlaylistLoader.AsyncLoaderState.PENDING;

        /** A builder whose title is the app's name. */
        public PlaylistBuilder(final Context context) {
            title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        public PlaylistBuilder(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four string-array resources. */
        public PlaylistBuilder addResources(final Context context, final int filesRes, final int titlesRes,
                                            final int descriptionsRes, final int typesRes) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Adds one track per file; the other arrays may be shorter. Stops when cancelled. */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles,
                                         final String[] descriptions, final String[] types) {
            // Only a PENDING builder moves to RUNNING, so a cancelled one stays cancelled and its
            // loop adds nothing.
            if (state == PlaylistLoader.AsyncLoaderState.PENDING) {
                state = PlaylistLoader.AsyncLoaderState.RUNNING;
            }
            // Cancellation is checked before each track, so a cancel stops the loop within one
            // item. Tracks added before the cancel remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final String type = i < types.length ? types[i] : null;
                // Missing titles and descriptions become empty strings, while album, artist and
                // year are left null.
                items.add(new AudioItem(i < titles.length ? titles[i] : "", null, null, null,
                        i < descriptions.length ? descriptions[i] : "", files[i],
                        AudioItem.Source.fromType(type, files[i])));
            }
            return this;
        }

        /** The playlist, or null when the build was cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.AsyncLoaderState.RUNNING;
            final Playlist playlist = new Playlist(this);
            // A second check catches a cancel that arrived while the items were copied. Only a
            // build that passes both checks ends FINISHED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.AsyncLoaderState.FINISHED;
            return playlist;
        }

        public boolean isPending() {
            return state == PlaylistLoader.AsyncLoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.AsyncLoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.AsyncLoaderState.CANCELLED;
        }

        /** Stops a build in progress; build() then returns null. */
        public void cancel() {
            state = PlaylistLoader.AsyncLoaderState.CANCELLED;
        }
    }

    /** Reads a playlist from, or writes one to, an app-private JSON file. */
    public static class PlaylistLoader {
        public enum AsyncLoaderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Public and volatile, so a CANCELLED state written from another thread is seen by the
         * read loop in open().
         */
        public volatile AsyncLoaderState state = AsyncLoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file from open(). It stays null until a successful read and after a parse
         * error, and toPlaylist relies on that.
         */
        private JSONObject json;
        private boolean error;

        /** A loader that reads with open(). */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the playlist with save(). */
        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == AsyncLoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == AsyncLoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == AsyncLoaderState.CANCELLED;
        }

        /** True when the file was read but could not be parsed. */
        public boolean hasError() {
            return error;
        }

        /**
         * Only RUNNING becomes FINISHED, so a cancel made during the call stays CANCELLED.
         */
        private void finish() {
            if (state == AsyncLoaderState.RUNNING) {
                state = AsyncLoaderState.FINISHED;
            }
        }

        /**
         * Reads the file; FileNotFoundException when there is none. A file that cannot be parsed
         * sets hasError. A cancel stops the read.
         */
        public void open(final Context context, final String name) throws IOException {
            // A loader cancelled before open() does nothing and leaves json null.
            if (isCancelled()) {
                return;
            }
            state = AsyncLoaderState.RUNNING;
            try {
                final StringBuilder text = new StringBuilder();
                // openFileInput throws FileNotFoundException for a missing file. The outer finally
                // still runs finish(), and json stays null.
                final BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(name), "UTF-8"));
                try {
                    String line;
                    // Cancellation is checked before each line, so a cancel stops the read between
                    // lines. Each line is rejoined with a newline.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                if (isCancelled()) {
                    return;
                }
                try {
                    json = new JSONObject(text.toString());
                    // A file without a numeric timestamp also counts as unparsable: getLong throws
                    // JSONException, so json is reset to null and error is set.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    json = null;
                    error = true;
                }
            } finally {
                finish();
            }
        }

        /** Writes the playlist, its tracks, modes and current index, stamped with the time now. */
        public void save(final Context context, final String name) throws IOException {
            // save does not check for a cancel, so it runs to the end unless an exception is
            // thrown.
            state = AsyncLoaderState.RUNNING;
            try {
                final JSONObject out = new JSONObject();
                final JSONArray tracks = new JSONArray();
                try {
                    // The stamp is the time of this save, and it stays in timestamp for the caller
                    // to read.
                    timestamp = System.currentTimeMillis();
                    out.put("timestamp", timestamp);
                    // JSONObject.put with a null value removes the key, so null fields are left
                    // out and toPlaylist's optString defaults apply when reading.
                    out.put("id", playlist.id);
                    out.put("title", playlist.title);
                    out.put("author", playlist.author);
                    out.put("imageUrl", playlist.imageUrl);
                    out.put("description", playlist.description);
                    out.put("linkUrl", playlist.linkUrl);
                    out.put("ownerClass", playlist.ownerClass);
                    out.put("loadMode", playlist.loadMode.name());
                    out.put("shuffleMode", playlist.shuffleMode.name());
                    out.put("repeatMode", playlist.repeatMode.name());
                    out.put("currentIndex", playlist.currentIndex);
                    for (AudioItem item : playlist.items) {
                        tracks.put(new JSONObject()
                                .put("title", item.title)
                                .put("album", item.album)
                                .put("artist", item.artist)
                                .put("year", item.year)
                                .put("description", item.description)
                                .put("fromUri", item.fromUri)
                                .put("source", item.source.name()));
                    }
                    out.put("tracks", tracks);
                } catch (JSONException e) {
                    // Wrapping the JSONException means that save reports every failure as an
                    // IOException.
                    throw new IOException(e);
                }
                // The JSON is built completely before the file is opened, so a JSONException
                // leaves an existing file untouched. MODE_PRIVATE replaces any earlier file with
                // the same name.
                final Writer writer = new OutputStreamWriter(context.openFileOutput(name, Context.MODE_PRIVATE), "UTF-8");
                try {
                    writer.write(out.toString());
                } finally {
                    writer.close();
                }
            } finally {
                finish();
            }
        }

        /** The playlist that open() read, or null when nothing was read. */
        public Playlist toPlaylist(final Context context) {
            if (json == null) {
                return null;
            }
            // Starting from the Context builder gives the app's label as the title when the file
            // has none.
            final PlaylistBuilder builder = new PlaylistBuilder(context);
            builder.id = json.optString("id", null);
            builder.title = json.optString("title", builder.title);
            builder.author = json.optString("author", null);
            builder.imageUrl = json.optString("imageUrl", null);
            builder.description = json.optString("description", null);
            builder.linkUrl = json.optString("linkUrl", null);
            builder.ownerClass = json.optString("ownerClass", null);
            // valueOf throws IllegalArgumentException for a name that matches no constant.
            builder.loadMode = PlaylistLoadMode.valueOf(json.optString("loadMode", builder.loadMode.name()));
            builder.shuffleMode = PlaylistShuffle.valueOf(json.optString("shuffleMode", builder.shuffleMode.name()));
            builder.repeatMode = PlaylistRepeat.valueOf(json.optString("repeatMode", builder.repeatMode.name()));
            final JSONArray tracks = json.optJSONArray("tracks");
            // A missing tracks array gives a playlist with no tracks.
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                final JSONObject t = tracks.optJSONObject(i);
                builder.items.add(new AudioItem(t.optString("title", null), t.optString("album", null),
                        t.optString("artist", null), t.optString("year", null),
                        t.optString("description", null), t.optString("fromUri", null),
                        AudioItem.Source.valueOf(t.optString("source", AudioItem.Source.ASSET.name()))));
            }
            // The builder is local, so nothing can cancel it and build() returns a playlist. The
            // play order is not stored, so a SHUFFLE list gets a new order when it is first
            // navigated.
            final Playlist result = builder.build();
            // The index is restored from the file without a range check, and is -1 when absent.
            result.currentIndex = json.optInt("currentIndex", -1);
            return result;
        }
    }
}
