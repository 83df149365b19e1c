/*
 * Runs a background Android service that caches downloaded audio, with one cache map per named
 * cache file, and tracks the status of each URI. It does no network or disk work of its own; it
 * starts separate downloader, loader, saver, updater and delete helpers and reacts to their local
 * broadcasts through four inner receivers. State is shared in two places: the static registry
 * audioCacheMaps, and the fields cacheMap, currentFileName, the loading and saving name guards,
 * pendingDownloads and foregroundCount. A download raises the foreground count and marks the URI
 * QUEUED, and the downloader's later broadcasts update the map and lower the count. When the count
 * reaches zero, pending changes are saved and foreground mode ends. onCreate must run before any
 * other method, because it sets localBroadcastManager and registers the receivers.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.galvolix.thechainsmokerssongs2019.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheContract {
	/**
	 * Static registry shared by every instance and reachable through findCache and registerCache.
	 * It is created lazily on the first register call. A ConcurrentHashMap accepts no null values,
	 * so registerCache removes the key for a null map rather than storing null.
	 */
	private static Map<String, AudioCacheMap> audioCacheMaps;
	/**
	 * Size argument passed to every AudioCacheMap this service creates, and returned by
	 * getDefaultCacheSize.
	 */
	private static final int DEFAULT_CACHE_SIZE = 1024;

	/**
	 * Assigned in onCreate. Every broadcast helper and every receiver registration uses it, so
	 * none of them can run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Name of the cache file whose map is in cacheMap. While it is empty, selectFile merges the
	 * interim map into the first map selected.
	 */
	private String currentFileName = "";

	/**
	 * Name of the file a loader was last started for. loadFile refuses a name equal to it, so the
	 * same file is not loaded twice at once. onCreate sets it to "", and the loader receiver
	 * clears it when that load ends.
	 */
	private String loadingFileName;

	/**
	 * The same guard for saves: startSaver refuses a name equal to it until the saver's SAVED,
	 * CANCELLED or ERROR broadcast for that name clears it.
	 */
	private String savingFileName;

	/**
	 * Name to load once the running save ends. Each saver outcome loads a non-empty value and then
	 * clears it, and loadFile also clears it when it starts that name.
	 */
	private String queuedFileName = "";

	/**
	 * Shared by every map this service adopts. A map's deletion report becomes a DELETED broadcast
	 * on success, or an ERROR broadcast with a localized message naming the file on failure.
	 */
	private AudioCacheMap.DeleteListener deleteCallback =
		new AudioCacheMap.DeleteListener() {
			@Override
			public final void onDeleted(String path, String filePath, boolean success) {
				if (success) {
					broadcastDeleted(path, filePath);
				} else {
					broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
				}
			}
		};

	/**
	 * Interim map used until a file is selected. Field initializers run in textual order, so
	 * deleteCallback must be declared above this line, or null would be passed to the map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
	/**
	 * Wall-clock milliseconds. updateChanged stamps this time on every status change and after
	 * each load or merge. hasChangedSinceSave compares it with lastSaveTime.
	 */
	private long lastUpdateTime;
	/**
	 * Set only when the saver reports SAVED for the name held in savingFileName.
	 */
	private long lastSaveTime;
	/**
	 * One receiver per helper service. onCreate registers each only while its field is null, and
	 * onDestroy unregisters it and sets the field back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	@SuppressWarnings("SameReturnValue")
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_SIZE;
	}

	/**
	 * Optional extra observer. mapStatusListener forwards to it only when it is non-null, and
	 * after the service's own handling.
	 */
	private StatusListener statusListener;
	/**
	 * Installed on each map that becomes current. Each status change first stamps lastUpdateTime,
	 * so that a later saveIfChanged sees the map as changed. It then broadcasts STATUS_CHANGE and
	 * finally forwards to statusListener.
	 */
	private StatusListener mapStatusListener =
		new StatusListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheState status) {
				updateChanged();
				broadcastStatusChange(fileName, status);
				if (statusListener != null) {
					statusListener.onStatusChanged(fileName, status);
				}
			}
		};

	/**
	 * Built once by getNotificationBuilder and then reused, so each progress update changes the
	 * same builder before it is rebuilt.
	 */
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	// Number of startForeground calls not yet balanced by a finished download
	private int foregroundCount;
	/**
	 * URIs, or updater keys, whose completion must end a foreground hold. It is null when empty,
	 * because removePending drops the emptied set, so every reader checks it for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Each call must be matched by one onDownloadFinished. Both calls use the same notification
	 * id, so a second download replaces the notification while the count grows. Example: two
	 * downloads give a count of 2; the first finish leaves 1 and stays in the foreground; the
	 * second reaches 0, which saves and stops.
	 */
	private void startForegroundNotification(Notification notification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Hands a download that finished for a cache file other than the current one to
	 * AudioCacheUpdater, which records it against that file. If any of the three names is null or
	 * empty, nothing is started. ContextCompat.startForegroundService uses startForegroundService
	 * on Android O and later, and plain startService on older versions.
	 */
	private void startUpdater(String fileName, String key, String localPath, Intent intent) {
		if (fileName == null || fileName.isEmpty() || key == null || key.isEmpty() || localPath == null || localPath.isEmpty()) {
			return;
		}

		Intent downloadIntent =
			new Intent("com.example.thechainsmokerssongs2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (intent != null) {
			// The triggering broadcast's extras, such as the autoplay ones, are copied first, so
			// the three explicit extras below replace any values with the same names.
			downloadIntent.putExtras(intent.getExtras());
		}
		downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUDIO_CACHE_FILENAME", fileName);
		downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.KEY", key);
		downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.PATH", localPath);

		ContextCompat.startForegroundService(this, downloadIntent);
	}

	/**
	 * Returns null for a null or empty name, and before any map has been registered.
	 */
	public static AudioCacheMap findCache(String fileName) {
		if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
			return audioCacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * When nothing is registered under the name, a fresh map is registered and made current
	 * straight away, and a load is started. Its contents arrive later through the loader's LOADED
	 * broadcast. With flush, the fresh map first takes the outgoing map's entries.
	 */
	private void selectCache(String fileName, boolean flush) {
		// The map returned here may be one that registerCache received from other code, so the
		// else branch below attaches this service's listeners to it.
		AudioCacheMap map = findCache(fileName);
		if (map == null) {
			map = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
			if (flush && cacheMap != null) {
				map.merge(cacheMap);
			}
			cacheMap = map;
			// A fresh map reports status changes through the service from the moment it is
			// created.
			cacheMap.statusListener = mapStatusListener;
			registerCache(fileName, cacheMap);
			// The map is registered before the load starts. When LOADED arrives,
			// selectCache(fileName, true) then finds this map and reuses it instead of creating a
			// new one.
			loadFile(fileName);
		}
		else {
			// The listeners are reattached each time, because onDestroy clears them on the map it
			// held and maps remain in the static registry.
			map.deleteListener = deleteCallback;
			map.statusListener = mapStatusListener;
			// The identity check stops a map from being merged into itself, which happens when
			// LOADED arrives for the map that is already current.
			if (flush && cacheMap != null && map != cacheMap) {
				map.merge(cacheMap);
			}
			cacheMap = map;
		}
		currentFileName = fileName;
	}

	/**
	 * An empty or null name does nothing. A null map unregisters the name.
	 */
	public static void registerCache(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (audioCacheMaps == null) {
				audioCacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMaps != null) {
				if (map != null) {
					audioCacheMaps.put(fileName, map);
				}
				else {
					audioCacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Reads the flag kept in the private preferences file "AudioCacheService" under the key
	 * "notfound_" plus the name. mergeAndDelete skips any name that is flagged, and returns false
	 * for an empty name.
	 */
	private static boolean isNotFound(Context context, String fileName) {
		boolean notFound = false;
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return notFound;
	}

	/**
	 * The only writer of the flag, and it only sets it to true. apply() updates the in-memory
	 * preferences at once and writes them to disk in the background, so isNotFound sees the flag
	 * immediately.
	 */
	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Folds a loaded cache file into the current state and retires that file. The map registered
	 * under fileName absorbs the current map's entries and becomes current under currentFileName.
	 * Its own file is then deleted, flagged as not found and removed from the registry. Example:
	 * current "a", fileName "b" ends with "a" pointing to b's former map holding a's entries, "b"
	 * unregistered and notfound_b set. Returns false for an empty name, the current name, or a
	 * name with no registered map.
	 */
	private boolean mergeLocal(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
			AudioCacheMap map = findCache(fileName);
			if (map == null) {
				return false;
			}
			if (map != null) {
				map.deleteListener = deleteCallback;
				map.statusListener = mapStatusListener;
				if (map != cacheMap && cacheMap != null) {
					map.merge(cacheMap);
				}
				cacheMap = map;
				registerCache(currentFileName, cacheMap);
			}
			// getFileStreamPath resolves the name inside the app's private files directory. The
			// result of the deletion is ignored.
			File file = getFileStreamPath(fileName);
			String filePath = file.getAbsolutePath();
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onResult(boolean success) {
					}
				}).execute(filePath);
			}
			// The flag makes later mergeAndDelete calls for this name do nothing.
			markNotFound(this, fileName);
			if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
				audioCacheMaps.remove(fileName);
			}
			return true;
		}
		return false;
	}

	/**
	 * Saves the current map only if a status changed after the last SAVED. startSaver's own guards
	 * still apply.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	private void updateChanged() {
		lastUpdateTime = System.currentTimeMillis();
	}

	/**
	 * The status is sent as the enum constant's name string, not as a serialized value.
	 */
	private void broadcastStatusChange(String fileName, CacheState status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Uses the same extras as DOWNLOADED, so listeners can handle both actions the same way.
	 */
	private void broadcastAlreadyInCache(String uri, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Cases: with no map, the file is selected without a merge; the same name does nothing; with
	 * no current name, the interim map is merged into the selected one; otherwise the current map
	 * is registered and saved first, then the switch is made without a merge, so the two files
	 * keep separate entries. An empty name is ignored.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap == null) {
				selectCache(filename, false);
			}
			else {
				if (filename.equals(currentFileName)) {
					return;
				}
				if (currentFileName == null || currentFileName.length() <= 0) {
					selectCache(filename, true);
				}
				else {
					flushCurrent();
					selectCache(filename, false);
				}
			}
		}
	}

	/**
	 * Registering first means the saver's run, and later findCache calls, see the latest map under
	 * this name. saveFile then picks cacheMap because the name is current.
	 */
	private void flushCurrent() {
		registerCache(currentFileName, cacheMap);
		saveFile(currentFileName);
	}

	/**
	 * Strictly greater, so a save stamped in the same millisecond as the last change counts as up
	 * to date.
	 */
	private boolean hasChangedSinceSave() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	 * The channel id "audio_cache" matches the channel that onCreate creates on Android O and
	 * later. setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder =
				new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set ignores duplicates, so a URI added both by download() and by the DOWNLOADING
	 * broadcast is held only once, matching the single foreground increment in download().
	 */
	private void addPending(String uri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);
	}

	private void removePending(String uri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(uri);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * The count is clamped to zero, so a finish with no matching start cannot make it negative.
	 * Saving before stopForeground persists the final statuses. stopForeground(true) also removes
	 * the notification.
	 */
	private void onDownloadFinished() {
		--foregroundCount;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' only when there is no '/'. Null
	 * gives "". Examples: "/cache/abc.mp3" gives "abc.mp3", "a\\b" gives "b", and "x" stays "x".
	 */
	private static String getBaseName(String fileOrUri) {
		if (fileOrUri == null) {
			return "";
		}
		int p = fileOrUri.lastIndexOf('/');
		if (p < 0) {
			p = fileOrUri.lastIndexOf('\\');
		}
		if (p >= 0) {
			fileOrUri = fileOrUri.substring(p + 1);
		}
		return fileOrUri;
	}

	final void broadcastDownloaded(String uri, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String uri, String filePath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", uri);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH", filePath);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sent after a normal load of the current name finishes, and after a successful
	 * merge-and-delete.
	 */
	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The saver and the loader receivers both use this one action for cancellations, with only the
	 * file name as an extra.
	 */
	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries an empty FILE extra and no message, so listeners cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILE", "");
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String fileName, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILE", fileName);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Saves the map registered under the name, which for the current name is the current map. */
	private void saveFile(String fileName) {
		// A null or empty name gives a null map or is refused by startSaver, so nothing is saved.
		startSaver(fileName, fileName != null && fileName.equals(currentFileName) ? cacheMap : findCache(fileName));
	}

	/**
	 * Starts AudioCacheLoader with plain startService. The loading guard is set before the start,
	 * and a queued request for the same name is dropped because it is now running.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(loadIntent);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Refuses a null or empty name, a null map, or the name already being saved. The map is
	 * registered before the saver starts, so findCache returns it under this name during the save.
	 * Only one saving name is tracked: starting a second name replaces it, and the receiver then
	 * ignores the first saver's completion.
	 */
	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName == null || fileName.length() <= 0 || map == null || fileName.equals(savingFileName)) {
			return;
		}
		Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
		registerCache(fileName, map);
		saveIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
		savingFileName = fileName;
		ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a new binder that wraps this service on each bind.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The directory is set before any map is touched below.
		AudioCacheMap.setDirectory(getCacheDir().getAbsolutePath());
		NetworkUtils.setContext(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist from Android O onward. IMPORTANCE_LOW shows progress without
		// sound, and the other settings keep it hidden from the lock screen, badges, lights and
		// vibration.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel notificationChannel =
				new NotificationChannel("audio_cache", name, importance);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The shared EMPTY instance is replaced as well, so status listeners are never attached to
		// it.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
		}
		cacheMap.statusListener = mapStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter downloaderIntentFilter = new IntentFilter("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.DOWNLOADED");
			downloaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.DOWNLOADING");
			downloaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.PROGRESS");
			downloaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.CANCELLED");
			downloaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.ERROR");
			downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverIntentFilter = new IntentFilter("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.SAVED");
			saverIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.CANCELLED");
			saverIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.ERROR");
			saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
				// The save guard starts empty whenever a fresh receiver is registered.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderIntentFilter = new IntentFilter("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.LOADED");
			loaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.CANCELLED");
			loaderIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.ERROR");
			loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
				// The load guard starts empty the same way, so the first loadFile call is never
				// refused.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter updaterIntentFilter = new IntentFilter("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.SAVED");
			updaterIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.CANCELLED");
			updaterIntentFilter.addAction("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.ERROR");
			updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before saveIfChanged runs, so the completion broadcast of
		// that final save does not reach this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// The map stays in the static registry after the service is gone, so its listeners are
		// cleared to keep it from calling back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.START")) {
		}
		else if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
			// An empty FILENAME falls back to the current file. With ONLY_IF_CHANGED set, the save
			// runs only when a status changed after the last SAVED.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			if (!intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				saveFile(fileName);
			}
		}
		else if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		}
		else if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.SET_ITEM")) {
		}
		else if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.example.thechainsmokerssongs2019.AudioCache.action.DELETE")) {
			final String path = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
			deleteCachedFile(path);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on later binds, instead of onBind.
		return true;
	}

	/**
	 * These setters do nothing when there is no map, as after onDestroy. Status changes reach
	 * mapStatusListener through the map.
	 */
	public final void setItemStatus(String fileName, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fileName, status);
		}
	}

	public final void setItemProgress(String fileName, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fileName, progress);
		}
	}

	public final void setItemProgressState(String fileName, int progress, CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(fileName, progress, status);
		}
	}

	public final boolean requestDownload(String fromUri) {
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when it is cached and its file exists (then
	 * READY and ALREADY_IN_CACHE are reported), or when a download starts. Returns false with no
	 * map, an empty URI or no network. A URI marked cached whose file is missing is downloaded
	 * again.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String filePath = cacheMap.getPath(fromUri);
				File cachedFile = new File(filePath);
				if (cachedFile.exists()) {
					cacheMap.setStatus(fromUri, CacheState.READY);
					broadcastAlreadyInCache(fromUri, filePath);
					return true;
				}
			}
			if (NetworkUtils.isConnected()) {
				// The foreground count is raised only for a download that starts.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cacheMap.setStatus(fromUri, CacheState.QUEUED);

				File cacheDir = new File(cacheMap.getDirectory());
				cacheDir.mkdirs();

				String filename = cacheMap.createFileName(fromUri);
				// A fresh file name is assigned before TO_PATH is read, so getPath returns the new
				// target.
				cacheMap.setFileName(fromUri, filename);
				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH", cacheMap.getPath(fromUri));
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", autoplay);
				// Tags the download with the current cache file. The receiver applies the result
				// to the current map only if this name is still current, and otherwise sends it to
				// the updater for this file.
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				downloadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.OVERWRITE", false);

				// Tells the downloader which MIME types to reject; text/html is the only one.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.example.thechainsmokerssongs2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloadIntent);
				addPending(fromUri);
				return true;
			}
		}

		return false;
	}

	public final void mergeAndDelete(String fileName) {
		// Only a non-empty name that is neither flagged as not found nor current is loaded, with
		// MERGE_AND_DELETE set. loadingFileName is left alone, so this load neither blocks a
		// normal load nor is blocked by one. The loader receiver finishes the job through
		// mergeLocal.
		if (0 < fileName.length() && !isNotFound(this, fileName) && !fileName.equals(currentFileName)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
			loadIntent.putExtra("com.example.thechainsmokerssongs2019.extra.MERGE_AND_DELETE", true);
			startService(loadIntent);
		}
	}

	/**
	 * Requires a map, a non-empty path, a network connection and a cached entry; otherwise it
	 * returns false. It returns true once accepted, even though deletion runs later. If the file
	 * is already gone, the entry is updated at once and no DELETED broadcast is sent.
	 */
	public final boolean deleteCachedFile(final String path) {
		if (cacheMap != null && path != null && path.length() > 0 && NetworkUtils.isConnected() && cacheMap.isCached(path)) {
			final String filePath = cacheMap.getPath(path);
			if (filePath != null && filePath.length() > 0) {
				File cachedFile = new File(filePath);
				if (cachedFile.exists()) {
					new FileDeleteTask(new FileDeleteTask.Callback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								// After deletion the entry stays tracked: it is marked not cached
								// with status READY.
								cacheMap.setCached(path, false);
								cacheMap.setStatus(path, CacheState.READY);
								broadcastDeleted(path, filePath);
							}
							else {
								broadcastErrorMessage(path, getString(R.string.unable_to_delete_file, filePath));
							}
						}
					}).execute(filePath);
				}
				else {
					cacheMap.setCached(path, false);
					cacheMap.setStatus(path, CacheState.READY);
				}
			}
			return true;
		}
		else {
			return false;
		}
	}

	public final CacheItem getItem(String fileName) {
		if (cacheMap != null) {
			return cacheMap.getItem(fileName);
		}
		// Callers get an empty item, never null, when there is no map.
		return CacheItem.empty();
	}

	public final boolean isTracked(String path) {
		if (cacheMap != null) {
			return cacheMap.contains(path);
		}
		return false;
	}

	public final boolean hasFile(String path) {
		if (cacheMap != null) {
			return cacheMap.isCached(path);
		}
		return false;
	}

	public final void setItemFlag(String path, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setCached(path, flag);
		}
	}

	/**
	 * Only QUEUED or DOWNLOADING entries are cancelled. The outcome arrives later as the
	 * downloader's CANCELLED broadcast, which ends the foreground hold.
	 */
	public final void cancelDownload(String path) {
		if (cacheMap != null && path != null && path.length() > 0) {
			CacheState cacheState = cacheMap.getStatus(path);
			if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.example.thechainsmokerssongs2019.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", path);
				intent.putExtra("com.example.thechainsmokerssongs2019.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.example.thechainsmokerssongs2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * These accessors return "" when there is no map.
	 */
	public final String getFilePath(String path) {
		if (cacheMap != null) {
			return cacheMap.getPath(path);
		}
		return "";
	}

	public final String getFileKey(String filePath) {
		if (cacheMap != null) {
			return cacheMap.getKey(filePath);
		}
		return "";
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Applies a downloader broadcast to cacheMap when it is tagged with the current file name, or
	 * when the map already tracks the URI; other broadcasts are ignored. The only exception is
	 * DOWNLOADED, which is also forwarded to the updater whenever the tag names another file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.AUDIO_CACHE_FILENAME");
			// True when the broadcast belongs to the currently selected cache file
			boolean currentCache = fileName != null && fileName.equals(currentFileName);
			if ("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.contains(uri))) {
					final String localPath = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH");

					cacheMap.setStatus(uri, CacheState.DOWNLOADING);
					// The URI is marked pending again here; the set drops the duplicate when
					// download() has already added it.
					addPending(uri);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.DOWNLOADING");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI", uri);
					broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH", localPath);
					localBroadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			if ("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					boolean updatingMap = currentCache || cacheMap.contains(uri);
					if (updatingMap) {
						final String localPath = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH");
						cacheMap.setCached(uri, true);
						cacheMap.setStatus(uri, CacheState.DOWNLOADED);
						boolean autoplay = intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException cancel) {
								}
							}
						}
						// Computed before removePending, which would otherwise make isPending
						// false and skip the foreground release.
						boolean finishing = currentCache || isPending(uri);
						removePending(uri);
						broadcastDownloaded(uri, localPath);

						if (finishing) {
							onDownloadFinished();
						}
					}
					// A result for another cache file goes to the updater even when the current
					// map also tracked it, so both maps record it.
					if (!currentCache) {
						String localFilename = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH");
						startUpdater(fileName, uri, localFilename, intent);
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && (currentCache || cacheMap.contains(uri))) {
					final long progress = intent.getLongExtra("com.example.thechainsmokerssongs2019.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.example.thechainsmokerssongs2019.extra.TOTAL_BYTES", 0);
					final String localPath = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.TO_PATH");

					String fromName = "";
					if (localPath != null) {
						fromName = getBaseName(localPath);
					}

					// Reposts under the foreground notification's id, so the same notification
					// shows the target file's base name and a determinate progress bar.
					Notification notification =
						getNotificationBuilder()
							.setContentText(fromName)
							.setProgress((int)total, (int)progress, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if ("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || cacheMap.contains(uri)) {
						cacheMap.setStatus(uri, CacheState.CANCELLED);
						// Only downloads counted by this service, or ones tagged with the current
						// file, lower the foreground count.
						if (currentCache || isPending(uri)) {
							removePending(uri);
							onDownloadFinished();
						}
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (currentCache || cacheMap.contains(uri)) {
						cacheMap.setStatus(uri, CacheState.ERROR);
						String message = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.ERROR_MESSAGE");
						// A supplied message is forwarded without a FILE extra; otherwise the
						// generic error is sent.
						if (message != null && message.length() > 0) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.ERROR");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.ERROR_MESSAGE", message);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
						else {
							broadcastError();
						}
						if (currentCache || isPending(uri)) {
							removePending(uri);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on broadcasts for the name in savingFileName. Each outcome clears that guard and
	 * then starts any queued load; only SAVED advances lastSaveTime.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.example.thechainsmokerssongs2019.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.example.thechainsmokerssongs2019.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(broadcastIntent);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// A merge-and-delete load is folded in by mergeLocal and leaves
					// loadingFileName untouched, matching how mergeAndDelete started it.
					if (intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.MERGE_AND_DELETE", false)) {
						boolean merged = mergeLocal(fileName);
						if (merged) {
							updateChanged();
							broadcastLoaded(fileName);
						}
					}
					else {
						if (fileName.equals(currentFileName)) {
							// Runs selectCache again with flush set, so the map registered under
							// this name becomes current and entries gathered in the interim map
							// are merged into it. A load that finishes after the user switched
							// files is dropped, but still ends the load in flight.
							selectCache(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							updateChanged();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
						else if (fileName.equals(loadingFileName)) {
							loadingFileName = "";
						}
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				// For a merge request, a missing file is flagged, so mergeAndDelete does not try
				// it again.
				if (intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				}
				else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.FILENAME");
				// Errors from merge-and-delete loads are ignored; only the tracked normal load
				// reports an error and clears its guard.
				if (!intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles the updater's outcome for downloads recorded against non-current cache files. A
	 * pending key also ends its foreground hold, and SAVED broadcasts DOWNLOADED in either case.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.KEY");
				if (key != null && key.length() > 0) {
					final String localPath = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.thechainsmokerssongs2019.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException cancel) {
							}
						}
					}
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, localPath);
						onDownloadFinished();
					}
					else {
						broadcastDownloaded(key, localPath);
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
			else if ("com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.example.thechainsmokerssongs2019.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						onDownloadFinished();
					}
				}
			}
		}
	}
	
	/**
	 * Null-safe: false when the set is absent or the key is null.
	 */
	final boolean isPending(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}
}
