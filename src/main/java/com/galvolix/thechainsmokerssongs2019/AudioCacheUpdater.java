/*
 * Each request runs on the IntentService worker thread while the service is in the foreground. A
 * registered map is preferred so the change also shows in memory; otherwise the file is read,
 * changed and written back. The reply passes KEY, PATH, the AUTOPLAY flag and AUTOPLAY_INTENT
 * through unchanged, so the receiver can go on to play the downloaded file.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Records a finished download in a cache file other than the current one: KEY is cached at PATH
 * with status DOWNLOADED. Works on the map registered under the file's name, else on the file read
 * from disk, saves it and replies SAVED, ERROR, or CANCELLED when the file no longer exists.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA = "com.example.thechainsmokerssongs2019.extra.";
	private static final String BROADCAST = "com.example.thechainsmokerssongs2019.AudioCacheUpdater.broadcast.";
	/**
	 * Its own id, apart from AudioCacheSaver's.
	 */
	private static final int NOTIFICATION_ID = 0xCA5F;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(NOTIFICATION_ID, AudioCacheSaver.newNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result;
		try {
			AudioCacheMap map = AudioCacheService.findCache(fileName);
			if (map == null) {
				map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCacheSize());
			}
			// Only the file's name is stored, and the path is rebuilt later against the shared
			// cache directory, so PATH has to lie in that directory.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// Status is set last, so a status listener on a registered map already sees the file
			// name and keep flag.
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			map.write(this, fileName);
			result = "SAVED";
		}
		catch (FileNotFoundException e) {
			// A FileNotFoundException, as from reading a cache file that is gone, is reported
			// CANCELLED rather than ERROR.
			result = "CANCELLED";
		}
		catch (Exception e) {
			result = "ERROR";
		}
		Parcelable autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		Intent reply = new Intent(BROADCAST + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "KEY", key)
			.putExtra(EXTRA + "PATH", path)
			.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
			.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
