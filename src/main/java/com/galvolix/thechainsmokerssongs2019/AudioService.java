/*
 * Runs playback for one held Playlist. Start intents with the PLAY, PAUSE, STOP, PREVIOUS and NEXT
 * actions drive it, while bound screens call the public getters and setters directly. Each track
 * gets a new MediaPlayer prepared asynchronously: onPrepared starts it, onCompletion advances to
 * the next track and errors skip ahead until every track has failed in a row. Every state change
 * goes through setState, which copies the state into the playlist and broadcasts it locally. A
 * PLAY for a list that is not held sends that list's load intent and waits; the playlist managers
 * then hand the list over through the static runningService.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Commands arrive as start intents (the
 * get*Action() names), bound screens read the state through the getters, and every change is
 * reported with local broadcasts. While a track is playing or paused the service runs in the
 * foreground with a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; position, duration and seeking use the
     * player only in Playing and Paused.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.galvolix.thechainsmokerssongs2019.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.galvolix.thechainsmokerssongs2019.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.galvolix.thechainsmokerssongs2019.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.galvolix.thechainsmokerssongs2019.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.galvolix.thechainsmokerssongs2019.audio.action.NEXT";

    private static final String EXTRA_PREFIX = "com.galvolix.thechainsmokerssongs2019.extra.";
    private static final String BROADCAST_PREFIX = "com.galvolix.thechainsmokerssongs2019.broadcast.";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A fixed id, so each startForeground call replaces the single notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running instance, so the playlist managers can hand over a loaded list.
    private static volatile AudioService runningService;

    // Reset by the screens on every hand-over; counts the tracks that failed in a row.
    public int errorCount;

    /**
     * Tied to the main looper, so hand-overs from worker threads run on the same thread as the
     * commands and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    // The item in the player, null while stopped.
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;

    // A PLAY for a list the service does not hold waits for that list while autoPlay is on.
    private boolean autoPlay;
    private String awaitedPlaylistId;
    /**
     * Track to play once the awaited list arrives; an invalid index such as -1 is resolved by
     * playIndex.
     */
    private int awaitedIndex;

    public static String getPlayAction() {
        return ACTION_PLAY;
    }

    public static String getPauseAction() {
        return ACTION_PAUSE;
    }

    public static String getStopAction() {
        return ACTION_STOP;
    }

    public static String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public static String getNextAction() {
        return ACTION_NEXT;
    }

    /** Called from a playlist manager's worker thread when a list was read from storage. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        handOver(loaded);
    }

    /** Called from a playlist manager's worker thread when a list was built afresh. */
    public static void onPlaylistExpanded(final Playlist expanded) {
        handOver(expanded);
    }

    /** Passes the list to the running service on the main thread. */
    private static void handOver(final Playlist list) {
        // Read once, so the check inside run compares against this same instance.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Drops the hand-over if this service was destroyed, or replaced by a new
                    // instance, before the message ran.
                    if (runningService == service) {
                        service.onPlaylistReady(list);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so pending hand-overs see that the service is gone.
        runningService = null;
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Unknown actions are ignored, and START_NOT_STICKY is still returned.
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous returns false, the player is left untouched.
            if (playlist != null && playlist.previous()) {
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL mode is used for user skips, and AUTOMATIC for the advance on completion.
            if (playlist != null && playlist.advance(Playlist.PlaylistAddMode.MANUAL)) {
                playCurrent();
            }
        }
        // The system does not restart the service after killing it, so playback resumes only
        // through a new command.
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX of the held list, or resumes it when it is the paused track. A PLAYLIST_ID
     * the service does not hold, given with a PLAYLIST_LOAD_INTENT, starts that list's loading and
     * waits for it instead.
     */
    private void onPlay(final Intent intent) {
        // -1 when the extra is absent, which playIndex treats as no chosen track.
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");

        // Only a different or missing held list, together with a load intent, defers playback; a
        // matching id plays at once from the held list.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            autoPlay = true;
            // Shows the requested title at once, before the list and the player are ready.
            Intent text = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
            text.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
            broadcast(text);
            try {
                // A cancelled PendingIntent is only printed, and the service keeps waiting with
                // autoPlay on.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            return;
        }

        // Resuming needs the same index and the same track, so a list changed at that index
        // restarts playback instead of resuming the old player.
        if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                && AudioItem.isSameItem(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playIndex(index);
    }

    /** Takes the list a PLAY is waiting for and plays the awaited track. */
    private void onPlaylistReady(final Playlist list) {
        // A list with another id, or one that arrives after setAutoPlay(false), is ignored, and
        // the held list stays.
        if (autoPlay && list != null && awaitedPlaylistId != null && awaitedPlaylistId.equals(list.id)) {
            autoPlay = false;
            awaitedPlaylistId = null;
            setPlaylist(list);
            // A new list starts a fresh count of failures in a row.
            errorCount = 0;
            playIndex(awaitedIndex);
        }
    }

    /** Makes index the current track, or starts at the first track when there is none, and plays it. */
    private void playIndex(final int index) {
        if (playlist == null) {
            return;
        }
        // A valid index becomes current. With -1 and no current track, AUTOMATIC advance picks the
        // first track. With -1 and a current track, that track is played again from the start.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentIndex() == -1) {
            playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC);
        }
        playCurrent();
    }

    /** Loads the list's current item into a new player and prepares it asynchronously. */
    private void playCurrent() {
        // Every track gets a new player; the old one is released first, so two never play at once.
        releasePlayer();
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            // No current item, as in an empty list, ends playback and the service.
            stop();
            return;
        }
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.fromUri;
                // Asset uris are relative to the list's folder in the assets when the list has
                // one.
                if (playlist.folder != null && !"".equals(playlist.folder)) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // setDataSource has returned, so the player no longer needs this descriptor.
                afd.close();
            } else {
                player.setDataSource(item.fromUri);
            }
        } catch (IOException | IllegalArgumentException e) {
            // An asset that cannot be opened, or a uri the player rejects, goes through the same
            // skip-or-stop path as a prepare error.
            onPlaybackError();
            return;
        }
        setState(PlaybackState.Preparing);
        // TRACK_CHANGED follows the Preparing state, so listeners that react to it already see the
        // new state and the new title.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        // Finishes later on the main thread, in onPrepared or onError.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A track that prepares breaks the run of failures.
        errorCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
        // A later call only replaces the notification with the new track's.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.PlaylistAddMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        onPlaybackError();
        // Returning true marks the error as handled, so the player does not also call
        // onCompletion.
        return true;
    }

    /**
     * Reports the failed track and skips to the next one, going on from the first track past the
     * last, until every track of the list failed in a row; then playback stops.
     */
    private void onPlaybackError() {
        Intent error = new Intent(BROADCAST_PREFIX + "ERROR");
        // The message is built while currentItem still names the failed track, before stop clears
        // it.
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, currentItem.title));
        releasePlayer();
        errorCount++;
        // With a 3-track list, the first and second failures in a row skip on; the third makes
        // errorCount 3, which is not below 3, so playback stops.
        boolean skip = playlist != null && errorCount < playlist.size();
        // Past the last track, setting the current index to -1 makes the next advance start over
        // from the first track.
        if (skip && !playlist.advance(Playlist.PlaylistAddMode.MANUAL)) {
            playlist.setCurrentIndex(-1);
            playlist.advance(Playlist.PlaylistAddMode.MANUAL);
        }
        if (!skip) {
            stop();
        }
        // Sent after the Stopped state, whose handler would blank the message on screen.
        broadcast(error);
        if (skip) {
            playCurrent();
        }
    }

    private void pause() {
        // Only a playing track pauses; a PAUSE while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Ends playback, the notification and the service. */
    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // true also removes the notification.
        stopForeground(true);
        // While screens are bound, the service stays alive; stopSelf only ends the started state.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the list, so whoever holds the Playlist can read the state without the
            // service.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcast(final Intent intent) {
        // Every local broadcast carries CATEGORY_DEFAULT, like the cache services' replies.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** The track title, opening the list's own screen when tapped. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        // ownerClass names the screen that owns the list. FLAG_UPDATE_CURRENT lets the single
        // request code 0 carry the newest extras.
        intent.setClassName(this, playlist.ownerClass);
        intent.putExtra("fromNotification", true);
        // Needs playlist and currentItem, which onPrepared guarantees by only being reached after
        // playCurrent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(currentItem.title)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    /** Moves the playing track to ms and reports the new position. */
    public void seekTo(final int ms) {
        // Seeks are ignored while Preparing or Stopped.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms);
            broadcast(intent);
        }
    }

    /** The position in ms, -1 while no track is prepared. */
    public int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    /** The track length in ms, -1 while unknown or no track is prepared. */
    public int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    public String getTitle() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasItem() {
        return currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the current item comes from the network. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isStream();
    }

    /** Off drops a PLAY that is waiting for its list. */
    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            awaitedPlaylistId = null;
        }
    }

    public Playlist.PlaylistShuffle getShuffleMode() {
        // Without a list, SEQUENTIAL shuffle and OFF repeat are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistShuffle.SEQUENTIAL;
    }

    public Playlist.PlaylistRepeat getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.PlaylistRepeat.OFF;
    }

    public void setRepeatMode(final Playlist.PlaylistRepeat repeatMode) {
        if (playlist != null) {
            // Ignored without a list. The mode lives in the Playlist, so it goes with the list,
            // not the service.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the list; the track in the player keeps playing until the next command. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The new list takes over the current state at once, as a later setState would also
            // tell it.
            playlist.playbackState = state;
        }
    }
}
