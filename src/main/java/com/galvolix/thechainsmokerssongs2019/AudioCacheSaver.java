/*
 * onStartCommand puts the service in the foreground with the shared notification before each
 * request is queued, and the write runs later on the worker thread. The map is looked up by name
 * when the request runs, so a cache unregistered while the request waited is reported CANCELLED
 * and nothing is written.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under a file name to that file, as a foreground
 * service, and replies SAVED, ERROR, or CANCELLED when no map is registered under the name any more.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.example.thechainsmokerssongs2019.extra.";
	private static final String BROADCAST = "com.example.thechainsmokerssongs2019.AudioCacheSaver.broadcast.";
	// Its own id, so stopping this service does not take away AudioCacheService's notification
	private static final int NOTIFICATION_ID = 0xCA5E;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification the cache services show while they work, on AudioCacheService's channel.
	 */
	static Notification newNotification(Context context) {
		// Only names the channel id; the channel itself is not created here.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every start request before it is queued, so the service is in the foreground
		// while any request waits.
		startForeground(NOTIFICATION_ID, newNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(fileName);
		// Stays CANCELLED when no map is registered under the name.
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.write(this, fileName);
				result = "SAVED";
			}
			catch (Exception e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent(BROADCAST + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
