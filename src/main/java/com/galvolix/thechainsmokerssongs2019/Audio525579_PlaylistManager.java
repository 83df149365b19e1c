/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread. A load reads a playlist file through Playlist.PlaylistLoader,
 * checks its age and stores the result in the static sharedPlaylist. An expand and a save both
 * take their playlist from sharedPlaylist, so a load or setSharedPlaylist must come first. Every
 * step records its PlaylistStatus in SharedPreferences through setStatus, so other components can
 * poll it with the static is… methods. Outcomes go out as local broadcasts, and a cancel intent is
 * caught in onStartCommand, where it flags the loader and builder that the worker checks.
 */
package com.galvolix.thechainsmokerssongs2019;

import static com.galvolix.thechainsmokerssongs2019.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/***************************************************************
 *
 * This Service performs background operations for loading a
 * playlist from local storage, expanding it from resources
 * and saving it again.
 *
 ***************************************************************/
public class Audio525579_PlaylistManager extends IntentService {

    // Intent actions
    //-----------------------------------------------------
    private static final String ACTION_LOAD                 = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND               = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE                 = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL               = getActionPrefix() + "action.CANCEL";

    // Broadcast actions
    //-----------------------------------------------------
    private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";

    // extra data
    //-----------------------------------------------------
    private static final String EXTRA_FILENAME              = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS     = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID          = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID         = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID   = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID    = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID           = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING  = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                = "com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.STATUS";

    // shared preferences holding the last status
    //-----------------------------------------------------
    private static final String PREFS_NAME = "com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager";
    private static final String STATUS     = "STATUS";

    /**
     * Held in fields rather than locals so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel the builder or loader currently working on the worker thread;
     * volatile makes those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;

    private volatile boolean cancelled;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it to tell receivers why an operation failed.
     */
    private volatile PlaylistStatus status = UNKNOWN;

    // currently loaded playlist
    //------------------------------
    private static Playlist sharedPlaylist;

    private LocalBroadcastManager localBroadcaster;

    public Audio525579_PlaylistManager() {
        super("Audio525579_PlaylistManager");
    }

