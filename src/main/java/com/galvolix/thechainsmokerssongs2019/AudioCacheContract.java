/*
 * Declares the callback that AudioCacheMap.setStatus calls each time a record's state is set.
 */
package com.galvolix.thechainsmokerssongs2019;

/**
 * What the audio cache offers the classes that follow it.
 */
public interface AudioCacheContract {
	/**
	 * Told each time the state of a cached uri is set.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
