/*
 * Shows a list of audio tracks with transport controls, and keeps that list in step with a bound
 * playback service and a bound cache service. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves the list, unbinds and unregisters them. In between,
 * the receivers and the service connection redraw the title, seek bar, buttons and rows from
 * playback state, position and playlist events. The list is built straight from resource arrays,
 * or, when it is expandable, by a playlist manager service that loads, expands and saves it as a
 * JSON file and passes it back through its static setCurrentPlaylist and getCurrentPlaylist slot.
 * Row menus set a track as ringtone, notification or alarm sound through a two-step permission
 * flow, share a text line, or open a track info dialog filled by background tasks, and shuffle and
 * repeat modes are stored in shared preferences and copied to both the activity's list and the
 * service's.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own row click and row menu listener, through the adapter created in
 * refreshList, and its own click listener for the control buttons wired in onCreate.
 */
public class Audio525578 extends AndromoActivity implements AudioListAdapter.OnRowClickListener, AudioListAdapter.OnRowMenuListener, View.OnClickListener {
    private static boolean firstRun = true;
    /**
     * One helper shared by every instance; isParentReachable asks it with a fixed key.
     */
    private static AndromoActivity.ParentReachability activityHelper = new AndromoActivity.ParentReachability();
    /**
     * Set in onServiceConnected from the binder's reference and cleared only in onDestroy, so
     * after onStop it can still point at the service while serviceBound is false; most code
     * therefore tests audioService for null rather than serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set whenever bindService is called and is cleared only in onStop, so it
     * stays true after the connection arrives; onStart tests both flags so that a start never
     * issues a second bind while one is done or pending.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService in onStart, so it turns true as soon as the bind is
     * accepted, before cacheConnection fires, and onStop uses it to decide whether to unbind;
     * onServiceDisconnected clears it.
     */
    private boolean cacheBound;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list the adapter shows. It can be a different object from the service's list even when
     * isSamePlaylist treats them as equal; onServiceConnected swaps in the service's own object
     * when they match, so index and order are then shared.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView trackTitleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 when none was
     * given. Whichever of onServiceConnected and refreshList first sees both a list and a service
     * consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread; task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * refreshPending asks for track 0 once the list and service are ready; needRefreshAction keeps
     * the refresh menu item; startProgressWhenReady remembers a spinner request made before the
     * menu existed; playlistIsExpandable means the list comes from the playlist manager rather
     * than straight from resources.
     */
    private boolean refreshPending, needRefreshAction, startProgressWhenReady, playlistIsExpandable;
    private MenuItem refreshMenuItem;
    /**
     * The running cache sync, started on each cache connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers only null ones
     * and onStop unregisters and nulls them, so registration happens once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Picked once in onCreate and handed to DefaultTitles.getTitle when a share text has nothing
     * better to say.
     */
    int defaultTitleIndex = -1;
    /**
     * These flags decide which row menu entries onCreateRowContextMenu adds and whether
     * onContextItemSelected acts on them; shareAction instead keeps or removes the toolbar share
     * action.
     */
    private boolean shareEnabled = true;
    private boolean shareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * A pending sound action, 1 ringtone, 2 notification, 3 alarm, and its row, kept across the
     * write-settings screen and the storage permission prompt; -1 in both means nothing is
     * pending, and every outcome of the flow resets them to -1.
     */
    private int permissionRequest = -1;
    private int permissionTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for every later message.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheContract cacheContract;
    /**
     * colorPrimary tints play, pause, previous, next, the title and the time labels, and
     * colorSecondary tints shuffle and repeat when they are off; applyThemeColors recomputes both
     * from the theme or the toolbar swatch.
     */
    private int colorPrimary = 0xDFFFFFFF, colorSecondary = 0xDFFFFFFF;
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the receivers
     * compare it with the no_track string to decide whether a title may be overwritten or blanked.
     */
    private String statusText;
    /**
     * Phase of the blink; it only flips while the blink controller runs.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current time label between visible and invisible; hideBlink stops
            // the controller and forces VISIBLE, so the label is not left hidden when the blink
            // ends mid-phase.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Adopts the service when a bind completes, redraws the controls, then reconciles the
     * activity's list with whatever the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            // Later steps check audioService for null, so a reference that yields nothing just
            // leaves the controls in their idle state.
            audioService = (AudioService)serviceBinder.serviceReference.get();
            serviceBound = true;
            // This redraw uses the activity's list as it stands before the reconciliation below;
            // playTrack, the receivers and the playlist events redraw again once the lists are
            // settled.
            updateSeekBar();
            // onStop turned the blink off, so a rebind onto paused playback of this list starts it
            // again here.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null)
                    blinkController.start();
            }
            if (playlist != null && audioService != null) {
                Playlist currentlyPlaying = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's list without
                // starting playback; autoplay is turned off and the error count zeroed so only an
                // explicit play starts anything.
                if (currentlyPlaying == null || currentlyPlaying.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(currentlyPlaying)) {
                    playlist = currentlyPlaying;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentlyPlaying);
                    }
                }

                // A service holding some unrelated list keeps it, but a pending autoplay track
                // still replaces it, because playTrack installs the activity's list. Example:
                // launched with AutoPlayTrack 2, the first connection plays index 2 and resets the
                // field to -1, so a later rebind does not restart it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Both indicators read the stored preferences first, so they show the saved modes even
            // when the service reports other ones.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its old value until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder serviceBinder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected before the merge call with this activity's own
            // cache file name, and the sync task starts only after both, so it works on the
            // settled cache state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio525578_cache.dat");
            // A new sync runs on every cache connection; the activity field is set before execute
            // because doInBackground reads everything through it.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio525578.this;
            syncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheContract = null;
        }
    };
    /**
     * Reposts itself every 1000 ms while the service reports playing, so the bar and label advance
     * once a second; it stops rescheduling as soon as playback stops or the service or bar is
     * null.
     */
    private Runnable seekRunnable = new Runnable() {
      @Override
      public void run() {
          if (audioService != null && seekBar != null) {
              int position = audioService.getPosition();
              // getPosition returns -1 when no position is known; that value still goes to the
              // bar, and the label shows 0:00 rather than a formatted -1.
              if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTime(TimeFormatter.format(position));
              }
              else {
                  seekBar.setProgress(position);
                  setCurrentTime("0:00");
              }
              if (audioService.isPlaying()) {
                  seekBar.postDelayed(seekRunnable, 1000);
              }
          }
      }
    };

    private int toolbarColor;
    /**
     * The track info dialog (id 2) and its loading dialog (id 3) keep their state in these fields.
     * All of them are saved in onSaveInstanceState and read back in onCreate, so after rotation
     * the dialog shows the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set when Track info is chosen and cleared when
     * the result is shown, on cancel or on an open failure; if it is saved non-null, the recreated
     * activity loads its playlist with a zero max age.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * URI of the last live stream whose page fetch came back as empty metadata. While it matches,
     * onPrepareDialog skips the fetch for that stream and shows the empty info at once; a later
     * good result for any stream resets it to null.
     */
    volatile String lastBadHtml;
    private int displayRotation = -1;

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * joined by commas with empty parts left out, then the URI for streams. Example: title Song,
     * no album, artist Band, year Y gives listening_to filled with "Song (Band, Y)". Without a
     * title only the URI is used, and a null item, or one with neither, fills the format with an
     * empty string.
     */
    private String trackLabel(AudioItem item) {
        if (item != null) {
            String titleString = item.title, message = "";
            if (titleString != null && titleString.length() > 0) {
                String albumString, artistString, yearString;
                boolean hasAlbum, hasArtist, hasYear;

                albumString = item.album;
                artistString = item.artist;
                yearString = item.year;
                hasAlbum = albumString != null && albumString.length() > 0;
                hasArtist = artistString != null && artistString.length() > 0;
                hasYear = yearString != null && yearString.length() > 0;

                // The parentheses are added only when at least one of the three parts is present,
                // so a bare title never gets an empty pair.
                if (hasAlbum || hasArtist || hasYear) {
                    titleString += " (";
                    if (hasAlbum) {
                        titleString += albumString;
                        if (hasArtist) {
                            titleString += ", " + artistString;
                        }
                        if (hasYear) {
                            titleString += ", " + yearString;
                        }
                    } else {
                        if (hasArtist) {
                            titleString += artistString;
                            if (hasYear) {
                                titleString += ", " + yearString;
                            }
                        } else {
                            if (hasYear) {
                                titleString += yearString;
                            }
                        }
                    }
                    titleString += ")";
                }

                // Streams append their source URI after a space, so the shared line names where to
                // listen.
                if (item.isStream()) {
                    if (titleString.length() > 0) titleString += " ";
                    titleString += item.fromUri;
                }
                message = titleString;
            } else {
                String uri = item.fromUri;
                if (uri != null && uri.length() > 0) {
                    message = item.fromUri;
                }
            }
            return getString(R.string.listening_to, message);
        }
        return getString(R.string.listening_to, "");
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3). The value of requestType
     * doubles as the storage permission request code, so onRequestPermissionsResult must keep
     * matching cases 1 to 3. permissionRequest and permissionTrack carry the pending action across
     * the rationale dialog and the system prompt, and every outcome resets them to -1.
     */
    private void setAsSound(int requestType, int row)
    {
        permissionRequest = requestType;
        permissionTrack = row;

        // With storage already granted, control falls through to the switch below and the action
        // runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog appears only when the platform says the user refused before; OK
            // then asks again with the pending request code, and cancel, back or the negative
            // button drop the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which is the pressed button. The request code is read from
                                // permissionRequest.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio525578.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                permissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        });
                return;
            }
            else
            {
                // The system prompt answers in onRequestPermissionsResult with requestType as the
                // code, and that method runs the action and clears the pending pair.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestType);
                return;
            }
        }

        // A requestType outside 1 to 3 runs nothing here and just clears the pending state.
        switch (requestType)
        {
            case 1: setAsSoundForTrack(row, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2: setAsSoundForTrack(row, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3: setAsSoundForTrack(row, RingtoneManager.TYPE_ALARM);
                break;
        }
        permissionRequest = -1;
        permissionTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; its answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     * validForMilliSecs is sent as the MAX_AGE_MILLISECS extra; onCreate and onRestart pass
     * DateUtils.DAY_IN_MILLIS, which is 86,400,000, and onCreate passes 0 while track info is
     * shown or being fetched.
     */
    private void loadPlaylist(long validForMilliSecs)
    {
        Intent intent = new Intent(
                "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.LOAD",
                null,
                this,
                Audio525578_PlaylistManager.class);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME", "Audio525578_playlist.json");
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS", validForMilliSecs);
        startService(intent);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Without usable metadata
     * only the item title is kept and the stream block is blank; otherwise the block lists status,
     * current and unique listeners, peak, max and bitrate on separate lines. Artist, album and
     * year are blanked on every call, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, final StreamMetadata metadata)
    {
        // Metadata is compared by reference with the object StreamMetadata.empty() returns.
        boolean isEmptyMetadata = (metadata == null || metadata == StreamMetadata.empty());

        if (isEmptyMetadata)
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else
        {
            String nl = System.getProperty("line.separator");
            // Example: item title A and stream title B give A, two line separators, then B; an
            // empty stream title leaves just A.
            trackInfoTitle = metadata.getTitle().length() > 0 ? item.title + nl + nl + metadata.getTitle() : item.title;
            trackInfoShoutcast = getString(metadata.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners) + nl;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, so onSaveInstanceState stops recording a fetch in progress,
     * then posts the dialog work to the main-thread handler. The loading dialog (3) is removed
     * before the info dialog (2) is shown, and the scroll offset restarts at the top.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the shuffle icon with the primary colour and keeps whatever image it has; any
     * other mode reloads the default image and uses the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffle shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    button.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and then to the service's list, updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message if there is one. Turning
     * shuffle on reshuffles the activity list, and the service list is reshuffled only when
     * hasSameOrder reports it differs from the activity list or there is no activity list. Turning
     * shuffle off only changes the mode field; no reordering call is made here.
     */
    private void setShuffleMode(Playlist.PlaylistShuffle shuffleMode, String message)
    {
        Playlist currentPlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffle.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistShuffle.SHUFFLE) {
                if (playlist != null ?
                        !currentPlaylist.hasSameOrder(playlist) :
                        true) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread, and its result is not
                // checked.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK each get their own icon in the primary colour; OFF, and any other
     * value, gets the plain repeat icon in the secondary colour.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeat repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    view.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service receives the mode through its setter and the activity list through its field;
     * the value stored under REPEAT_MODE is what getRepeatMode returns on later calls, so the
     * indicator and menu follow the stored value.
     */
    private void setRepeatMode(Playlist.PlaylistRepeat repeatMode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons, so callers tell OK from cancel by the which
     * argument; back or a touch outside goes to the cancel listener instead, and callers clear
     * their pending state in both places.
     */
    private void showConfirmDialog(String query, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(query)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so no play
        // request is sent for them.
        if (position < 0) return;
        playTrack(position);
        Analytics.logEvent("Audio", "Play", "Audio525578");
    }

    /**
     * Shows exactly one of play and pause: pause only when the service is playing and its list is
     * this activity's list, play in every other case. Both views are looked up on first need and
     * then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrentTrack = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentTrack) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentTrack) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Compared with isSamePlaylist(), so an equivalent list held by the service counts as current.
     */
    private boolean isPlayingCurrent()
    {
        // False while the service is not connected or either list is null, so callers treat those
        // states as not playing this list.
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Maps the URI to its cache path through the bound cache service and checks the file; false
     * when that service is not bound or the path is null or empty.
     */
    private boolean isCached(String filePath)
    {
        return audioCacheService != null &&
                filePath != null &&
                filePath.length() > 0 &&
                new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean isNewBadHtml(String uri)
    {
        // True for a non-null URI different from the last stream whose fetch came back empty, so
        // onPrepareDialog fetches again only for a new stream.
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    /**
     * Stores the pending action, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult resumes setAsSound with the stored pair when
     * the grant is present; cancel, the negative button and a refusal all clear the pair.
     */
    private void requestWriteSettings(int requestType, int track)
    {
        permissionRequest = requestType;
        permissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.galvolix.thechainsmokerssongs2019"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping playback where it is.
     * Both receiver callers assign the new list to playlist first, so the isSameAs test compares
     * the service's list with the new one. If they are the same, only the playback state is
     * copied; if the service's list is unrelated to the new one, nothing changes at all.
     */
    private void syncPlaylist(Playlist newPlaylist)
    {
        int position;
        Playlist currentPlaylist = null;

        if (audioService != null && newPlaylist != null) {
            currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                if (!currentPlaylist.isSameAs(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The index comes from the service's own list when it still points at the item
                    // being played; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. Example: the service plays an item its list no longer
                    // indexes (-1), the new list holds it at 7, so the new list's index becomes 7.
                    position = currentPlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.isSameItem(currentPlaylist.getItem(position), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            position = newPlaylist.indexOfItem(currentServiceItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentServiceItem.fromUri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that isValidIndex rejects, including -1, leaves the new list's
                    // current index alone.
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // This copied state is what saveScroll later stores under playerState.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service is bound and newPlaylist is non-null, even when the
            // service had no list. errorCount goes back to 0 on every hand-over, as in the other
            // places that set the service's list.
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the one lazily created toast has its text
     * replaced and is shown again.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With shareAction set, the share item is forced into the toolbar with its own icon;
        // without it the item is removed from the menu.
        if (shareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            {
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. If a refresh started before
        // the menu existed, startProgressWhenReady is still true and showRefresh now attaches the
        // spinner to the new item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and menu through its three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void setTrackTitle(String title)
    {
        // statusText is recorded even when the view cannot be found, so later comparisons and the
        // saved state still see the text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and then cached; when the lookup fails the text is dropped.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void applyThemeColors(int primaryColor)
    {
        // -1 means no colour was supplied: the primary colour then comes from the toolbar theme,
        // or keeps its previous value when no toolbar theme is set.
        if (primaryColor == -1)
        {
            int themeId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else
            colorPrimary = primaryColor;
        // The secondary colour starts equal to the primary and becomes the theme's accent colour
        // when a toolbar theme exists, with the primary passed along to getAccentColor.
        colorSecondary = colorPrimary;
        int themeId = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            colorSecondary = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeId), colorPrimary);
        }
        // Transport buttons, the title and both time labels get the primary colour, and shuffle
        // and repeat the secondary; the indicator updates later recolour those two by mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(colorPrimary);
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(colorPrimary);
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(colorSecondary, PorterDuff.Mode.SRC_IN);
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(colorPrimary);
    }

    /**
     * Checks in order for mounted external storage, a list, a valid row, a non-live source and,
     * for ringtones only, telephony, then hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService. Each failed check shows its own long toast
     * instead. Example: choosing ringtone on a device whose phone type is NONE shows the Wi-Fi
     * message, while notification and alarm sounds still go through.
     */
    private void setAsSoundForTrack(int trackNumber, int soundType)
    {
        AudioItem item;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                item = playlist.isValidIndex(trackNumber) ?
                        playlist.getItem(trackNumber) : null;
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(i);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE
        // counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the three RingtoneManager types used in this class; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(int soundType)
    {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Moves the activity list's index, installs that list in the service with autoplay off and the
     * error count zeroed, and starts the service's play action for the index. Nothing is sent when
     * the adapter has no item at that position or the service is not connected yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ?
                adapter.getItem(position) :
                null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            trackTitleView = null;
            // An unbound service is bound with the same play intent and redraws in
            // onServiceConnected; a bound one redraws the seek bar at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Rebuilds the list from the resource arrays in the playlist manager. A list built with no
     * resources added, carrying this activity's id, modes and class name, goes into the manager's
     * static slot before the EXPAND intent is sent with the resource ids, file name and
     * SAVE_AFTER_EXPANDING. The answer arrives as PLAYLIST_EXPANDED, or as an ERROR whose
     * ERROR_EXPANDING status hides the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio525578_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio525578/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio525578_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525578_track_files);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525578_track_titles);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525578_track_descriptions);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525578_track_types);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME",
                "Audio525578_playlist.json");
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefresh();
    }

    /**
     * Creates the adapter on the first call and later only swaps its list, then restores the saved
     * scroll position. Without both a list and a service it stops there, leaving autoPlayTrack and
     * refreshPending for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio525578));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        boolean fromSamePlaylist;
        // A pending autoplay track or refresh starts playback only if the service is preparing, or
        // is paused on a different list; in every case the request is consumed. Example:
        // AutoPlayTrack 3 while the service is paused on this same list leaves it paused and
        // resets autoPlayTrack to -1.
        if (autoPlayTrack >= 0) {
            fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !fromSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            refreshPending = false;
        } else if (refreshPending) {
            fromSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !fromSamePlaylist)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * Uses a fixed preferences name instead of getPreferences, so the stored modes are not tied to
     * this activity's class name; restoreScroll and saveScroll use the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.galvolix.thechainsmokerssongs2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored REPEAT_MODE wins. savedRepeatMode substitutes OFF when nothing is stored, so the
     * list and service fallbacks below apply only when no preferences object comes back.
     */
    private Playlist.PlaylistRepeat getRepeatMode() {
        Playlist.PlaylistRepeat repeatMode = savedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.PlaylistRepeat.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the stored PLAYLIST_MODE, which defaults to SEQUENTIAL, then
     * the list, then the service, then SEQUENTIAL.
     */
    private Playlist.PlaylistShuffle getShuffleMode() {
        Playlist.PlaylistShuffle shuffleMode = savedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.PlaylistShuffle.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a stored name that matches no constant, so
     * only names written by setRepeatMode may be stored under this key.
     */
    private Playlist.PlaylistRepeat savedRepeatMode() {
        Playlist.PlaylistRepeat repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.PlaylistRepeat.valueOf(prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeat.OFF.name()));
        return repeatMode;
    }

    private Playlist.PlaylistShuffle savedShuffleMode() {
        Playlist.PlaylistShuffle shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            shuffleMode = Playlist.PlaylistShuffle.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffle.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Reads the row stored by saveScroll from the per-activity preferences and scrolls to it; 0
     * when nothing was stored.
     */
    private void restoreScroll() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and with a list also
     * its playback state and current index under playerState and currentTrack. Nothing is written
     * when there is no layout manager.
     */
    private void saveScroll() {
        int listIndex;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Static helper that looks the seek bar up again when onStop has cleared it, then sets bar and
     * label to zero.
     */
    private static void resetProgress(Audio525578 activity)
    {
        if (activity.seekBar == null) {
            activity.seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        }
        if (activity.seekBar != null)
            activity.seekBar.setProgress(0);
        activity.setCurrentTime("0:00");
    }

    /**
     * The intent carries only the file name, so the list must be in the manager's static slot
     * before the SAVE intent is started.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent(
                "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.action.SAVE",
                null,
                this,
                Audio525578_PlaylistManager.class);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME", "Audio525578_playlist.json");
        Audio525578_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * With the menu item present the spinner is attached now; without it startProgressWhenReady is
     * set, and onCreateOptionsMenu attaches the spinner once the menu is built.
     */
    private void showRefresh()
    {
        boolean setProgressPending;

        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            setProgressPending = false;
        }
        else {
            setProgressPending = true;
        }
        startProgressWhenReady = setProgressPending;
    }

    /**
     * Also clears the pending flag, so a menu built later does not show a spinner.
     */
    private void hideRefresh()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void hideBlink()
    {
        // Does nothing when the time view was never found; otherwise it stops blinking and leaves
        // the label visible, whatever phase the blink was in.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the whole control strip from the service. The bar is looked up again on every call
     * because onStop clears it.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Without a service, or when the service plays another list, the strip is reset: bar
            // disabled at zero, play shown, both times 0:00, the no_track title, no blink, and the
            // rows redrawn.
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasItem()) {
                // The bar's maximum is the duration, so progress values from getPosition,
                // seekRunnable and POSITION_CHANGED are in the same units.
                seekBar.setMax(audioService.getDuration());

                // The title is replaced only when no title view is cached, no status is known, or
                // it still reads no_track, so a title set by a NOW_PLAYING_TEXT_CHANGED or ERROR
                // broadcast is not overwritten.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                String currentTime;

                if (position != -1) {
                    seekBar.setProgress(position);
                    currentTime = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    currentTime = "0:00";
                }

                setCurrentTime(currentTime);

                int duration = audioService.getDuration();
                String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                setTotalTime(totalTime);

                // Starts the once-a-second refresh only while the service is playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A fresh listener is attached on every redraw; it reads the fields at event time, so
            // it always acts on the service currently held.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only drags by the user reach seekTo, and only while the service plays this
                    // list; the setProgress calls from seekRunnable and the receivers do not feed
                    // back into a seek.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR actions; it
     * reads the action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galvolix.thechainsmokerssongs2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the activity's
     * list, gets the stored modes, is synced into the service and redrawn; PLAYLIST_NOT_LOADED
     * triggers an expand from resources; an ERROR with status ERROR_EXPANDING hides the spinner.
     * PLAYLIST_SAVED and other ERROR statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean isNowPlaying;
            if ("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, because afterwards
                // isSamePlaylist() would compare against the new list. A service with no list
                // counts as now playing, so it receives the new list.
                isNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before playlist is replaced, because getRepeatMode and
                // getShuffleMode can fall back to the old list's fields.
                Playlist.PlaylistRepeat repeat = getRepeatMode();
                Playlist.PlaylistShuffle shuffle = getShuffleMode();
                // The manager hands the list over through its static slot, not through the intent.
                Playlist loadedPlaylist = Audio525578_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Only the loaded list is written back here; expandPlaylist already set
                    // SAVE_AFTER_EXPANDING for the expand branch.
                    savePlaylistToFile();
                    // The service receives the new list when it held no list or was playing the
                    // old one, even if syncPlaylist returned early because the lists differ.
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateSeekBar();
                    // After a reload onto paused playback of this list, the blink starts again.
                    if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            }
            else if ("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list to load, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Evaluated against the old list before it is replaced, as in the loaded branch.
                isNowPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.PlaylistRepeat repeat = getRepeatMode();
                Playlist.PlaylistShuffle shuffle = getShuffleMode();
                Playlist expandedPlaylist = Audio525578_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager's slot held no list.
                hideRefresh();
            }
            else if (!"com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorType = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    // PlaylistStatus.valueOf throws for a status name with no matching constant;
                    // every status other than ERROR_EXPANDING is ignored.
                    switch (PlaylistStatus.valueOf(errorType)) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every event is dropped unless the service plays this activity's list, so events from
            // another list leave these controls alone.
            if (!isPlayingCurrent()) return;

            if ("com.galvolix.thechainsmokerssongs2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.STATE");
                // The STATE extra must hold a PlaybackState name; a null extra makes valueOf throw
                // NullPointerException and an unknown one IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        // Passing true shows pause while the track prepares, since this list is
                        // the current one here.
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Playing redraws from the service, which also restarts the once-a-second
                    // refresh.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null)
                            blinkController.start();
                        break;
                    case Stopped:
                        // Stopped zeroes the bar and shows play; the title is blanked unless it
                        // already reads no_track.
                        resetProgress(Audio525578.this);
                        updatePlayPauseButtons(false);
                        hideBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row can reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galvolix.thechainsmokerssongs2019.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, and the label is formatted
                    // from the same value as the bar.
                    int position = intent.getIntExtra("com.galvolix.thechainsmokerssongs2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.galvolix.thechainsmokerssongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. After a stop, a non-empty text is replaced by an
                // empty title unless the current title already reads no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.galvolix.thechainsmokerssongs2019.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.galvolix.thechainsmokerssongs2019.broadcast.ERROR".equals(action)) {
                // A non-null error message becomes the title line; a null one is ignored.
                String message = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the row menu with the action as group id (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the row as item id, which onContextItemSelected decodes. The ringtone
     * entry also needs telephony. An invalid position yields an empty menu, while a valid row
     * whose item is null still gets the sound and share entries under a generic header.
     */
    @Override
    public final void onCreateRowContextMenu(ContextMenu menu, int position) {
        if (playlist != null &&
            playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes a selection as group id for the action and item id for the row. Sound entries first
     * need the write-settings grant and then storage through setAsSound; the other groups share a
     * line, open the info loader, or send play, pause, stop, download, progress and delete
     * requests. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId(),
                groupId = menuItem.getGroupId();
        Intent intent;
        AudioItem item;
        PendingIntent pendingResult;
        int requestCode;
        String title;
        Intent loadIntent;

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId) {
            case 1:
                // Each sound entry acts only while its flag is set; without the write-settings
                // grant the confirmation flow runs first and setAsSound follows from
                // onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(1, itemId);
                    }
                    else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(itemId);
                        if (item != null) {
                            String message = trackLabel(item);
                            // When the label comes out empty, a default title is used so the share
                            // text still names something.
                            if (message.length() == 0) {
                                String defaultTitle =
                                        DefaultTitles.getTitle(this, defaultTitleIndex);
                                message = getString(R.string.listening_to, defaultTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    item = playlist.getItem(itemId);
                    if (item != null) {
                        pendingTrackItem = item;
                        // Showing dialog 3 runs onPrepareDialog, which starts the fetch for
                        // pendingTrackItem.
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(itemId);
                // Only downloadable, non-live items can be downloaded and played.
                if (item == null || !item.isDownloadable() || item.source.isLive()) {
                    break;
                }
                // The play intent to fire after the download carries the row, player type 0, the
                // list id, the manager prefix, the title if any and a PendingIntent that reloads
                // the saved list. Each PendingIntent gets its own IdGenerator request code, since
                // with flags 0 an equal earlier one would be reused with its old extras.
                requestCode = IdGenerator.next();
                Playlist currentPlaylist = this.playlist;
                title = item.title;
                intent = new Intent("com.galvolix.thechainsmokerssongs2019.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio525578_PlaylistManager.getPackagePrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TITLE", title);
                }
                loadIntent = Audio525578_PlaylistManager.newLoadIntent(
                        this,
                        "Audio525578_playlist.json");
                intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                pendingResult = PendingIntent.getService(this,
                        requestCode,
                        intent,
                        0);
                if (pendingResult != null) {
                    // A bound cache service downloads directly with the autoplay PendingIntent;
                    // otherwise a DOWNLOAD intent starts the cache service with the URI, autoplay
                    // set and the same PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.fromUri, false, true, pendingResult);
                    }
                    else {
                        Intent downloadIntent = new Intent(
                                "com.example.thechainsmokerssongs2019.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", item.fromUri);
                        downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT",
                                pendingResult);
                        startService(downloadIntent);
                    }
                    Analytics.logEvent("Audio", "Play", "Audio525578");
                }
                else {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12:
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(itemId);
                if (item == null || !item.isDownloadable() || item.source.isLive()) {
                    break;
                }
                // Download without autoplay: directly through the bound service, or by a DOWNLOAD
                // intent with autoplay false.
                if (audioCacheService != null) {
                    audioCacheService.requestDownload(item.fromUri);
                }
                else {
                    intent = new Intent("com.example.thechainsmokerssongs2019.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", item.fromUri);
                    intent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the selection is consumed
                // with no effect.
                if (playlist == null || audioCacheService == null) {
                    break;
                }
                item = playlist.getItem(itemId);
                if (item != null) {
                    audioCacheService.cancelDownload(item.fromUri);
                }
                break;
            case 14:
            case 15:
                // Both group ids play the row exactly like a row tap.
                playTrack(itemId);
                Analytics.logEvent("Audio", "Play", "Audio525578");
                break;
            case 16:
                // Pause and stop act only when the row is the current item of the list the service
                // plays; the error count is zeroed and autoplay turned off first.
                if (audioService != null &&
                    playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrent(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null &&
                    playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                         playlist.isCurrent(itemId))) {
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: {
                // On the playing row the service seeks to 0 and the cached progress is reset; on
                // any other row only the cached progress is reset, which needs the cache service.
                // The rows redraw only when something changed.
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist == null) {
                    break;
                }
                item = playlist.getItem(itemId);
                if (item == null) {
                    break;
                }
                // Deletes the cached file through the bound service, or by a DELETE intent to the
                // cache service when not bound.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(item.fromUri);
                }
                else {
                    intent = new Intent("com.example.thechainsmokerssongs2019.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", item.fromUri);
                    startService(intent);
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every case that breaks counts as handled, including those that did nothing.
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. With the grant now present and a
        // request pending, setAsSound continues with the storage step; without the grant the
        // pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && permissionTrack != -1) {
                    setAsSound(permissionRequest, permissionTrack);
                }
            }
            else {
                permissionRequest = -1;
                permissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            // Play installs the activity's list and asks for its current index, or 0 without a
            // list, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    Analytics.logEvent("Audio", "Play", "Audio525578");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service when it plays this list; otherwise they only
                // move the activity list's index and redraw the rows, without starting playback.
                if (isPlayingCurrent())
                {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrent())
                {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.PlaylistAddMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
                if (getShuffleMode() == Playlist.PlaylistShuffle.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffle.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffle.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.PlaylistRepeat repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Order matters here: the controls are inflated from the stub before any lookup of their
     * views, the recycler gets its layout manager before refreshList scrolls it, and the saved
     * state is read before the list is loaded because the track info fields pick the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525578_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from the music_controls layout, so later
            // lookups use that layout's ids.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Row content changes do not change the recycler's own size, which lets it skip relayout
        // on adapter updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The index is chosen once per instance and keeps the share fallback stable while the
        // activity lives.
        if (defaultTitleIndex == -1) {
            defaultTitleIndex = DefaultTitles.pickIndex(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown at once, before any service event arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        refreshPending = false;

        // While the manager is loading or expanding, its broadcast will bring the list, so no load
        // starts here; on a fresh start both flags are recomputed, and the spinner is shown if an
        // expand is running.
        if (!Audio525578_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(this,
                            R.array.Audio525578_track_types,
                            R.array.Audio525578_track_files);

            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // One day, or 0 while track info is shown or being fetched.
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that is not expandable is built synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio525578/playlist_0";
                builder = builder.addResources(this,
                        R.array.Audio525578_track_files,
                        R.array.Audio525578_track_titles,
                        R.array.Audio525578_track_descriptions,
                        R.array.Audio525578_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this,
                                R.array.Audio525578_track_types,
                                R.array.Audio525578_track_files);
            }
            if (Audio525578_PlaylistManager.isExpanding(this))
            {
                showRefresh();
            }
        }

        // While this screen is in front, the hardware volume keys change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 takes the colours from the theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);

    }

    /**
     * Managed dialogs are created once and prepared on each show; removeDialog discards them so
     * the next show creates them again. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill, and dialog 3 is an indeterminate loader whose cancel stops the
     * running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Clearing the flag here and on cancel keeps a closed dialog from
                                // being restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // With no task running yet the loader just closes, and
                                // pendingTrackItem stays set.
                                if (infoTask != null)
                                {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                return pd;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public void onDestroy() {
        // The only place audioService is cleared; a running info task is cancelled so its callback
        // does not target a destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share:
                String message = "";

                // The share text prefers the service's title, unless it is the no_track text, plus
                // the URI for streams, then the list's current item through trackLabel, and
                // finally a default title.
                if (audioService != null && audioService.hasItem()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (message.length() > 0) message += " ";
                        message += currentItem.fromUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = trackLabel(currentItem);
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Shuffle items leave handled false, so the base class is also called for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffle.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffle.SHUFFLE, null);
                break;
            // Repeat items act only with a list present.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // after the expand.
                saveScroll();
                expandPlaylist();
                Analytics.logEvent("Audio", "Refresh", "Audio525578");
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the scroll position on every pause so refreshList and a later start return to the
        // same row.
        saveScroll();
        retaining = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it copies the stored fields into the
     * view and hides a section's heading, divider and text when its field is empty; for dialog 3
     * it starts a background fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // An empty title shows the track_has_no_title text instead of a blank
                        // line.
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (divider != null) divider.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after the dialog lays out its content; the
                            // saved offset is restored only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (divider != null) divider.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams fetch their page unless this same stream came back empty last
                    // time. An empty result records the URI and closes the loader without an info
                    // dialog, a null result shows the item with empty metadata, and any other
                    // result clears the record and shows the info.
                    if (item.source.isLive())
                    {
                        if (isNewBadHtml(item.fromUri))
                        {
                            pendingTrackItem = item;
                            final TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                            {
                                @Override
                                public void onTrackInfoLoaded(final StreamMetadata metadata)
                                {
                                    infoTask = null;
                                    if (metadata != null)
                                    {
                                        if (metadata == StreamMetadata.empty())
                                        {
                                            lastBadHtml = item.fromUri;
                                            removeDialog(3);
                                        }
                                        else
                                        {
                                            lastBadHtml = null;
                                            showTrackInfo(item, metadata);
                                        }
                                    }
                                    else
                                    {
                                        showTrackInfo(item, StreamMetadata.empty());
                                    }
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(listener);
                            infoTask = task;
                            // The task receives the stream URI; infoTask is set first so
                            // cancelling the loader can stop it.
                            task.execute(new String[] {item.fromUri});
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        // For non-live items, any empty or null result shows the item without
                        // stream statistics.
                        final TrackInfoTask.Callback listener = new TrackInfoTask.Callback()
                        {
                            @Override
                            public void onTrackInfoLoaded(final StreamMetadata metadata)
                            {
                                if (metadata != null && metadata != StreamMetadata.empty())
                                    showTrackInfo(item, metadata);
                                else
                                    showTrackInfo(item, null);
                            }
                        };
                        // Asset items open a file descriptor under the playlist folder when one is
                        // set, and other items are read by URI. Example: folder audio and URI
                        // a.mp3 open audio/a.mp3.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String assetPath = item.fromUri,
                                        folder = playlist.folder;
                                if (folder != null && ! "".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException e)
                            {
                                // A failed open clears the fetch state and posts removal of the
                                // loader, so no info dialog follows.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(3);
                                        }
                                    });
                            }
                        }
                        else
                        {
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[] {item.fromUri});
                        }
                    }
                }
                else
                {
                    // Without a pending item the loader is removed in a post, which runs after the
                    // current showDialog call returns.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the current stored modes each time the menu is
     * prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistShuffle shuffle = getShuffleMode();
                item = subMenu.findItem(shuffle == Playlist.PlaylistShuffle.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlaylistRepeat repeat = getRepeatMode();
                // OFF, and any value without its own case, checks the off entry.
                int repeatModeMenuItem = R.id.repeat_mode_off;
                switch (repeat)
                {
                    case ONE_TRACK:
                        repeatModeMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(repeatModeMenuItem);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are the requestType values from setAsSound; a grant runs the action for
        // permissionTrack and a refusal does nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSoundForTrack(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSoundForTrack(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSoundForTrack(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared after every result, including codes handed to the base
        // class.
        permissionRequest = -1;
        permissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the next step comes from the manager's last status: EXPANDED
        // expands again, SAVED reloads with a one-day age, and any other status does nothing.
        if (playlistIsExpandable)
        {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio525578_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marked true here and false again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Saved only while a fetch is pending; onCreate reads its presence to choose the list's
        // load age.
        if (pendingTrackItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view and saved only while the info dialog is
        // showing; otherwise the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with a START intent unless a bind is done or pending, binds the
     * cache service, registers the three receivers with the local broadcast manager and redraws
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.galvolix.thechainsmokerssongs2019.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bind result, so a refused bind is tried again on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The playback receiver listens for state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }

        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525578.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws from the held service even before the bind completes, which resets the strip
        // when no service is known.
        updateSeekBar();

    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Audio525578_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Cancelling stops the sync loop at its next isCancelled check and suppresses its redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // onServiceConnected starts the blink again after the next bind.
        hideBlink();

        // Unbinding does not stop playback that was started with startService. A bind still
        // waiting for onServiceConnected is released too.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks both views up again.
        trackTitleView = null;
        seekBar = null;

        // Clears both the spinner and the pending flag, so the next menu starts without one.
        hideRefresh();
    }

    /**
     * primaryColor -1 leaves the controls background as it is; titleControlsColor is passed on,
     * where -1 again means theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleControlsColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleControlsColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache state of every playlist item in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; the background pass reads all the activity's
         * fields through it.
         */
        Audio525578 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Nothing is done without a list and a bound cache service, and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both network checks are taken once per pass, so a change during the pass is seen
                // only by the next sync.
                boolean onWiFi = NetworkUtils.isWifiConnected();
                boolean canDownload = NetworkUtils.isDownloadAllowed();
                String itemUri;
                CacheItem cacheItem;

                // With the player known, each entry's state also follows playback: the item
                // playing from this list becomes STREAMING, PLAYING or PAUSED, and a PLAYING or
                // STREAMING entry for any other item becomes STOPPED. Example: a PLAYING entry on
                // row 2 while row 5 plays is set to STOPPED.
                if (activity.audioService != null) {
                    boolean isPlayingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each iteration, so onStop's cancel ends the pass
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        itemUri = audioItem.fromUri;
                        boolean isCurrentTrack = audioItem.matches(currentItem);

                        if (activity.audioCacheService.isTracked(itemUri)) {
                            cacheItem = activity.audioCacheService.getItem(itemUri);
                            // A kept entry stays kept only while on Wi-Fi and its file still
                            // exists. Otherwise the keep flag is cleared.
                            if (cacheItem.keep) {
                                if (!(onWiFi && activity.isCached(itemUri))) {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A downloaded entry becomes kept when its file is present and
                                // the device is on Wi-Fi. Otherwise it is reset to NONE.
                                if (onWiFi && activity.isCached(itemUri)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads start only when downloading is allowed, and
                            // never for remote streams or offline items.
                            if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                // Queued remote streams and items that cannot be downloaded are
                                // left queued.
                                if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                    activity.audioCacheService.requestDownload(audioItem.fromUri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!isPlayingCurrentList || !isCurrentTrack)) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (isPlayingCurrentList && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                activity.audioCacheService.setItemStatus(itemUri,
                                        activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player only the keep and downloaded rules run, so no entry is
                    // marked as playing here.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;
                        itemUri = audioItem.fromUri;

                        if (activity.audioCacheService.isTracked(itemUri)) {
                            cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.keep) {
                                if (onWiFi && activity.isCached(itemUri)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWiFi && activity.isCached(itemUri)) {
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            // True when any entry changed; onPostExecute then redraws the rows.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled task or an unchanged cache leaves the rows as they are; the result is
            // cast to the Boolean that doInBackground returns.
            if (!isCancelled() && (Boolean)result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
