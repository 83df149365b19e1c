/*
 * Runs the metadata read on the task's background thread over the byte range of the asset that the
 * descriptor covers.
 */
package com.galvolix.thechainsmokerssongs2019;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title and bitrate. The descriptor given to execute() is closed when
 * done; an unreadable file gives StreamMetadata.empty().
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetInfoTask(final Callback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(final AssetFileDescriptor... files) {
        // Only the first descriptor is read; any further ones passed to execute() are neither read
        // nor closed.
        final AssetFileDescriptor file = files[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            // The retriever is released before the descriptor is closed; an IOException from close
            // is only printed, and the result already chosen stands.
            try {
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
