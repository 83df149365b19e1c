/*
 * Deletes a list of paths on the AsyncTask background thread, then reports on the main thread
 * whether every delete succeeded.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback whether all of them went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	public FileDeleteTask(final Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			// The &= keeps going after a failed delete, so every path is tried. One false makes
			// the result false, and an empty list gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onResult(success);
	}
}
