/*
 * Serves download requests from the IntentService queue, one Intent at a time on its worker
 * thread. Each request names a source uri and a target path; the body of the HTTP GET is streamed
 * into that file. Each outcome goes out as a local broadcast whose action is BROADCAST plus
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the request's uri,
 * path and cache file name. Cancels cross threads: onStartCommand records the uri in the shared
 * set at once, and the worker checks that set before and during each download.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one uri to a file per request, one at a time, and reports each step as a local
 * broadcast. A CANCEL request stops the download of its uri, also while it runs.
 */
public class FileDownloader extends IntentService {
	private static final String EXTRA = "com.example.thechainsmokerssongs2019.extra.";
	private static final String BROADCAST = "com.example.thechainsmokerssongs2019.FileDownloader.broadcast.";
	private static final String ACTION_CANCEL = "com.example.thechainsmokerssongs2019.FileDownloader.action.CANCEL";
	/**
	 * Minimum milliseconds between PROGRESS broadcasts, so at most about two are sent per second.
	 */
	private static final long PROGRESS_INTERVAL = 500;

	// Uris whose download is cancelled; a CANCEL request drops its uri when its own turn comes.
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before earlier queued
		// requests finish. Marking the uri here is what lets a download that is already running
		// see the cancel.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The CANCEL intent takes its own turn in the queue. Removing its uri here clears a
			// mark that no download used, so a later request for the same uri is not cancelled by
			// it.
			cancelled.remove(fromUri);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// A request that was cancelled while still queued is answered CANCELLED without opening a
		// connection.
		if (cancelled.remove(fromUri)) {
			reply(intent, "CANCELLED");
			return;
		}
		// An existing file counts as finished unless OVERWRITE is set, and is reported DOWNLOADED
		// with no network use.
		if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
			replyDownloaded(intent);
			return;
		}
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Any status outside 200-299 is an error. For example, 404 gives 404/100 = 4, so the
			// reply is an ERROR carrying the code and message.
			if (code / 100 != 2) {
				replyError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String mimeType = connection.getContentType();
			// Cuts a Content-Type such as "Audio/MPEG; charset=x" down to "audio/mpeg" before the
			// lookup. A missing header becomes empty.
			mimeType = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(mimeType)) {
				replyError(intent, "Unacceptable MIME type " + mimeType);
				return;
			}
			// getContentLength returns -1 when the length is unknown; the clamp sends a total of 0
			// in that case.
			long total = Math.max(connection.getContentLength(), 0);
			reply(intent, "DOWNLOADING");
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long bytes = 0;
			long lastProgress = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				// The cancel set is checked before each buffer is written, so a cancel takes
				// effect within one read, and the partial file is closed and deleted.
				if (cancelled.remove(fromUri)) {
					out.close();
					file.delete();
					reply(intent, "CANCELLED");
					return;
				}
				out.write(buffer, 0, n);
				bytes += n;
				long now = System.currentTimeMillis();
				// lastProgress starts at 0, so the first buffer always sends PROGRESS; after that,
				// at most one is sent per PROGRESS_INTERVAL.
				if (now - lastProgress >= PROGRESS_INTERVAL) {
					lastProgress = now;
					send(newReply(intent, "PROGRESS")
						.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
						.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// The file is closed before listeners are told it is ready.
			out.close();
			replyDownloaded(intent);
		}
		catch (IOException e) {
			// On any I/O failure, timeouts included, the partial file is closed and deleted.
			// Otherwise a later request without OVERWRITE would see the file as existing and
			// report it DOWNLOADED.
			try {
				if (out != null) {
					out.close();
				}
			}
			catch (IOException ignored) {
			}
			file.delete();
			replyError(intent, e.toString());
		}
		finally {
			// Runs on every path, including the early returns for a bad status or MIME type.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Every reply echoes the request's cache file name, uri and path so that receivers can match
	 * it to their own record.
	 */
	private Intent newReply(Intent request, String name) {
		return new Intent(BROADCAST + name)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"))
			.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"))
			.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void reply(Intent request, String name) {
		send(newReply(request, name));
	}

	private void replyDownloaded(Intent request) {
		// DOWNLOADED also passes back the AUTOPLAY flag, which is false when absent, together with
		// the request's AUTOPLAY_INTENT.
		Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
		send(newReply(request, "DOWNLOADED")
			.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false))
			.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent));
	}

	private void replyError(Intent request, String message) {
		send(newReply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}
}
