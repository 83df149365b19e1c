/*
 * Mutable cache record for one uri, with public fields that callers read and set directly: a keep
 * flag, a CacheState, a file name and a progress value.
 */
package com.galvolix.thechainsmokerssongs2019;

/**
 * The cache record of one uri: whether its file is kept, its state, the file's name and a progress.
 */
public class CacheItem {
	public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	public boolean keep;
	public CacheState state = CacheState.NONE;
	/**
	 * Starts as an empty string rather than null, so a fresh record always has a name to compare.
	 */
	public String fileName = "";
	public int progress;

	/**
	 * A new record with nothing set, standing for an untracked uri.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
