/*
 * Holds stream figures and a title as an immutable value, with one shared empty instance that
 * callers detect by identity.
 */
package com.galvolix.thechainsmokerssongs2019;

/**
 * What is known about a track or stream: a SHOUTcast server's status figures, or a file's title
 * and bitrate. Bitrate is in kbps.
 */
public class StreamMetadata {
    /**
     * All counts are zero and the title is empty; because callers compare with ==, a newly built
     * all-zero object is not treated as empty.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String title;

    StreamMetadata(final int online, final int currentListeners, final int uniqueListeners,
                   final int peakListeners, final int maxListeners, final int bitrate, final String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title is stored as "" so getTitle never returns null.
        this.title = (title != null ? title : "");
    }

    /** The song or track title, "" when there is none. */
    public String getTitle() {
        return title;
    }

    /** The one shared "nothing found" instance; callers compare with ==. */
    public static StreamMetadata empty() {
        return EMPTY;
    }
}
