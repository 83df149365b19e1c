/*
 * Each load request runs on the IntentService worker thread, one at a time. The reply echoes
 * FILENAME and the caller's MERGE_AND_DELETE flag, so the receiver knows which registered map to
 * act on and how.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the
 * file's name and replies LOADED, FILE_NOT_FOUND, ERROR or CANCELLED (when the service was stopped
 * during the read).
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.example.thechainsmokerssongs2019.extra.";
	private static final String BROADCAST = "com.example.thechainsmokerssongs2019.AudioCacheLoader.broadcast.";

	/**
	 * Written by onDestroy on the main thread and read on the worker thread, hence volatile. A
	 * read that finishes after the service stopped is not registered.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(EXTRA + "FILENAME");
		String result;
		try {
			// A missing file surfaces as FileNotFoundException and is caught before the generic
			// handler; JSON and other IO failures become ERROR.
			AudioCacheMap map = AudioCacheMap.read(this, fileName, AudioCacheService.getDefaultCacheSize());
			if (cancelled) {
				result = "CANCELLED";
			}
			else {
				AudioCacheService.registerCache(fileName, map);
				result = "LOADED";
			}
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (Exception e) {
			result = "ERROR";
		}
		Intent reply = new Intent(BROADCAST + result)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "FILENAME", fileName)
			.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
