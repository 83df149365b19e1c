/*
 * Shows a fixed list of audio tracks and plays them through a bound playback service. It also
 * offers per-track actions: setting a ringtone, notification or alarm sound, sharing, caching, and
 * showing track info. The playlist is built straight from resource arrays, or, when it is
 * expandable, loaded and expanded by a playlist manager service that answers with local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the playback and cache services and registers
 * three receivers, and onStop undoes all of it, so service fields and receivers are live only
 * between those calls. mergePlaylist, playTrack and the connection callback keep the activity's
 * playlist and the service's playlist in step, while refreshPlaybackUi, a one-second poller and
 * service broadcasts keep the seek bar, times and title current.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * row-menu listener for the track list. onCreateRowContextMenu encodes the chosen action as the
 * menu group id and the row index as the item id, and onContextItemSelected decodes both.
 */
public class Audio525579 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnRowClickListener,
                   AudioListAdapter.OnRowMenuListener {
    /**
     * Serves both as the analytics event category in every logEvent call and as the activity type
     * reported by getActivityTypeForAnalytics.
     */
    private static final String eventCategory = "Audio";
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentReachability navigationHelper = new AndromoActivity.ParentReachability();

    private static boolean firstRun = true;

    /**
     * Holds the toolbar swatch colour once one arrives; it is applied as the music controls'
     * background.
     */
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle. Several places compare it with the no_track
     * string before overwriting the title, and it is saved and restored across recreation.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it is null until the bind completes, so
     * every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while the cache service bind is held; onStop unbinds only when it is set.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started after each cache connection and cancelled in onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * The content view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * These trackInfo fields are what dialog 2 displays. showTrackInfo fills them,
     * onSaveInstanceState saves them, and onCreate restores them so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being loaded while dialog 3 is up. When a saved state holds it,
     * onCreate treats track info as showing, which forces a zero max age on the playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info loader; onDestroy and dialog 3's cancel listener both cancel it with
     * interruption.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Compared by isNewHtml and saved in the instance state, so a live URI whose page gave nothing
     * is remembered across recreation.
     */
    volatile String lastFetchedHtml;

    private AudioCacheContract pendingCacheState;
    /**
     * Decides whether the playlist comes from the playlist manager or is built directly; it also
     * makes onRestart reload and onStop save.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * Created in onCreate. Many methods call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action exists only after onCreateOptionsMenu. Until then, startRefreshSpin sets
     * startProgressWhenReady and the spinner is started when the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Controls whether the refresh action is kept in the menu; it is true only for an expandable
     * playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; the dialog's OK and cancel handlers reset it.
     */
    boolean showingTrackInfo;

    /**
     * The list shown in the recycler view. It may be replaced by the service's own instance when
     * both are the same logical playlist.
     */
    private Playlist playlist;

    /**
     * These views are looked up lazily. onStop nulls trackTitleView and seekBar so the next start
     * finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means no default title has been picked yet; onCreate picks one.
     */
    int defaultTitleIndex = -1;

    /**
     * pendingRequestCode holds the requested sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemIndex holds the row, while a permission is being asked for; -1 in either means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick repeated messages replace each other instead of
     * queuing.
     */
    private Toast toast = null;

    /**
     * These are the defaults until applyThemeColors resolves real colours. Primary tints active
     * controls, and accent tints idle shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound is set by the connection callback. bindRequested is set as soon as bindService
     * is called, which stops onStart from binding twice while the connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate which context menu items are added and which selected items are acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Toggled by each titleBlinker tick to alternate the visibility of the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * A no-argument Handler uses the looper of the thread that constructs it, the main thread for
     * an activity, so posted runnables touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Row index taken from the start intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of onServiceConnected or refreshList reaches it first.
     */
    private int autoPlayTrack = -1;

    /**
     * Setting a sound needs external storage mounted for writing; any other state such as
     * read-only or unmounted returns false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only RingtoneManager type constants and throws for anything else. The menu and
     * permission codes 1, 2 and 3 are not these constants (TYPE_ALARM is 4), which is why
     * setSoundWithPermission translates them before setAsSound is called.
     */
    private String getSoundTypeName(int soundType) {
        int rid;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                rid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(rid);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a device that reports
     * PHONE_TYPE_NONE returns false. That result hides the ringtone menu item and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null || telephony.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A bgColor or textColor of -1 means no colour was supplied. Without a background the controls
     * keep their current colour, and the text colour falls back to the theme inside
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != -1) {
            toolbarColor = bgColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    /**
     * With -1, the colour comes from the toolbar_theme attribute. If that theme is absent,
     * primaryColor keeps its previous value, starting with the default.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeRes = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                primaryColor = textColor;
            }
        } else
            primaryColor = textColor;

        // Accent starts equal to primary and is replaced only when the toolbar theme supplies its
        // own accent colour.
        accentColor = primaryColor;

        int themeRes = ThemeUtils.getThemeRef(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.resolveTheme(this, themeRes), primaryColor);
        }

        // Play, pause, title, times, previous and next take the primary colour. The shuffle and
        // repeat indicators take accent here, and updateShuffleIcon and updateRepeatIcon switch
        // them to primary when the mode is active.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryColor);

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryColor);
    }

    /**
     * Receives the playback service once bound and reconciles its playlist with this activity's
     * list before any pending auto-play is started.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can still come out null here, so each later step checks it before use.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            // The current-time blink signals a paused track, so it resumes when the service is
            // found paused on this playlist.
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Three cases are handled. A service with an empty or missing playlist is
                    // given ours. A service holding the same logical playlist makes us adopt its
                    // instance so both share one current index and state. A service holding a
                    // different playlist is left untouched.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        audioService.setAutoPlay(false);
                    } else
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's object and pushing it into the adapter keeps
                            // the list highlight in step with what the service advances.
                            playlist = servicePlaylist;
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);
                        }

                    // A track requested by the start intent plays now that the service exists;
                    // clearing autoPlayTrack stops a later rebind from starting it again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Icons are refreshed after the playlist choice because getShuffleMode and
            // getRepeatMode can fall back to values held by the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy, so
            // later code may still call it.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is pointed at its data file and then a background sync
     * of cache entries against the playlist starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first, and only then is the activity-specific file
            // name passed to mergeAndDelete.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio525579_cache.dat");
            // The task reads the activity through this field rather than through the outer
            // instance, and it is cancelled again in onStop.
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio525579.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingCacheState is cleared together with the flag.
            cacheBound = false;
            pendingCacheState = null;
        }
    };

    /**
     * Null or empty messages are ignored. The single toast is created on first use and then
     * re-texted and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Second permission step for setting a sound, after the write-settings check. The request is
     * remembered so the permission callbacks can finish it. Example: alarm on row 5 stores 3 and
     * 5; if storage permission is already granted, case 3 calls setAsSound(5, TYPE_ALARM) and both
     * fields return to -1.
     */
    private void setSoundWithPermission(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;

        // Writing the sound file needs WRITE_EXTERNAL_STORAGE. Without it, the request is deferred
        // to a dialog or to the system prompt, and the method returns early with the pending
        // fields left set.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestCode when the button
                                // is pressed, so onRequestPermissionsResult can map it back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio525579.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request so a later
                                // result cannot act on it.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
                return;
            }
            // The sound type doubles as the permission request code; onRequestPermissionsResult
            // switches on the same 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
            return;
        }

        // Translates menu codes to RingtoneManager types; any other code falls through without
        // action, but the pending fields are still cleared.
        switch (soundType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
     * not a ringtone on a device without telephony. Each failure shows its own toast. Only after
     * all of them pass is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (isStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex))
                    audioItem = playlist.getItem(itemIndex);
                if (audioItem != null) {
                    // A live stream has no finite file to copy, so it is refused with a message
                    // naming the sound type.
                    if (audioItem.source.isLive())
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work is handed to SetRingtoneService; this method returns
                            // without waiting for it.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(serviceIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Before Android 6.0 there is no per-app write-settings grant, so the check is treated as
     * passed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request and asks the user whether to open the system write-settings
     * screen for this package. onActivityResult resumes the request under request code 50.
     */
    private void requestWriteSettingsPermission(int soundType, int itemIndex) {
        pendingRequestCode = soundType;
        pendingItemIndex = itemIndex;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The package URI makes the system screen open on this app's own toggle.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galvolix.thechainsmokerssongs2019"));
                        startActivityForResult(intent, 50);

                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String messageText,
                              DialogInterface.OnClickListener clickListener,
                              DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is
     * younger than maxAge milliseconds. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.action.LOAD",
                null, this, Audio525579_PlaylistManager.class);
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME", "Audio525579_playlist.json");
        intent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shuffle and repeat are stored in this named preferences file, separate from the activity's
     * own getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.galvolix.thechainsmokerssongs2019.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. The fallbacks run only when loadSavedShuffleMode returns null,
     * which happens only without a preferences object, because a missing key already yields
     * SEQUENTIAL.
     */
    private Playlist.PlaylistShuffle getShuffleMode() {
        Playlist.PlaylistShuffle mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.PlaylistShuffle.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF. A
     * missing key already gives OFF.
     */
    private Playlist.PlaylistRepeat getRepeatMode() {
        Playlist.PlaylistRepeat mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.PlaylistRepeat.OFF;
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a constant name;
     * setShuffleMode always writes mode.name().
     */
    private Playlist.PlaylistShuffle loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null ?
                Playlist.PlaylistShuffle.valueOf(prefs
                        .getString("PLAYLIST_MODE", Playlist.PlaylistShuffle.SEQUENTIAL.name())) :
                null);
    }

    /**
     * Same as loadSavedShuffleMode, with the REPEAT_MODE key that setRepeatMode writes.
     */
    private Playlist.PlaylistRepeat loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return (prefs != null ?
                Playlist.PlaylistRepeat.valueOf(prefs
                        .getString("REPEAT_MODE", Playlist.PlaylistRepeat.OFF.name())) :
                null);
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index.
     * commit writes synchronously, so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (nothing fully visible, for example an empty list) is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * True when the service holds the same logical playlist, whether or not audio is actually
     * playing; many UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // True when the cache service knows the file and it is present on disk.
    private boolean cachedFileExists(String fileName) {
        // Null or empty names give false without asking the cache service for a path.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's entries with files on disk and with current playback, on a
     * background thread. It returns Boolean.TRUE when any entry changed, so onPostExecute redraws
     * the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio525579 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done until both the playlist and the cache service exist; the result is
            // then FALSE.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWiFi = NetworkUtils.isWifiConnected();
                boolean canDownload = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is in the service, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentAudioItem = (isPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Checked on each item so the cancel in onStop ends the walk part-way.
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.fromUri;
                            boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);

                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                boolean cached = false;
                                // Disk presence is checked only on Wi-Fi; otherwise cached stays
                                // false and the keep flag is cleared.
                                if (cacheItem.keep) {
                                    if (onWiFi) {
                                        cached = activity.cachedFileExists(fromUri);
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi) {
                                        cached = activity.cachedFileExists(fromUri);
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued download is requested again only when downloading is
                                // allowed now and the item is downloadable and not live.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.requestDownload(audioItem.fromUri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!isPlaylistPlaying || !isCurrentAudioItem)) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING, PLAYING or PAUSED from the service
                            // even when the cache service does not track it yet.
                            if (isPlaylistPlaying && isCurrentAudioItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(fromUri, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the keep and downloaded reconciliation
                    // runs; playing states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled())
                            break;

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.fromUri;
                            boolean cached = false;
                            if (activity.audioCacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.keep) {
                                    if (onWiFi) {
                                        cached = activity.cachedFileExists(fromUri);
                                    }
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWiFi) {
                                        cached = activity.cachedFileExists(fromUri);
                                    }
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task does not touch the list, and an unchanged
            // result causes no redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The adapter is created on first use, with the activity as context and as both row listeners;
     * later calls only swap in the current playlist. It also runs a pending auto-play, but only
     * when the service is preparing, or is paused and holds a different playlist.
     */
    private void refreshList() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = null;

            AudioListAdapter audioListAdapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio525579);
                recyclerView.setAdapter(adapter);
            } else {
                audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                if (audioListAdapter != null)
                    audioListAdapter.setPlaylist(playlist);
            }

            // Restored after the adapter has its data, so the scroll target exists.
            restoreListPosition();

            if (playlist != null && audioService != null) {
                boolean canPlay, isDifferent;

                // The pending auto-play is cleared whether it ran or not. Example: the service is
                // paused on this same playlist, so canPlay is false and the requested row is
                // dropped.
                if (autoPlayTrack >= 0) {
                    isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                    canPlay = (audioService.isPreparing() || (audioService.isPaused() && isDifferent));
                    if (canPlay)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                    canPlay = (audioService.isPreparing() || (audioService.isPaused() && isDifferent));
                    if (canPlay)
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * The playlist is handed to the manager through a static setter, not the intent. The manager's
     * PLAYLIST_SAVED reply is ignored by PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.action.SAVE",
                null, this,
                Audio525579_PlaylistManager.class);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME", "Audio525579_playlist.json");
        Audio525579_PlaylistManager.setSharedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager. An empty
     * playlist with the same id and current modes is placed in the shared slot, and the manager
     * fills it from the four arrays and saves it afterwards. The reply is PLAYLIST_EXPANDED or
     * ERROR, and either one stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio525579_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio525579.this);
        // Same id as the directly built playlist in onCreate, so both paths produce the same
        // logical playlist.
        builder.id = "Audio525579/playlist_1";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio525579_PlaylistManager.setSharedPlaylist(newPlaylist);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525579_track_files);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525579_track_titles);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525579_track_descriptions);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525579_track_types);
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.FILENAME", "Audio525579_playlist.json");
        serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        startRefreshSpin();
    }

    /**
     * Before the options menu exists, only a flag is set; onCreateOptionsMenu starts the spinner
     * once the refresh item is found.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
        else
            startProgressWhenReady = true;
    }

    /**
     * Also clears the deferred flag, so a menu built later will not start a stale spinner.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.galvolix.thechainsmokerssongs2019.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Brings the controls in line with the service. When there is no service, or the service holds
     * another playlist, everything is reset to an idle state and the method returns. Otherwise
     * position, duration and title come from the service and the seek listener is installed again.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Redrawing the list in the idle branch clears any row highlight left from earlier
            // playback.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Without a current item in the service, only the progress is reset; the max and the
            // times keep their previous values.
            if (audioService.hasItem()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is written only when no title view is cached yet or nothing
                // real is shown. playTrack nulls trackTitleView to force this, while a now-playing
                // text from a broadcast is left in place.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTitle());
                }
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet, so 0:00 is shown.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                setTotalTime((duration != -1 ? TimeFormatter.format(duration) : "0:00"));
                if (audioService.isPlaying()) {
                    // Starts the one-second poller; each poller run schedules the next only while
                    // playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Replaced on every refresh. Only user drags seek the service, and only while it holds
            // this playlist; otherwise the label still follows the thumb.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Final play or pause state; updatePlayPauseVisibility also requires this playlist to
            // be in the service.
            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    // Shows the pause button while this playlist is playing, otherwise the play button.
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Shuffle on keeps the current drawable and tints it primary; off sets the plain shuffle icon
     * and tints it accent.
     */
    private void updateShuffleIcon(Playlist.PlaylistShuffle mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, persists it, and
     * optionally shows a toast. The service copy is reshuffled only when its order differs from
     * ours, so when both fields are one object it is shuffled just once.
     */
    private void setShuffleMode(Playlist.PlaylistShuffle mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffle.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Playlists are changed in place; the service is not told through a setter.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistShuffle.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Persisted so getShuffleMode returns it on the next launch ahead of any playlist value.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK shows the repeat-one icon, ALL_TRACKS the repeat icon in primary, and OFF the
     * repeat icon in accent; the last filter call wins.
     */
    private void updateRepeatIcon(Playlist.PlaylistRepeat mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service gets the mode through its setter and the playlist field is
     * assigned directly; the mode is then persisted and optionally toasted.
     */
    private void setRepeatMode(Playlist.PlaylistRepeat mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Resumes the paused indication; the blinker drives the current-time view through the runnable
     * below.
     */
    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Leaves the current-time view visible, since a blink may have stopped it while hidden;
     * without that view nothing is stopped.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick shows or hides the current-time view, not the title, and flips blinkVisible for
     * the next tick.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position and reschedules itself after 1000 ms while playing. It
     * stops once playback stops, or once onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles the playlist manager's replies. A load or an expansion installs the new playlist,
     * preserving the saved modes and the service's current track. A failed load starts an
     * expansion, and the expansion reply or an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tells whether the service
                // held the old playlist; a service with no playlist counts as a match, and no
                // service counts as none.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                // Read before replacement, so the fallbacks in getRepeatMode and getShuffleMode
                // see the old playlist and the saved choices override the loaded file.
                Playlist.PlaylistRepeat repeatMode = getRepeatMode();
                Playlist.PlaylistShuffle shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525579_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The merged result is saved again through the manager right after loading.
                    savePlaylist();

                    // The service is given the new object again after mergePlaylist, with its
                    // error count reset.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist young enough, the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.PlaylistRepeat repeatMode = getRepeatMode();
                Playlist.PlaylistShuffle shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio525579_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Unlike a load, no save is sent here, because expandPlaylist asked the
                    // manager to save after expanding.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Stopped even when the shared playlist was null, so the spinner cannot stay on
                // after an expansion.
                stopRefreshSpin();
            } else if ("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto a freshly loaded playlist without losing the track that is playing.
     * If the service is playing a different logical playlist, it returns without touching the
     * service. If the service has no playlist, the new one is simply handed over. Callers pass the
     * playlist field itself, so playlist and newPlaylist are the same object here.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null) {
            if (newPlaylist != null)  {
                // A service without a playlist skips the matching below and is simply handed the
                // new one.
                Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist != null) {
                    Playlist.checkState();

                    if (!activePlaylist.isSameAs(playlist)) {
                        if (!activePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // The service's stored index is trusted only while it still points at the
                        // item the service reports as current. Otherwise the track is looked up in
                        // the new list, first by item and then by fromUri. Example: index 3 now
                        // holds a different track, the current track is found at 5, and 5 becomes
                        // current in newPlaylist.
                        int i = activePlaylist.getCurrentIndex();
                        if (i == -1 || !AudioItem.isSameItem(activePlaylist.getItem(i), audioService.getCurrentItem())) {
                            AudioItem audioItem = audioService.getCurrentItem();
                            if (audioItem != null) {
                                i = newPlaylist.indexOfItem(audioItem);
                                if (i == -1) {
                                    i = newPlaylist.indexOfUri(audioItem.fromUri);
                                }
                            } else {
                                i = -1;
                            }
                        }
                        // If found a match, mark the same track as current in new list
                        if (newPlaylist.isValidIndex(i)) {
                            newPlaylist.setCurrentIndex(i);
                        }
                    }
                    // The new list takes the service's playback state so rows show the right state
                    // at once.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                // The service is given the new playlist only when it held none or the same logical
                // one.
                audioService.setPlaylist(newPlaylist);
                audioService.errorCount = 0;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls, ignoring every one unless the service holds
     * this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.galvolix.thechainsmokerssongs2019.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.STATE");
                intent.getIntExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException if the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // A pause shows the play button and starts the current-time blink, which a
                    // later Preparing, Stopped or Playing state stops.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startTitleBlink();
                        break;
                    // The seek bar is looked up again because onStop nulls it. A shown title is
                    // cleared, but the no_track text is kept.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.galvolix.thechainsmokerssongs2019.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it moves the bar to the
                // start.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.galvolix.thechainsmokerssongs2019.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.galvolix.thechainsmokerssongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. After a stop, a real text is blanked while a
                // title is still shown, so it matches the Stopped handling.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                setTrackTitle(text);
            } else if ("com.galvolix.thechainsmokerssongs2019.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.galvolix.thechainsmokerssongs2019.broadcast.ERROR".equals(action)) {
                // A playback error message replaces the title; a broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("com.galvolix.thechainsmokerssongs2019.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The time setters look their view up on first use and do nothing if the layout lacks it.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(value);
    }

    private void setTotalTime(String value) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(value);
    }

    /**
     * statusText is recorded even when the view is missing, so saved state still holds the latest
     * title.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(value);
    }

    /**
     * Plays a row through the service. The current index is set on our playlist, the service is
     * given that playlist, and a play intent with TRACK_INDEX is sent with startService so
     * playback does not depend on the bind. Nothing is sent when the adapter has no item at that
     * index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The row's item is fetched from the adapter, so the index is checked against what the
        // list shows.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Nulling the cached view lets refreshPlaybackUi write the new track's title from
                // the service.
                trackTitleView = null;
                // Without a bind, one is requested and onServiceConnected refreshes the UI;
                // otherwise the refresh happens now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Called from loader callbacks and error paths, so the UI work is posted to the main-thread
     * handler. The loader bookkeeping is cleared first, then dialog 3 is removed, the track-info
     * fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        infoLoadTask = null;
        pendingItem = null;

        // The handler field is initialised when the activity is constructed, so this check does
        // not skip the post in practice.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 drops the progress dialog, so a later showDialog(3) builds
                    // a fresh one and onPrepareDialog starts a new load.
                    removeDialog(3);

                    String shoutcast = "";

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With metadata, the stream title follows the title after two line
                        // separators. Example: title T and stream title D give T, a blank line,
                        // then D.
                        trackInfoTitle = (metadata.getTitle().length() > 0 ?
                                audioItem.title + lineSeparator + lineSeparator + metadata.getTitle() :
                                audioItem.title);
                        // The station block has five lines: online or offline status, current and
                        // unique listeners, peak, max and bitrate; an online value of 0 counts as
                        // offline.
                        shoutcast = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    // A live item's page that gave no metadata is not fetched again; a good page
                    // clears the mark.
                    if (audioItem.source.isLive()) {
                        lastFetchedHtml = (metadata != null && metadata != StreamMetadata.empty()) ? null : audioItem.fromUri;
                    }
                }
            });
        }
    }

    /** Ends the running track-info load, as showTrackInfo does first. */
    static void endTrackInfoLoad(Audio525579 owner) {
        owner.infoLoadTask = null;
        owner.pendingItem = null;
    }

    /** Puts the track-info dialog back at the top. */
    static void resetTrackInfoScroll(Audio525579 owner) {
        owner.trackInfoScrollY = 0;
    }

    /** Removes dialog 2, so the next showDialog(2) builds it afresh. */
    static void removeTrackInfoDialog(Audio525579 owner) {
        owner.removeDialog(2);
    }

    /**
     * Builds the share text from an item. Album, artist and year that are present go in
     * parentheses after the title, a stream adds its URI, and an item with no title uses its URI
     * alone. The result is wrapped in the listening_to string. Example: title T, no album, artist
     * A, year Y gives "T (A, Y)".
     */
    private String buildNowPlayingText(AudioItem currentAudioItem) {
            String nowPlayingText = "";

            if (currentAudioItem != null) {
                String title = currentAudioItem.title;
                if (title != null && title.length() > 0) {
                    String album = currentAudioItem.album;
                    String artist = currentAudioItem.artist;
                    String year = currentAudioItem.year;
                    boolean haveAlbum = (album != null && album.length() > 0);
                    boolean haveArtist = (artist != null && artist.length() > 0);
                    boolean haveYear = (year != null && year.length() > 0);
                    nowPlayingText = title;
                    // The parenthesis is opened only when at least one of the three parts exists,
                    // and the parts are joined with ", " in the order album, artist, year.
                    if (haveAlbum || haveArtist || haveYear) {
                        nowPlayingText = title + " (";
                        if (haveAlbum) {
                            nowPlayingText += album;
                            if (haveArtist) {
                                nowPlayingText += ", " + artist;
                            }
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (haveArtist) {
                            nowPlayingText += artist;
                            if (haveYear) {
                                nowPlayingText += ", " + year;
                            }
                        } else if (haveYear) {
                            nowPlayingText += year;
                        }
                        nowPlayingText += ")";
                    }
                    // Streams append their URI after a space so the shared text points at the
                    // station.
                    if (currentAudioItem.isStream()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentAudioItem.fromUri;
                    }
                } else {
                    String streamUri = currentAudioItem.fromUri;
                    if (streamUri != null && streamUri.length() > 0) {
                        nowPlayingText = currentAudioItem.fromUri;
                    }
                }
            }

            // The wrapper is applied even to an empty text.
            nowPlayingText = getString(R.string.listening_to, nowPlayingText);

            return nowPlayingText;
    }

    /**
     * RecyclerView reports NO_POSITION as -1, so negative positions are ignored; a real tap plays
     * the row and logs a Play event.
     */
    @Override
    public void onRowClick(int position) {
        if (position >= 0) {
            playTrack(position);
            Analytics.logEvent(eventCategory, "Play", "Audio525579");
        }
    }

    /**
     * Builds a row's menu, where the group id names the action and the item id carries the row
     * index. Track info is offered only for an existing item, ringtone only with telephony, and
     * the other choices follow their enabled flags.
     */
    @Override
    public void onCreateRowContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4,
                        itemIndex,
                        0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Null never counts as new, and the URI that last gave no metadata does not count as new
     * either, so it is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastFetchedHtml));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525579_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return eventCategory;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent navigation uses the class names in the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 comes from the write-settings screen. Its result code is ignored and the
     * permission is checked directly. When granted with a request still pending, the
     * storage-permission step runs next; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar handler. Play and pause send service actions, previous and next either drive the
     * service or only move our list's cursor, and the two indicators toggle shuffle or cycle
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            String stationName = "Audio525579";
            int viewId = view.getId();

            // Play gives the service our playlist and starts the current row; with no playlist,
            // index 0 is sent.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    Analytics.logEvent(eventCategory, "Play", stationName);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                // When the service does not hold this playlist, only our cursor moves and the list
                // is redrawn, so no audio starts.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAddMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle flips between the two modes, and the toast confirms the new one.
                if (getShuffleMode() == Playlist.PlaylistShuffle.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistShuffle.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistShuffle.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. Example:
                // from ALL_TRACKS a tap sets OFF and shows the repeat-off toast.
                Playlist.PlaylistRepeat mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.PlaylistRepeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.PlaylistRepeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.PlaylistRepeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the chosen row action. The item id is the row index and the group id picks the action.
     * Groups 1 to 3 set a sound through the permission steps, 4 shares, 6 shows info, 11 to 13 and
     * 19 drive the cache, and 14 to 18 drive playback. Only groups 11, 14 and 15 mark the action
     * as managed, which is what logs an analytics event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean managed = false;
        String eventAction = "Play";
        Intent serviceIntent, shareIntent = null;
        int itemIndex = menuItem.getItemId();
        // An item id of -1 carries no row, so the item is passed on to the superclass.
        if (itemIndex != -1) {
            int groupId = menuItem.getGroupId();

            switch (groupId) {
                case 1:
                    // Write-settings permission is checked first. Only with it does the storage
                    // check in setSoundWithPermission run; otherwise the user is sent to the
                    // system screen.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, itemIndex);
                        else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, itemIndex);
                        else
                            requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, itemIndex);
                        else
                            requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                // Shares the row's now-playing text as plain text, falling back to the default
                // title when the text is empty.
                case 4:
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the row and count as managed.
                case 14:
                case 15:
                    managed = true;
                    playTrack(itemIndex);
                    break;
                // Pause acts only when the row is the current item of the playlist the service
                // holds.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingAudioItem = isPlaylistPlaying && playlist.isCurrent(itemIndex);
                        if (isPlayingAudioItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingAudioItem = isPlaylistPlaying && playlist.isCurrent(itemIndex);
                        if (isPlayingAudioItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);

                            serviceIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Restart resets stored progress to 0 for any row. For the playing row it also
                // seeks the service to the start, and the list is redrawn only if something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isPlayingAudioItem = isPlaylistPlaying && playlist.isCurrent(itemIndex);
                        boolean resetPosition = false;
                        if (isPlayingAudioItem) {
                            audioService.errorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            }
                            resetPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
                            resetPosition = true;
                        }

                        if (resetPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.fromUri);
                        }
                    }
                    break;
                // Download without auto-play. With the cache service bound it is called directly;
                // otherwise a DOWNLOAD intent starts the service.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.fromUri);
                            } else {
                                serviceIntent = new Intent("com.example.thechainsmokerssongs2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", audioItem.fromUri);
                                serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Download and then play. A play intent carrying the index, player type, playlist
                // id, manager prefix and a pending load intent is wrapped in a PendingIntent that
                // the cache service fires after downloading.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents with equal intents and request codes are matched to
                            // one another, and with flags 0 the existing one would keep its old
                            // extras.
                            int playRequestCode = IdGenerator.next();
                            int pendingIntentFlags = 0;

                            String title = audioItem.title;
                            serviceIntent = new Intent("com.galvolix.thechainsmokerssongs2019.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TRACK_INDEX", itemIndex);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_ID", playlist.id);
                            }
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_MANAGER_PREFIX", Audio525579_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.TITLE", title);
                            }

                            // The load intent lets the service reload this playlist from its saved
                            // file when it is fired without the activity.
                            Intent loadIntent = Audio525579_PlaylistManager.createLoadIntent(this, "Audio525579_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, pendingIntentFlags);
                            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, serviceIntent, pendingIntentFlags);
                            if (playPendingIntent != null) {
                                managed = true;
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.fromUri, false, true, playPendingIntent);
                                } else {
                                    serviceIntent = new Intent("com.example.thechainsmokerssongs2019.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", audioItem.fromUri);
                                    serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.fromUri);
                            } else {
                                serviceIntent = new Intent("com.example.thechainsmokerssongs2019.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", audioItem.fromUri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                // Track info is started by remembering the item and showing dialog 3; its
                // onPrepareDialog starts the loader.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // eventAction is always "Play", so every managed action logs a Play event.
            if (managed) {
                String stationName = "Audio525579";
                Analytics.logEvent(eventCategory, eventAction, stationName);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen in order: controls layout, button listeners, list, restored state,
     * auto-play request and playlist source. Theme colours come last, once the inflated controls
     * can be found. The playlist is either built now from resource arrays or requested from the
     * playlist manager, unless the manager is already busy from an earlier instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingInfo = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio525579_activity_title);

        // The controls are inflated from a stub, and setInflatedId(NO_ID) lets the inflated layout
        // keep its own id; a failed inflate hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if (controlsView == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The default title index is picked once per instance and used when share text is empty.
        if (defaultTitleIndex == -1)
            defaultTitleIndex = DefaultTitles.pickIndex(this);

        // Restores track-info and menu state. A saved pendingItem marks info as showing even if
        // dialog 2 was not yet up.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the title through setTrackTitle also sets statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // autoPlayPending is reset so only an explicit track index from the intent can auto-play.
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If no earlier instance left the manager loading or expanding, the playlist source is
        // chosen now; otherwise the manager's pending broadcast will deliver the playlist.
        if (!Audio525579_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Audio525579.this,
                    R.array.Audio525579_track_types,
                    R.array.Audio525579_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge is in milliseconds: one day, or 0 while track info is being restored.
                long maxAge = (showingTrackInfo || showingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
                startPlaylistLoad(maxAge);
            } else {
                // A non-expandable playlist is built from the file, title, description and type
                // arrays with saved modes, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio525579.this);
                builder.id = "Audio525579/playlist_1";
                Playlist.PlaylistBuilder resourceBuilder = builder.addResources(this,
                        R.array.Audio525579_track_files,
                        R.array.Audio525579_track_titles,
                        R.array.Audio525579_track_descriptions,
                        R.array.Audio525579_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed; after recreation it was already
            // restored from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(Audio525579.this,
                        R.array.Audio525579_track_types,
                        R.array.Audio525579_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio525579_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad is placed in contentAdLayout; onDelayedAdLoad places it again later.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Applied after the controls are inflated so the tinting finds the buttons and indicators.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info view, and closing it in either way clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog, whose cancel stops the loader and removes the
     * dialog so the next request builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Nothing is removed when no loader is running.
                        if (infoLoadTask != null) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menuToInflate) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menuToInflate);

        // The share item is forced into the bar with the share icon; when sharing is hidden the
        // item is removed.
        if (showShareAction) {
            item = menuToInflate.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menuToInflate.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; any spinner deferred before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menuToInflate.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menuToInflate.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menuToInflate, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info load and drops the service reference; unbinding has already happened
     * in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoLoadTask != null) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Options handler. Share builds text from the service's current item, or else from our list's
     * current row, falling back to the default title. Stop sends the stop action, the shuffle and
     * repeat items set modes, and refresh rebuilds the playlist. isHandled stays false for the
     * shuffle items, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        String shareText = "";

        switch (item.getItemId()) {
            case R.id.share:
                // The service title is used unless it is empty or the no_track text. A stream's
                // URI is then appended after a space, so a stream with no title shares only its
                // URI inside nothing else.
                if (audioService != null && audioService.hasItem()) {
                    String text = audioService.getTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, text);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isStream()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.fromUri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                // Example: no service item and no current row leave shareText empty, so the
                // default title is used.
                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, DefaultTitles.getTitle(this, defaultTitleIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                isHandled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffle.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffle.SHUFFLE, null);
                isHandled = false;
                break;
            // Repeat items act only when a playlist exists; otherwise they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.OFF, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.PlaylistRepeat.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            // The list position is saved before the rebuild so refreshList scrolls back to it when
            // the expansion arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                Analytics.logEvent(eventCategory, "Refresh", "Audio525579");
                isHandled = true;
                break;
            }
            default:
                break;
        }

        if (isHandled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the stored fields, or starts the loader for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section's heading, line and text are shown only when its field is
                // non-empty; a missing title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);

                            // The scroll is restored after layout by posting, since scrolling
                            // before the text is measured would have no room to move.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null)
                            descHeading.setVisibility(View.GONE);
                        if (descLine != null)
                            descLine.setVisibility(View.GONE);
                        if (descText != null)
                            descText.setVisibility(View.GONE);
                    }
                }
                break;
            // Picks a loader by item kind. Live streams fetch their page unless it already failed,
            // assets read their file descriptor, and anything else is read as a stream. Each
            // loader calls back into showTrackInfo.
            case 3:
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    if (selectedItem.source.isLive()) {
                        // The early returns leave the switch at once; a live URI that already
                        // failed is shown with empty metadata and no fetch.
                        if (isNewHtml(selectedItem.fromUri)) {
                            pendingItem = selectedItem;
                            TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfoLoaded(StreamMetadata metadata) {
                                    showTrackInfo(selectedItem, metadata);
                                }
                            };
                            HtmlFetchTask task = new HtmlFetchTask(callback);
                            infoLoadTask = task;
                            task.execute(selectedItem.fromUri);
                            return;
                        }
                        showTrackInfo(selectedItem, StreamMetadata.empty());
                        return;
                    }

                    pendingItem = selectedItem;
                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onTrackInfoLoaded(StreamMetadata metadata) {
                            showTrackInfo(selectedItem, metadata);
                        }
                    };
                    // The loader is stored in infoLoadTask before execute so dialog 3's cancel can
                    // reach it.
                    if (selectedItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoLoadTask = task;
                        try {
                            String assetName = selectedItem.fromUri;
                            String folder = playlist.folder;
                            // The playlist folder is prefixed when set. Example: folder "music"
                            // and file "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws FileNotFoundException, an IOException, for a missing
                            // or compressed asset; the catch then shows the info without metadata.
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(selectedItem, StreamMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset, non-live items are read from their URI by StreamInfoTask.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoLoadTask = task;
                        task.execute(selectedItem.fromUri);
                    }
                } else {
                    // With no pending item, dialog 3 is removed through a post, after this prepare
                    // call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item, subItem;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistShuffle shuffleMode = getShuffleMode();
                subItem = subMenu.findItem(shuffleMode == Playlist.PlaylistShuffle.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistRepeat mode = getRepeatMode();
                int id;
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the storage prompt. Codes 1 to 3 come from
     * setSoundWithPermission and run setAsSound only when the first result is granted, and other
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared for every code, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status rebuilds from the
     * arrays, SAVED reloads with a one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            // The status comes from the playlist manager's stored record for this activity.
            PlaylistStatus status = Audio525579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back under the same keys, including the loading item, track-info
     * fields, menu flags and title.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only a non-null pendingItem is stored, so getParcelable returns null when no load was
        // running.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastFetchedHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and 0 is restored.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. refreshPlaybackUi then shows the idle
     * state until onServiceConnected refreshes it again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action and BIND_AUTO_CREATE creates the playback service if
        // needed; bindRequested stops a second bind before the callback arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.galvolix.thechainsmokerssongs2019.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.galvolix.thechainsmokerssongs2019.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result, so a failed bind leaves it false and onStop does
        // not unbind.
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field for the next start.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galvolix.thechainsmokerssongs2019.Audio525579.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Run even before the service connects, so the controls show the idle state immediately.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the sync, unbinds both services, unregisters the receivers and forgets
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio525579_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The sync task reads activity fields, so it is cancelled before the services go away.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // onServiceConnected starts the blink again after the next bind.
        stopTitleBlink();

        // Resetting both flags lets the next onStart bind again. A bind still waiting for its
        // connection, or one whose service disconnected, is released too.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache bind is released only when held, and cacheBound returns to false for the next
        // start.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering here means no service or manager broadcast reaches the activity while
        // stopped.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes the next start look them up again; with seekBar null,
        // progressUpdater also stops at its next run.
        trackTitleView = null;
        seekBar = null;

        // Any spinner is stopped, and its deferred flag cleared, while the activity is not
        // visible.
        stopRefreshSpin();
    }
}
