/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread, and
 * reports each outcome as a local broadcast. The intent's action picks the job, and newLoadIntent
 * builds a load request. A loaded or expanded playlist goes into a static field that other classes
 * read through getCurrentPlaylist and replace through setCurrentPlaylist. Every status change is
 * also written to shared preferences, so static helpers such as isLoadingOrExpanding can answer
 * without a service instance. A CANCEL intent is handled in onStartCommand on the main thread. It
 * marks the active loader and builder cancelled, and the worker checks those marks after each
 * step.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio525578_PlaylistManager extends IntentService {
    /**
     * The LOAD, EXPAND, SAVE and CANCEL actions are accepted as commands; the broadcast.* actions
     * are sent back through the local broadcaster with the extras defined below.
     */
    private static final String ACTION_LOAD = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.ERROR";
    /**
     * Shared-preferences key under which putStatus stores the enum constant's name.
     */
    private static final String STATUS = "STATUS";

    private static final String EXTRA_FILES_RES_ID = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Volatile like the fields below, because onStartCommand and onDestroy run on the main thread
     * while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These hold the job in progress so a cancel request can reach it. Each load or save replaces
     * storage, each expand replaces expander, and neither is ever cleared.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never reset here, so every later load or expand handled by
     * this same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with other classes; an expand
     * works on whatever it holds.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; every result goes through it, so broadcasts reach only receivers in
     * this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio525578_PlaylistManager() {
        super("Audio525578_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent newLoadIntent(Context ctx, final String filename) {
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio525578_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is missing, stale, unreadable or cancelled. On cancel the status
     * is left unchanged here, and the caller reports it; a file that cannot be parsed (hasError)
     * gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxStalenessMillis) {
        storage = new Playlist.PlaylistLoader();

        if (storage == null) {
            return null;
        }

        Playlist res = null;

        try {
            // Taken before open, so time spent reading does not count toward the file's age.
            final long now = System.currentTimeMillis();
            storage.open(this, filename);

            if (storage.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

            if (storage.isCancelled() || storage.hasError()) {
                return res;
            }

            // With the one-day limit of 86,400,000 ms, a file 7,200,000 ms old is FRESH and one
            // 108,000,000 ms old is STALE. A timestamp in the future gives a negative age, which
            // is STALE unless the limit is non-positive.
            final long age = now - storage.timestamp;

            // a non-positive max age accepts a saved copy of any age
            if (maxStalenessMillis <= 0L || (age >= 0L && age <= maxStalenessMillis)) {
                res = storage.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told here, before onHandleIntent updates currentPlaylist and
                // broadcasts the result.
                AudioService.onPlaylistLoaded(res);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, and any other I/O failure as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return res;
    }

    /**
     * Reads the status last persisted by any instance, or UNKNOWN when nothing was stored.
     * Enum.valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
     * name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus res = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(getPackagePrefix(), Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS)) {
            final String status = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            res = PlaylistStatus.valueOf(status);
        }

        return res;
    }

    /**
     * Also used as the shared-preferences file name, so readStatus and putStatus address the same
     * store.
     */
    public static String getPackagePrefix() {
        return "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Writes through a new loader, moving the status to SAVING and then SAVED and broadcasting
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING keeps onDestroy from cancelling this loader while the write runs.
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);

            if (storage == null) {
                return;
            }

            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus val) {
        status = val;
        putStatus(STATUS, val);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent i = new Intent();
        i.setAction(ACTION_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(i);
    }

    private void putStatus(final String key, final PlaylistStatus val) {
        final SharedPreferences prefs = getSharedPreferences(getPackagePrefix(), Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        final SharedPreferences.Editor edit = prefs.edit();

        if (edit == null) {
            return;
        }

        edit.putString(key, val.name());
        // commit blocks until the write is stored; every setStatus call here runs on the worker
        // thread.
        edit.commit();
    }

    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction(ACTION_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than a live instance, so any component
     * holding a ContextWrapper can use them.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running loader is marked cancelled unless the status is SAVING, so a save
        // in progress is left to finish. A pending or running builder is always cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.AsyncLoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent.
            final long maxStalenessMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename != null && !"".equals(filename)) {
                final Playlist loadedPlaylist = loadPlaylist(filename, maxStalenessMillis);

                // Cancellation takes precedence: even when a playlist was read, currentPlaylist
                // stays unchanged and CANCELLED_LOADING is broadcast as an error.
                if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(i);
                } else if (loadedPlaylist != null) {
                    Intent i = new Intent();
                    i.setAction(ACTION_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so a receiver calling getCurrentPlaylist gets the
                    // new playlist.
                    currentPlaylist = loadedPlaylist;
                    i.putExtra(EXTRA_FILENAME, filename);
                    i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(i);
                }
            } else {
                // A null or empty filename fails at once without creating a loader.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the playlist last loaded, expanded or set; with none it fails
            // with ERROR_EXPANDING and no id.
            final Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand != null) {
                final String playlistId = playlistToExpand.id;
                // Each id defaults to 0 when absent, and Resources.getStringArray throws
                // NotFoundException for an id that does not exist, so an expand intent needs all
                // four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only a non-empty filename lets the flag through. A null filename still reads it,
                // and savePlaylist then rejects that filename with ERROR_SAVING.
                final boolean saveAfterExpanding =
                    !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                Playlist expandedPlaylist;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    expandedPlaylist = null;
                } else if (playlistToExpand != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] types = resources.getStringArray(typesResId);
                            final Playlist.PlaylistBuilder builder = expander;
                            // Metadata is copied from the source playlist, so only the track list
                            // changes.
                            builder.author = playlistToExpand.author;
                            builder.imageUrl = playlistToExpand.imageUrl;
                            builder.description = playlistToExpand.description;
                            builder.linkUrl = playlistToExpand.linkUrl;
                            builder.ownerClass = playlistToExpand.ownerClass;
                            expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel that marks the builder while it runs wins over any playlist it
                // produced.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    // The optional save runs last, so EXPANDED is persisted first and then
                    // overwritten by SAVING and then SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist; currentPlaylist is replaced just
                    // below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(ACTION_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // The status is set to SAVING here and again inside savePlaylist. The playlist saved
            // is whatever currentPlaylist holds when this intent is reached.
            setStatus(PlaylistStatus.SAVING);

            final Playlist playlistToSave = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlistToSave, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //NOP, cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so a job already running
            // on the worker sees these marks. The CANCEL intent is still passed to super below,
            // and onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.AsyncLoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