    // Factory methods for Intents
    //================================================================================

    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Max age 0 turns off the staleness test in loadPlaylist, because that test needs
        // maxAgeMillisecs > 0, so a playlist loaded through this intent is accepted however old it
        // is.
        final Intent intent = new Intent(
                Audio525579_PlaylistManager.ACTION_LOAD,
                null, context,
                com.galvolix.thechainsmokerssongs2019.Audio525579_PlaylistManager.class);
        intent.putExtra(Audio525579_PlaylistManager.EXTRA_FILENAME, playlistFilename);
        intent.putExtra(Audio525579_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Runs on the worker thread, one intent at a time. */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name is rejected before a loader is created; the error broadcast
                // then carries no filename extra, because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or ERROR_LOADING)
                // and returns a playlist only in the FRESH case.
                final Playlist result = loadPlaylist(filename, maxAgeMillisecs);

                // If we're cancelled or queued for cancellation return
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())
                        ) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (result != null) {
                    // handled below
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                    return;
                }

                if (result != null) {
                    // fresh playlist loaded
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static shared playlist is replaced before the broadcast goes out, so a
                    // receiver reacting to PLAYLIST_LOADED can read it through getSharedPlaylist.
                    sharedPlaylist = result;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    localBroadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // attempt to save a playlist

                setStatus(SAVING);

                // Saves whatever playlist is currently shared; savePlaylist reports ERROR_SAVING
                // if none has been loaded or expanded yet.
                final Playlist playlist = Audio525579_PlaylistManager.sharedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(EXPANDING);

                final Playlist playlistToExpand = Audio525579_PlaylistManager.sharedPlaylist;
                // Expanding needs a source playlist for its id, title and metadata; without one
                // the worker reports ERROR_EXPANDING and stops.
                if (playlistToExpand == null) {
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String   currentPlaylistId = (playlistToExpand != null ? playlistToExpand.id : null);
                // Each id must name a string array resource; 0 is the default when the caller
                // leaves the extra out.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after the expansion happens only when the caller asks for it and the
                // filename is not the empty string; savePlaylist still rejects a null filename
                // with ERROR_SAVING.
                final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                final Playlist result;
                // A cancel that arrived before this intent was handled skips the expansion and
                // reports CANCELLED_EXPANDING straight away.
                if (cancelled) {
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    result = null;
                } else {
                    result = expandPlaylist(playlistToExpand, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                }

                // Catches a cancel made by onStartCommand or onDestroy while the builder was
                // running; the partly built result is discarded, and neither AudioService nor
                // sharedPlaylist sees it.
                if (expander != null && expander.isCancelled()) {
                    // don't bother with the following logic if we're cancelling this expander
                    setStatus(CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (result != null) {
                    setStatus(EXPANDED);
                    // AudioService gets the expanded result; the shared playlist is replaced
                    // with it just after.
                    AudioService.onPlaylistExpanded(result);
                    // expanded playlist created
                    if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        localBroadcaster.sendBroadcast(broadcastIntent);
                    }
                    // Runs after sharedPlaylist has been replaced, so the saved file holds the
                    // expanded playlist; a save failure sets ERROR_SAVING after EXPANDED has
                    // already been broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }

                } else {
                    // Reached when expandPlaylist returned null, for example when getResources
                    // gave null.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel takes
        // effect at once instead of waiting behind the intents already queued for onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // interrupt the loader
                loader.state = Playlist.PlaylistLoader.AsyncLoaderState.CANCELLED;
            }
            if (expander != null) {
                // interrupt the expander
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed to the superclass and queued, and onHandleIntent then
        // ignores it.
        return(super.onStartCommand(intent, flags, startId));
    }

    // Worker methods
    // ===============================================================================

    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist result = null;
        // Stored in the field before opening so that a cancel arriving during open can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the read, so the file's age does not include the time
                // spent loading it.
                final long before = System.currentTimeMillis();
                loader.open(Audio525579_PlaylistManager.this, playlistFilename);
                // A cancelled read returns null without setting a status here; an unparsable
                // file gives ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasError()) {
                    // Example: before = 10,000 and timestamp = 4,000 give an age of 6,000 ms; with
                    // a maximum of 5,000 that is STALE, with 0 the test is skipped and the
                    // playlist is FRESH. A negative age, meaning a timestamp later than now, also
                    // counts as STALE.
                    final long ageInMillis = (before - loader.timestamp);
                    // make sure maxAgeMillis is not zero, and ageInMillis within maxAgeMillisecs before continuing
                    if (maxAgeMillisecs > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillisecs)) {
                        // Playlist is too stale, re-request, please
                        setStatus(STALE);
                        result = null;
                    } else {
                        result = loader.toPlaylist(Audio525579_PlaylistManager.this);
                        setStatus(FRESH);
                        // AudioService is told about the fresh playlist here, before
                        // onHandleIntent checks for cancellation, stores it in sharedPlaylist and
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasError()) {
                    setStatus(ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // A missing file gives NOT_FOUND, which reaches receivers through the
                // PLAYLIST_NOT_LOADED broadcast; other I/O failures give ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return(result);
    }

    /**
     * The expander starts from the source playlist's id and title and copies its details, so
     * expansion continues from that playlist's last known state. Returns null if resources are
     * unavailable.
     */
    private Playlist expandPlaylist(Playlist playlistToExpand,
                                           int filesResId, int titlesResId,
                                           int descriptionsResId, int trackTypesResId) {

        final Resources resources = Audio525579_PlaylistManager.this.getResources();
        if (resources == null) {
            return(null);
        }

        // Assigned to the field before the resource arrays are read so that a cancel can reach the
        // builder.
        expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

        if (expander == null) {
            return(null);
        }

        // The four arrays are passed to addTracks together as parallel lists, one entry per track.
        final String[] files            = resources.getStringArray(filesResId);
        final String[] titles           = resources.getStringArray(titlesResId);
        final String[] descriptions     = resources.getStringArray(descriptionsResId);
        final String[] trackTypes       = resources.getStringArray(trackTypesResId);

        // Playlist-level details are copied from the source, so the expanded playlist keeps them
        // while its tracks come from resources.
        expander.author = playlistToExpand.author;
        expander.imageUrl = playlistToExpand.imageUrl;
        expander.description = playlistToExpand.description;
        expander.linkUrl = playlistToExpand.linkUrl;
        expander.ownerClass = playlistToExpand.ownerClass;

        return(expander
            .addTracks(files, titles, descriptions, trackTypes)
            .build());
    }

    /**
     * A null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if (playlist != null
                && playlistFilename != null
                && !"".equals(playlistFilename)) {

            setStatus(SAVING);

            // The playlist is wrapped in a loader for writing and stored in the loader field;
            // onDestroy leaves it alone while the status is SAVING, so this write is not
            // interrupted.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(Audio525579_PlaylistManager.this, playlistFilename);
                setStatus(SAVED);
                broadcastPlaylistSaved(playlistFilename);
                // playlist saved
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(ERROR_SAVING);

        broadcastError(playlistFilename, null);
    }

    /**
     * the last saved status can be read from any ContextWrapper
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN is returned when no status has been stored yet, for example before the service
        // has ever run.
        PlaylistStatus previousPlaylistStatus = UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                String statusName = prefs.getString(STATUS, UNKNOWN.name());
                // The stored string always comes from PlaylistStatus.name() in saveStatus, so
                // valueOf maps it back to the same constant.
                previousPlaylistStatus = valueOf(statusName);
            }
        }
        return(previousPlaylistStatus);
    }

    /**
     * Reads the persisted status rather than the service field, so it works from any component
     * even when the service is not running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == LOADING || status == EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return(status == SAVING || status == EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return(readStatus(context) == EXPANDING);
    }

    /**
     * commit writes synchronously, so a status set on the worker thread is in the preferences
     * before the next step runs, and readStatus sees it.
     */
    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Must run before broadcastError, because broadcastError sends the status field as its STATUS
     * extra.
     */
    private void setStatus(PlaylistStatus playlistManagerStatus) {
        status = playlistManagerStatus;
        saveStatus(STATUS, status);
    }

    static Playlist getSharedPlaylist() {
        return(sharedPlaylist);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A static method so that the static action constants can use it while the class is being
     * initialised.
     */
    static public String getActionPrefix() {
        return("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.");
    }

    @Override // Service
    public void onCreate() {
        super.onCreate();
        // Obtained here because onHandleIntent and the broadcast helpers need it, and onCreate
        // runs before any intent is handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // a save in progress is not interrupted
        if (status != SAVING
                && (loader != null && (loader.isPending() || loader.isRunning()))) {
            // interrupt the loader
            loader.state = Playlist.PlaylistLoader.AsyncLoaderState.CANCELLED;
        }
        // An IntentService stops itself once its queue is empty; this stops a builder that is
        // still pending or running so it does not go on after the service is gone.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // interrupt the expander
            expander.cancel();
        }
        super.onDestroy();
    }

    // Broadcast helpers
    // ====================================================================================
    private void broadcastPlaylistSaved(String playlistFilename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must treat
     * both as optional; the status extra is always present.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(broadcastIntent);
    }

}
