/*
 * Runs in the background, opens a url with MediaMetadataRetriever and turns its title and bitrate
 * into StreamMetadata through readMetadata.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title and bitrate of the track at the url given to execute(). A source that cannot
 * be read gives StreamMetadata.empty().
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final String... urls) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only urls[0] is read, and the empty map goes to the overload that takes request
            // headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            try {
                // release runs in finally so the retriever is freed on success and on failure
                // alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
