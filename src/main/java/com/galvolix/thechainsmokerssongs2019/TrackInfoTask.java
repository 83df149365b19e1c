/*
 * Serves as the base for AsyncTasks that produce StreamMetadata from a parameter of type P.
 * Subclasses fetch in doInBackground, and this class forwards the result to its Callback on the
 * main thread. It also offers readMetadata as a shared parser.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Loads a track's StreamMetadata in the background and hands it to the callback on the main
 * thread. A cancelled task never reaches the callback, since AsyncTask then calls onCancelled
 * instead of onPostExecute.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    /** Receives the loaded metadata: null when the fetch failed, StreamMetadata.empty() when nothing was found. */
    public interface Callback {
        void onTrackInfoLoaded(StreamMetadata metadata);
    }

    /**
     * Set once at construction, and onPostExecute calls it without a null check.
     */
    private final Callback callback;

    TrackInfoTask(final Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        callback.onTrackInfoLoaded(metadata);
    }

    /**
     * Reads title and bitrate (given in bits per second, returned in kbps) from a retriever whose
     * data source is set. Neither present gives StreamMetadata.empty().
     */
    static StreamMetadata readMetadata(final MediaMetadataRetriever retriever) {
        final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        final String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return StreamMetadata.empty();
        }
        // For example, a bitrate string "128000" becomes 128, a missing bitrate gives 0, and a
        // missing title becomes "" in the constructor; a non-numeric bitrate throws
        // NumberFormatException.
        return new StreamMetadata(0, 0, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, title);
    }
}
